/*
 * Serves the default chat configuration under /api/infra/harness/config/default: a model id plus
 * skill ids, MCP category ids and MCP server ids. Reading resolves the model alias and skill names
 * for the current org through ModelConfigUtils. Saving first checks that the model belongs to the
 * current org when org isolation is on, then that it is not an ASR model. Only then are the lists
 * converted to JSON strings and stored. The org id comes from LlmAccountContext, which yields null
 * without a login.
 */
package com.telletro.infra.harness.llm.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.llm.entity.DefaultConfigEntity;
import com.telletro.infra.harness.llm.entity.LlmModelProviderEntity;
import com.telletro.infra.harness.llm.service.IDefaultConfigService;
import com.telletro.infra.harness.llm.service.ILlmModelProviderService;
import com.telletro.infra.harness.llm.utils.ModelConfigUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@Scope("prototype")
@RestController
@RequestMapping("/api/infra/harness/config/default")
public class DefaultConfigController extends BaseController<DefaultConfigEntity, IDefaultConfigService> {

    @Autowired
    private OrgIsolationSupport orgIsolation;

    @Autowired
    private IDefaultConfigService service;

    @Autowired
    private ModelConfigUtils configUtils;

    @Autowired
    private ILlmModelProviderService providerService;

    @ResponseBody
    @GetMapping("/config")
    public AjaxResult getConfig() {
        DefaultConfigEntity config = service.getDefaultConfig();

        // 如果配置不存在，返回空配置
        if (config == null) {
            // A HashMap is needed because Map.of rejects the null modelId; the empty answer has
            // the same keys as a full one except modelAlias.
            Map<String, Object> emptyConfig = new HashMap<>();
            emptyConfig.put("modelId", null);
            emptyConfig.put("skillIds", List.of());
            emptyConfig.put("skillNames", List.of());
            emptyConfig.put("mcpCategoryIds", List.of());
            emptyConfig.put("mcpServerIds", List.of());
            return AjaxResult.success("获取成功", emptyConfig);
        }

        // 查询 modelAlias
        String modelAlias = configUtils.resolveModelAlias(config.getModelId(), LlmAccountContext.orgId());

        // 解析 JSON 字段
        List<String> skillIds = configUtils.toJsonList(config.getSkillIds());

        // 构建返回结果
        Map<String, Object> result = new HashMap<>();
        result.put("modelId", config.getModelId());
        result.put("modelAlias", modelAlias);
        result.put("skillIds", skillIds);
        // Names are looked up from the same parsed id list that is returned under skillIds.
        result.put("skillNames", configUtils.resolveSkillNames(skillIds, LlmAccountContext.orgId()));
        result.put("mcpCategoryIds", configUtils.toJsonList(config.getMcpCategoryIds()));
        result.put("mcpServerIds", configUtils.toJsonList(config.getMcpServerIds()));

        return AjaxResult.success("获取成功", result);
    }

    @ResponseBody
    @PostMapping("/save-config")
    public AjaxResult saveConfig(@RequestBody Map<String, Object> params) {
        try {
            // A non-string modelId, e.g. the number 5, throws ClassCastException, which the catch
            // below turns into an error reply.
            String modelId = (String) params.get("modelId");

            // ① 跨租户 IDOR：modelId 必须属于当前组织
            String denied = assertModelOwnedByCurrentOrg(modelId);
            if (denied != null) {
                return AjaxResult.error(denied);
            }

            // ② category 校验：默认模型不能是 ASR 类目
            String notChatCapable = assertModelChatCapable(modelId);
            if (notChatCapable != null) {
                return AjaxResult.error(notChatCapable);
            }

            DefaultConfigEntity entity = new DefaultConfigEntity();
            entity.setModelId(modelId);
            // Each list is taken from the request as sent and stored in its JSON string form.
            entity.setSkillIds(configUtils.toJsonString(params.get("skillIds")));
            entity.setMcpCategoryIds(configUtils.toJsonString(params.get("mcpCategoryIds")));
            entity.setMcpServerIds(configUtils.toJsonString(params.get("mcpServerIds")));

            service.saveDefaultConfig(entity);
            return AjaxResult.success("保存成功");
        } catch (Exception e) {
            log.error("保存默认配置失败", e);
            // The exception message is returned to the client as part of the error text.
            return AjaxResult.error("保存失败: " + e.getMessage());
        }
    }

    /**
     * 校验要保存的 modelId 属于当前组织；返回错误信息（null 表示通过）。
     * 未启用组织隔离时跳过。
     */
    private String assertModelOwnedByCurrentOrg(String modelId) {
        // A null or blank modelId passes this check and the category check, so a config without a
        // model can be saved.
        if (modelId == null || modelId.isBlank() || !orgIsolation.enabled()) {
            return null;
        }
        Long orgId = LlmAccountContext.orgId();
        // With isolation on, a request lacking an org id is refused rather than checked.
        if (!OrgIsolationSupport.hasOrg(orgId)) {
            return "缺少组织上下文，无法保存默认模型配置";
        }
        return providerService.isModelAccessible(modelId, orgId)
                ? null : "默认模型不属于当前组织，请从本组织的模型列表里选择";
    }

    /**
     * 校验 modelId 不是 ASR 类目；ASR 模型不能作为默认模型。返回错误信息（null 表示通过）。
     */
    private String assertModelChatCapable(String modelId) {
        if (modelId == null || modelId.isBlank()) {
            return null;
        }
        LlmModelProviderEntity provider =
                configUtils.resolveProvider(modelId, LlmAccountContext.orgId());
        // An unresolved provider passes; only the exact lower-case category "asr" is refused.
        if (provider != null && "asr".equals(provider.getCategory())) {
            return "语音识别（ASR）模型不能作为默认模型，请在「全局配置 → 语音识别模型」里配置";
        }
        return null;
    }

    @ResponseBody
    @PostMapping("/reset-config")
    public AjaxResult resetConfig() {
        try {
            // Whatever the service raises during reset becomes an error reply that carries its
            // message.
            service.resetDefaultConfig();
            return AjaxResult.success("重置成功");
        } catch (Exception e) {
            log.error("重置默认配置失败", e);
            return AjaxResult.error("重置失败: " + e.getMessage());
        }
    }

    @Override
    public IDefaultConfigService getFeign() {
        return this.service;
    }
}
