/*
 * Reads and saves the calling user's agent soul definition, scoped by org id and account id taken
 * from CopilotOwnerContext, and serves the platform default templates. get and update refuse when
 * either id is missing. get creates a record on first access, so a valid caller always receives an
 * entity, while template needs no owner context at all.
 */
package com.telletro.infra.harness.copilot.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.harness.copilot.dto.CopilotSoulUpdateDto;
import com.telletro.infra.harness.copilot.entity.CopilotSoulEntity;
import com.telletro.infra.harness.copilot.service.CopilotSoulDefaults;
import com.telletro.infra.harness.copilot.service.CopilotSoulService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Agent 灵魂定义（按 orgId + accountId 隔离）。
 */
@Slf4j
@Api(tags = "Agent灵魂定义")
@RestController
@RequestMapping("/api/infra/harness/copilot/soul")
public class CopilotSoulController {

    @Autowired
    private CopilotSoulService soulService;

    @Autowired
    private CopilotSoulDefaults soulDefaults;

    @ApiOperation("获取灵魂定义")
    @GetMapping
    public AjaxResult get() {
        Long orgId = CopilotOwnerContext.orgId();
        String accountId = CopilotOwnerContext.accountId();
        // 灵魂是按租户+操作者隔离的配置，缺任一上下文直接拒绝
        if (!CopilotOwnerContext.isPresent(orgId, accountId)) {
            return AjaxResult.error("缺少组织或用户上下文，无法访问智能体设置");
        }
        // A first call for a new user creates the record, so this read can write to storage.
        CopilotSoulEntity entity = soulService.getOrCreate(orgId, accountId);
        return AjaxResult.success(entity);
    }

    @ApiOperation("获取平台默认模板")
    @GetMapping("/template")
    public AjaxResult template() {
        // Map.of rejects null values, so this call fails if either default text is null.
        return AjaxResult.success(Map.of("soulContent", soulDefaults.soulMarkdown(),"userContent", soulDefaults.userTemplate()));
    }

    @ApiOperation("更新灵魂定义")
    @PutMapping
    public AjaxResult update(@RequestBody CopilotSoulUpdateDto body) {
        Long orgId = CopilotOwnerContext.orgId();
        String accountId = CopilotOwnerContext.accountId();
        // 灵魂是按租户+操作者隔离的配置，缺任一上下文直接拒绝
        if (!CopilotOwnerContext.isPresent(orgId, accountId)) {
            return AjaxResult.error("缺少组织或用户上下文，无法访问智能体设置");
        }
        try {
            // Validation errors from the service arrive as IllegalArgumentException and are shown
            // to the user as the message; any other exception propagates.
            CopilotSoulEntity entity = soulService.update(orgId, accountId, body);
            return AjaxResult.success("已保存", entity);
        } catch (IllegalArgumentException e) {
            return AjaxResult.error(e.getMessage());
        }
    }
}
