/*
 * Read-only endpoint that reports three feature switches taken from configuration properties, so a
 * client can tell which optional features are turned on.
 */
package com.telletro.infra.harness.controller;

import com.telletro.infra.common.facade.response.AjaxResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 功能开关对外接口。
 */
@Slf4j
@Api(tags = "功能开关")
@RestController
@RequestMapping("/api/infra/harness/feature-flags")
public class HarnessFeatureFlagsController {

    /**
     * Each switch falls back to the default after the colon when its property is absent: point and
     * sandbox default to off, and assistant defaults to on.
     */
    @Value("${telletro.point.enabled:false}")
    private boolean pointEnabled;

    @Value("${telletro.sandbox.enabled:false}")
    private boolean sandboxEnabled;

    @Value("${telletro.assistant.enabled:true}")
    private boolean assistantEnabled;

    @ApiOperation("获取功能开关")
    @GetMapping
    public AjaxResult getFlags() {
        // A LinkedHashMap keeps the keys in insertion order, so the response always lists them as
        // point, sandbox, assistant.
        Map<String, Object> flags = new LinkedHashMap<>();
        flags.put("pointEnabled", pointEnabled);
        flags.put("sandboxEnabled", sandboxEnabled);
        flags.put("assistantEnabled", assistantEnabled);
        return AjaxResult.success(flags);
    }
}
