/*
 * Keeps one persona record per organisation and account and turns it into prompt text. getOrCreate
 * looks the row up and, when it is absent, inserts one seeded with the default soul text from
 * CopilotSoulDefaults, so every other method works on a stored row. update goes through
 * getOrCreate first and overwrites only the fields the DTO carries. loadSoulPrompt and
 * loadPolicyPrompt build prompt blocks from the row. getOrCreate throws when the owner is missing,
 * but the two load methods log and return null on missing context or any failure, so prompt
 * building never breaks because of this record.
 */
package com.telletro.infra.harness.copilot.service;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.telletro.infra.harness.copilot.dto.CopilotSoulUpdateDto;
import com.telletro.infra.harness.copilot.entity.CopilotSoulEntity;
import com.telletro.infra.harness.copilot.mapper.CopilotSoulMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 灵魂事实源服务：按「组织 + 账户」隔离读取 / 更新 / 注入。
 *
 * <p>记录不存在时写库自动生成默认人格（{@link CopilotSoulDefaults#soulMarkdown()}）。
 */
@Slf4j
@Service
public class CopilotSoulService {

    /** 固定准则的最大字数，更新时校验 */
    public static final int POLICY_MAX_LENGTH = 4000;

    /** 开关：{@code null} 视为开启（存量行默认开），仅显式 {@code 0} 跳过注入 */
    private static final int POLICY_ENABLED = 1;

    @Autowired
    private CopilotSoulMapper soulMapper;

    @Autowired
    private CopilotSoulDefaults soulDefaults;

    /** 取或创建当前用户的灵魂记录（必须有组织上下文） */
    public CopilotSoulEntity getOrCreate(Long orgId, String accountId) {
        // Rejects a null, zero or blank owner before any query, so a record is never read or
        // created without both keys.
        requireOwner(orgId, accountId);
        // LIMIT 1 keeps the query to at most one row, so duplicate rows for the same owner do not
        // make selectOne fail.
        CopilotSoulEntity entity = soulMapper.selectOne(new LambdaQueryWrapper<CopilotSoulEntity>()
                .eq(InfraBaseEntity::getOrgId, orgId)
                .eq(CopilotSoulEntity::getAccountId, accountId)
                .last("LIMIT 1"));
        if (entity != null) {
            return entity;
        }
        entity = new CopilotSoulEntity();
        entity.setOrgId(orgId);
        entity.setAccountId(accountId);
        // operatorId is set only when accountId parses as a long: " 42 " gives 42 after trimming,
        // while a non-numeric id leaves it unset.
        Long operatorId = parseOperatorId(accountId);
        if (operatorId != null) {
            entity.setOperatorId(operatorId);
        }
        // 自动导入：写库存一份可编辑副本，之后以库中内容为准
        entity.setSoulContent(soulDefaults.soulMarkdown());
        // User and policy texts start empty rather than null, and the switch starts on; an empty
        // policy still produces no policy prompt.
        entity.setUserContent("");
        entity.setPolicyContent("");
        entity.setPolicyEnabled(POLICY_ENABLED);
        soulMapper.insert(entity);
        log.info("[AgentSoul] 自动创建灵魂记录并载入平台默认人格: orgId={}, accountId={}",
                orgId,
                accountId);
        return entity;
    }

    /** 更新当前用户的灵魂定义（仅覆盖非 null 字段） */
    public CopilotSoulEntity update(Long orgId, String accountId, CopilotSoulUpdateDto dto) {
        // Creating on update means a first save needs no prior read; a null DTO field keeps the
        // stored value, while an empty string clears it.
        CopilotSoulEntity entity = getOrCreate(orgId, accountId);
        if (dto.getSoulContent() != null) {
            entity.setSoulContent(dto.getSoulContent());
        }
        if (dto.getUserContent() != null) {
            entity.setUserContent(dto.getUserContent());
        }
        if (dto.getPolicyContent() != null) {
            // The limit applies to String.length(); a longer text throws before updateById, so
            // nothing is persisted for this call.
            if (dto.getPolicyContent().length() > POLICY_MAX_LENGTH) {
                throw new IllegalArgumentException("固定准则请控制在 " + POLICY_MAX_LENGTH
                        + " 字以内（当前 " + dto.getPolicyContent().length()
                        + " 字）：这段内容每次对话都会进入提示词，只放不能商量的几条要求，操作手册请放到技能或知识库里");
            }
            entity.setPolicyContent(dto.getPolicyContent());
        }
        // The value is stored as given; only an explicit 0 disables the policy, as isPolicyEnabled
        // reads it.
        if (dto.getPolicyEnabled() != null) {
            entity.setPolicyEnabled(dto.getPolicyEnabled());
        }
        soulMapper.updateById(entity);
        log.info("[AgentSoul] 灵魂定义已更新: orgId={}, accountId={}, policyEnabled={}",
                orgId,
                accountId,
                entity.getPolicyEnabled());
        return entity;
    }

    /**
     * 加载灵魂提示词块：SOUL + USER 合并。
     *
     * <p>加载失败仅记录警告并返回 null，缺少组织/用户上下文直接跳过。
     */
    public String loadSoulPrompt(Long orgId, String accountId) {
        // This is the same owner check as requireOwner, but it logs and returns null instead of
        // throwing.
        if (orgId == null || orgId == 0L || accountId == null || accountId.isBlank()) {
            log.warn("[AgentSoul] 缺少组织/用户上下文，跳过 soul 注入: orgId={}, accountId={}",
                    orgId,
                    accountId);
            return null;
        }
        try {
            // Reading can insert a default record as a side effect.
            CopilotSoulEntity entity = getOrCreate(orgId, accountId);
            StringBuilder sb = new StringBuilder();
            // Blank sections are dropped; with both parts present the output is "# SOUL\n" plus
            // the soul, a blank line, then "# USER\n" plus the user text, and with only the user
            // part it starts at "# USER".
            if (entity.getSoulContent() != null && !entity.getSoulContent().isBlank()) {
                sb.append("# SOUL\n").append(entity.getSoulContent());
            }
            if (entity.getUserContent() != null && !entity.getUserContent().isBlank()) {
                if (!sb.isEmpty()) {
                    sb.append("\n\n");
                }
                sb.append("# USER\n").append(entity.getUserContent());
            }
            // Returns null rather than an empty string when both parts are blank, so callers can
            // skip the block.
            return sb.isEmpty() ? null : sb.toString();
        } catch (Exception e) {
            log.warn("[AgentSoul] 加载 soul 失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 加载固定准则提示词块：policy_content 原样注入提示词（开关关闭 / 内容为空时返回 null）。
     *
     * <p>不做默认填充。
     */
    public String loadPolicyPrompt(Long orgId, String accountId) {
        if (orgId == null || orgId == 0L || accountId == null || accountId.isBlank()) {
            log.warn("[AgentSoul] 缺少组织/用户上下文，跳过 policy 注入: orgId={}, accountId={}",
                    orgId,
                    accountId);
            return null;
        }
        try {
            CopilotSoulEntity entity = getOrCreate(orgId, accountId);
            // The switch is checked before the content, so a disabled policy hides even non-empty
            // text.
            if (!isPolicyEnabled(entity)) {
                log.debug("[AgentSoul] 固定准则已禁用，跳过注入: orgId={}, accountId={}", orgId, accountId);
                return null;
            }
            String content = entity.getPolicyContent();
            // The text is stripped of outer whitespace, and no default text replaces an empty
            // policy.
            return (content == null || content.isBlank()) ? null : content.strip();
        } catch (Exception e) {
            log.warn("[AgentSoul] 加载固定准则失败: {}", e.getMessage());
            return null;
        }
    }

    /** 开关语义：只有显式 0 才算关闭，null（存量行）按开启处理 */
    public static boolean isPolicyEnabled(CopilotSoulEntity entity) {
        // Comparing through Integer.valueOf(0).equals avoids unboxing a null: null, 1 or 2 count
        // as on, 0 as off, and a null entity as off.
        return entity != null && !Integer.valueOf(0).equals(entity.getPolicyEnabled());
    }

    /**
     * Zero counts as a missing orgId, matching the guards in both load methods.
     */
    private static void requireOwner(Long orgId, String accountId) {
        if (orgId == null || orgId == 0L || accountId == null || accountId.isBlank()) {
            throw new IllegalArgumentException("缺少组织或用户上下文，无法访问智能体设置");
        }
    }

    /** account_id 为数字时回填 operator_id（可空） */
    private static Long parseOperatorId(String accountId) {
        try {
            // Trimming lets surrounding spaces still parse; any parse failure returns null, so the
            // insert goes ahead without operatorId.
            return Long.parseLong(accountId.trim());
        } catch (Exception e) {
            log.warn("[AgentSoul] account_id 非数字，不回填 operator_id: accountId={}", accountId);
            return null;
        }
    }
}
