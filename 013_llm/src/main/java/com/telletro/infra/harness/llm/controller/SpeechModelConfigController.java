/*
 * Reads and saves the current org's speech-recognition model choice. getConfig does not return the
 * stored row; it reports the AsrModelResolver resolution, so the page shows readiness and reason
 * as well. saveConfig builds an entity from a loose JSON map. When org isolation is on, it checks
 * that the model belongs to the caller's org before passing the entity to service.saveConfig.
 * Exceptions during save become an error result prefixed with a save-failed message.
 */
package com.telletro.infra.harness.llm.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.llm.entity.SpeechModelConfigEntity;
import com.telletro.infra.harness.llm.service.ILlmModelProviderService;
import com.telletro.infra.harness.llm.service.ISpeechModelConfigService;
import com.telletro.infra.harness.llm.speech.AsrModelResolver;
import com.telletro.infra.harness.llm.speech.AsrResolution;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 功能：语音识别模型配置控制器
 */
@Slf4j
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@RestController
@RequestMapping("/api/infra/harness/config/speech-model")
public class SpeechModelConfigController extends BaseController<SpeechModelConfigEntity, ISpeechModelConfigService> {

    @Autowired
    private ISpeechModelConfigService service;
    @Autowired
    private ILlmModelProviderService providerService;
    @Autowired
    private OrgIsolationSupport orgIsolation;
    @Autowired
    private AsrModelResolver resolver;

    /**
     * 获取当前语音识别模型配置。
     *
     * <p>返回 {@link com.telletro.infra.harness.llm.speech.AsrResolution} 的解析结果
     * （enabled / selectedModelId / modelAlias / ready / reason）。
     */
    @ResponseBody
    @GetMapping("/config")
    public AjaxResult getConfig() {
        // The org id comes from the request context and may be null. Its handling is left to the
        // resolver.
        AsrResolution resolution = resolver.resolve(LlmAccountContext.orgId());
        Map<String, Object> result = new HashMap<>();
        result.put("enabled", resolution.enabled());
        result.put("selectedModelId", resolution.selectedModelId());
        result.put("modelAlias", resolution.modelAlias());
        result.put("ready", resolution.ready());
        result.put("reason", resolution.reason());
        // All five keys are always present, with null values where the resolution has none.
        return AjaxResult.success("获取成功", result);
    }

    /**
     * 保存语音识别模型配置
     */
    @ResponseBody
    @PostMapping("/save-config")
    public AjaxResult saveConfig(@RequestBody Map<String, Object> params) {
        try {
            SpeechModelConfigEntity entity = new SpeechModelConfigEntity();
            Object modelId = params.get("selectedModelId");
            // Any JSON value is stored as text: the number 7 becomes "7", and a missing key stores
            // null.
            entity.setSelectedModelId(modelId != null ? modelId.toString() : null);

            Object enabled = params.get("enabled");
            // When enabled is absent, the entity's enabled field is left unset.
            // Boolean.parseBoolean maps only "true", in any case, to 1. So true gives 1, while 1
            // or "yes" gives 0.
            if (enabled != null) {
                entity.setEnabled(Boolean.parseBoolean(enabled.toString()) ? 1 : 0);
            }

            // 安全校验：开启隔离后，语音识别模型必须属于当前组织
            String denied = assertModelOwnedByCurrentOrg(entity.getSelectedModelId());
            // A non-null message means the ownership check refused the model; nothing is saved.
            if (denied != null) {
                return AjaxResult.error(denied);
            }

            service.saveConfig(entity);
            return AjaxResult.success("保存成功");
        } catch (Exception e) {
            log.error("保存语音识别模型配置失败", e);
            return AjaxResult.error("保存失败: " + e.getMessage());
        }
    }

    private String assertModelOwnedByCurrentOrg(String modelId) {
        // A null or blank id, or isolation switched off, skips the check. Clearing the selection
        // is therefore never blocked.
        if (modelId == null || modelId.isBlank() || !orgIsolation.enabled()) {
            return null;
        }
        Long orgId = LlmAccountContext.orgId();
        // With isolation on, a missing org context refuses the save rather than letting the model
        // go unchecked.
        if (!OrgIsolationSupport.hasOrg(orgId)) {
            return "缺少组织上下文，无法保存语音模型配置";
        }
        // Null means allowed. Otherwise the text is returned to the caller as the error message.
        return providerService.isModelAccessible(modelId, orgId)
                ? null : "语音模型不属于当前组织，请从本组织的模型列表里选择";
    }

    /**
     * Hands BaseController the same service that getConfig and saveConfig use.
     */
    @Override
    public ISpeechModelConfigService getFeign() {
        return service;
    }
}
