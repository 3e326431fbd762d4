/*
 * Turns the string identifiers stored in agent configuration into model provider records, model
 * aliases, sampling parameters and skill names, and converts string lists to and from JSON. Each
 * resolver accepts either a numeric ID or a plain name. A NumberFormatException raised during
 * lookup is taken to mean a name was given, and that name is then used as the alias or looked up
 * by alias. Skill names are tried first through the optional agent-skill service and then through
 * the skill-info service. Other failures are logged and the entry is skipped rather than thrown.
 */
package com.telletro.infra.harness.llm.utils;

import com.alibaba.fastjson.JSON;
import com.telletro.infra.harness.llm.entity.LlmModelProviderEntity;
import com.telletro.infra.harness.llm.entity.SkillInfoEntity;
import com.telletro.infra.harness.llm.sampling.ChatParams;
import com.telletro.infra.harness.llm.service.ILlmModelProviderService;
import com.telletro.infra.harness.llm.service.ISkillInfoService;
import com.telletro.infra.harness.skill.entity.AgentSkillEntity;
import com.telletro.infra.harness.skill.service.IAgentSkillService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 模型配置工具类
 * 
 * <p>提供模型相关配置的处理与转换功能，包括：
 * <ul>
 *   <li>模型 ID 到模型名称的解析</li>
 *   <li>技能 ID 到技能名称的解析（支持新旧两种技能体系）</li>
 *   <li>JSON 字符串与列表的转换</li>
 * </ul>
 * 
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class ModelConfigUtils {

    /**
     * Both services are set through the Lombok-generated constructor, while agentSkillService is
     * field-injected afterwards and may stay null.
     */
    private final ILlmModelProviderService llmProviderService;
    private final ISkillInfoService skillInfoService;

    /**
     * 可选注入新的技能服务
     * 使用 @Autowired(required = false) 避免在该服务不可用时出现启动失败
     */
    @Autowired(required = false)
    private IAgentSkillService agentSkillService;

    /**
     * 根据模型 ID 解析模型名称
     * 
     * <p>通过模型提供商服务查询模型提供商信息，获取模型名称。
     * 
     * @param providerId 模型提供商 ID
     * @param orgId 组织 ID
     * @return 模型名称，解析失败返回 null
     */
    public String resolveModelAlias(String providerId, Long orgId) {
        // Stays null for a null or empty providerId, for an unknown provider, or when lookup fails
        // with anything other than NumberFormatException.
        String modelAlias = null;

        if (providerId != null && !providerId.isEmpty() && llmProviderService != null) {
            try {
                LlmModelProviderEntity provider =
                        llmProviderService.getProviderDetail(providerId, orgId);

                if (provider != null) {
                    modelAlias = provider.getModelAlias();
                }
            } catch (NumberFormatException e) {
                // providerId 为 simple-alias 名称（如 "gpt-4o"），数字解析失败
                // 直接将 providerId 作为模型名称返回
                modelAlias = providerId;
            } catch (Exception e) {
                // Other failures are logged with their stack trace and null is returned, so
                // callers must cope with a missing alias.
                log.warn("解析 modelAlias 失败: providerId={}", providerId, e);
            }
        }

        return modelAlias;
    }

    /**
     * 根据 providerId 查询完整的 LlmModelProviderEntity
     *
     * @param providerId 模型提供商 ID（数字 ID 或 simple-alias 名称）
     * @param orgId 组织 ID
     * @return LlmModelProviderEntity，不存在或解析失败返回 null
     */
    public LlmModelProviderEntity resolveProvider(String providerId, Long orgId) {
        LlmModelProviderEntity provider = null;

        if (providerId != null && !providerId.isEmpty() && llmProviderService != null) {
            try {
                // A NumberFormatException here, e.g. for "gpt-4o", switches to an alias lookup. An
                // exception thrown inside that catch block is not handled by the sibling catch and
                // reaches the caller.
                provider = llmProviderService.getProviderDetail(providerId, orgId);
            } catch (NumberFormatException e) {
                // providerId 为 simple-alias 名称（如 "gpt-4o"），数字解析失败
                // 按 modelAlias 查找
                provider = llmProviderService.selectProviderByAlias(providerId, orgId);
            } catch (Exception e) {
                log.warn("解析 provider 失败: providerId={}, orgId={}", providerId, orgId, e);
            }
        }

        return provider;
    }

    /**
     * 从 provider 的 configJson 读取采样参数；provider 为 {@code null} 时返回
     * {@link ChatParams#UNSET}。
     */
    public ChatParams chatParams(LlmModelProviderEntity provider) {
        // Lets callers pass the result of resolveProvider straight in without a null check, since
        // a missing provider yields the UNSET parameters.
        return provider == null ? ChatParams.UNSET : ChatParams.from(provider.getConfigJson());
    }

    /**
     * 根据技能 ID 列表解析技能名称列表
     * 
     * <p>支持两种技能体系：
     * <ul>
     *   <li>新的自定义技能（AgentSkillEntity）：优先使用，通过 Service 查询</li>
     *   <li>旧的技能管理（SkillInfoEntity）：降级使用，通过 Service 查询</li>
     * </ul>
     * 
     * @param skillIds 技能 ID 列表
     * @param orgId 组织 ID
     * @return 技能名称列表
     */
    public List<String> resolveSkillNames(List<String> skillIds, Long orgId) {
        // The returned list is mutable and keeps input order. It can be shorter than skillIds,
        // because IDs that resolve to nothing or fail with other errors are dropped.
        List<String> names = new ArrayList<>();

        if (skillIds == null || skillIds.isEmpty()) {
            return names;
        }

        for (String skillId : skillIds) {
            // If the legacy lookup's Long.parseLong fails, e.g. for "web-search", the raw skillId
            // is added as the name. So a non-numeric ID that the agent-skill service does not find
            // is kept as it is.
            try {
                // 优先按新的自定义技能（AgentSkillEntity）查询
                String name = resolveAgentSkillName(skillId, orgId);

                // A null from the agent-skill service, or an absent service, falls through to the
                // legacy lookup, which parses the ID as a long.
                if (name == null) {
                    // 降级到旧的技能管理（SkillInfoEntity）查询
                    name = resolveSkillInfoName(skillId);
                }

                if (name != null) {
                    names.add(name);
                }
            } catch (NumberFormatException e) {
                // skillId 不是数字，数字解析失败时直接作为技能名称
                names.add(skillId);
            } catch (Exception e) {
                // Any other failure drops only this ID, and the loop continues with the rest of
                // the list.
                log.warn("解析 skillName 失败: skillId={}", skillId, e);
            }
        }

        return names;
    }

    /**
     * 按 ID 查询自定义技能名称（通过 IAgentSkillService）
     */
    private String resolveAgentSkillName(String skillId, Long orgId) {
        // Returns null when the optional service was not injected, so resolveSkillNames falls back
        // to the legacy store.
        if (agentSkillService == null) {
            return null;
        }
        AgentSkillEntity skill =
                agentSkillService.findVisibleById(skillId, orgId);
        return skill != null ? skill.getSkillName() : null;
    }

    /**
     * 按 ID 查询旧的技能管理名称（通过 ISkillInfoService）
     */
    private String resolveSkillInfoName(String skillId) {
        if (skillInfoService == null) {
            return null;
        }
        // Long.parseLong throws NumberFormatException for non-numeric IDs, and resolveSkillNames
        // relies on this to treat the ID as a literal name.
        SkillInfoEntity skill =
                skillInfoService.getById(Long.parseLong(skillId));
        return skill != null ? skill.getSkillName() : null;
    }

    /**
     * 将 JSON 字符串转换为字符串列表
     * 
     * @param json JSON 字符串
     * @return 字符串列表，null 或空字符串返回空列表
     */
    public List<String> toJsonList(String json) {
        // Null or "" becomes an immutable empty list. Any other text must be a JSON array, e.g.
        // "[\"a\",\"b\"]" gives [a, b].
        return Optional.ofNullable(json)
                .filter(s -> !s.isEmpty())
                .map(s -> JSON.parseArray(s, String.class))
                .orElseGet(List::of);
    }

    /**
     * 将对象转换为 JSON 字符串
     * 
     * @param obj 待转换的对象
     * @return JSON 字符串，对象为 null 返回空数组 JSON
     */
    public String toJsonString(Object obj) {
        // Null serializes to "[]" rather than "null", so toJsonList reads it back as an empty
        // list.
        return obj == null ? "[]" : JSON.toJSONString(obj);
    }
}
