/*
 * Controller that lists the effective system parameters and saves a batch of them. The posted DTO
 * list becomes a key-to-value map, which goes to the service in one call. A rejection from the
 * service, signalled by IllegalArgumentException, is logged and returned as an error result
 * carrying the exception's message instead of propagating.
 */
package com.telletro.infra.harness.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.api.SystemConfigDTO;
import com.telletro.infra.harness.entity.SystemConfigEntity;
import com.telletro.infra.harness.service.ISystemConfigService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@RequestMapping("/api/infra/harness/systemConfig")
public class SystemConfigController extends BaseController<SystemConfigEntity, ISystemConfigService> {

    @Autowired
    private ISystemConfigService service;

    /**
     * 获取生效的系统参数列表。
     */
    @GetMapping("/list")
    public AjaxResult list() {
        return AjaxResult.success(service.listEffectiveConfigs());
    }

    /**
     * 批量保存系统参数，忽略 key 为空的项。
     */
    @PostMapping("/saveConfigs")
    public AjaxResult saveConfigs(@RequestBody List<SystemConfigDTO> configs) {
        // A null or empty body returns success without touching the service.
        if (configs == null || configs.isEmpty()) {
            return AjaxResult.success("保存成功");
        }
        // LinkedHashMap keeps first-seen key order, and a repeated key keeps the last value:
        // posting a=1, a blank key with 2, then a=3 sends only {a=3}.
        Map<String, String> values = new LinkedHashMap<>();
        for (SystemConfigDTO config : configs) {
            if (config == null || config.getConfigKey() == null || config.getConfigKey().isBlank()) {
                continue;
            }
            values.put(config.getConfigKey(), config.getConfigValue());
        }
        try {
            // A body made only of blank keys still reaches the service, with an empty map.
            service.saveConfigs(values);
        } catch (IllegalArgumentException e) {
            log.warn("保存系统配置被拒绝: {}", e.getMessage());
            return AjaxResult.error(e.getMessage());
        }
        return AjaxResult.success("保存成功");
    }

    @Override
    public ISystemConfigService getFeign() {
        return service;
    }

}
