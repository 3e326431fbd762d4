/*
 * Reads and saves the current org's vision-recognition model choice. getConfig reads the stored
 * VisionModelConfigEntity and looks up the chosen provider's alias for display. saveConfig takes
 * only selectedModelId from the request, with no enabled flag. When org isolation is on,
 * saveConfig requires that model to be accessible to the caller's org before calling
 * service.saveConfig. Save exceptions become an error result prefixed with a save-failed message.
 */
package com.telletro.infra.harness.llm.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.llm.entity.LlmModelProviderEntity;
import com.telletro.infra.harness.llm.entity.VisionModelConfigEntity;
import com.telletro.infra.harness.llm.service.ILlmModelProviderService;
import com.telletro.infra.harness.llm.service.IVisionModelConfigService;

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
 * 功能：视觉识别模型配置控制器
 */
@Slf4j
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@RestController
@RequestMapping("/api/infra/harness/config/vision-model")
public class VisionModelConfigController extends BaseController<VisionModelConfigEntity, IVisionModelConfigService> {

    @Autowired
    private IVisionModelConfigService service;
    @Autowired
    private ILlmModelProviderService providerService;
    @Autowired
    private OrgIsolationSupport orgIsolation;

    /**
     * 获取当前视觉识别模型配置
     */
    @ResponseBody
    @GetMapping("/config")
    public AjaxResult getConfig() {
        // getConfig takes no org id here; only the alias lookup below passes the current org.
        VisionModelConfigEntity config = service.getConfig();
        Map<String, Object> result = new HashMap<>();
        // Both keys are pre-filled with null so the response shape is the same when nothing is
        // configured.
        result.put("selectedModelId", null);
        result.put("modelAlias", null);

        // 如果存在ID，且能通过 ID 查到对应的显示别名
        if (config != null && config.getSelectedModelId() != null && !config.getSelectedModelId().isEmpty()) {
            // The stored id is returned even if the alias lookup below finds nothing or fails on
            // the id format.
            result.put("selectedModelId", config.getSelectedModelId());
            
            // Only NumberFormatException is caught. An id that cannot be parsed leaves modelAlias
            // null and still returns success, while any other exception leaves the method.
            try {
                // 按ID查询模型别名，ID格式异常时仅记录日志
                LlmModelProviderEntity provider = providerService.getProviderDetail(config.getSelectedModelId(), LlmAccountContext.orgId());
                // The alias is copied only when a provider is found for the id and org and its
                // alias is non-null.
                if (provider != null && provider.getModelAlias() != null) {
                    result.put("modelAlias", provider.getModelAlias());
                }
            } catch (NumberFormatException e) {
                log.warn("视觉模型 Provider ID 格式异常: {}", config.getSelectedModelId());
            }
        }
        
        return AjaxResult.success("获取成功", result);
    }

    /**
     * 保存视觉识别模型配置
     */
    @ResponseBody
    @PostMapping("/save-config")
    public AjaxResult saveConfig(@RequestBody Map<String, Object> params) {
        try {
            VisionModelConfigEntity entity = new VisionModelConfigEntity();
            Object modelId = params.get("selectedModelId");
            // Any JSON value is stored as text. A missing key stores null, which clears the
            // selection.
            entity.setSelectedModelId(modelId != null ? modelId.toString() : null);

            // 安全校验：开启隔离后，视觉识别模型必须属于当前组织
            String denied = assertModelOwnedByCurrentOrg(entity.getSelectedModelId());
            // A refusal from the ownership check returns before anything is saved.
            if (denied != null) {
                return AjaxResult.error(denied);
            }

            // The entity carries only the model id, since this config has no enabled field.
            service.saveConfig(entity);
            return AjaxResult.success("保存成功");
        } catch (Exception e) {
            log.error("保存视觉识别模型配置失败", e);
            return AjaxResult.error("保存失败: " + e.getMessage());
        }
    }

    private String assertModelOwnedByCurrentOrg(String modelId) {
        // A null or blank id, or isolation switched off, skips the check, so clearing the choice
        // always proceeds.
        if (modelId == null || modelId.isBlank() || !orgIsolation.enabled()) {
            return null;
        }
        Long orgId = LlmAccountContext.orgId();
        // With isolation on, a request with no org context is refused instead of being saved
        // unchecked.
        if (!OrgIsolationSupport.hasOrg(orgId)) {
            return "缺少组织上下文，无法保存视觉模型配置";
        }
        // Null means the model is accessible to the org. Otherwise the message is shown to the
        // caller.
        return providerService.isModelAccessible(modelId, orgId) ? null : "视觉模型不属于当前组织，请从本组织的模型列表里选择";
    }

    /**
     * Gives BaseController the same service the two endpoints above use.
     */
    @Override
    public IVisionModelConfigService getFeign() {
        return service;
    }
}
