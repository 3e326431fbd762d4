/*
 * Lets the logged-in tenant and operator query their own stored security-event traces and a
 * per-signal summary, and lists the selectable signal options. Both query endpoints read the org
 * and operator ids from CopilotOwnerContext, refuse when either is missing or when the event store
 * is not ready, and only then call CopilotSecurityEventService. beginAtOf turns a look-back day
 * count into an epoch-millisecond lower bound.
 */
package com.telletro.infra.harness.copilot.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.harness.copilot.entity.CopilotSecurityEventEntity;
import com.telletro.infra.harness.copilot.persist.CopilotSecurityEventService;
import com.telletro.infra.harness.toolkit.common.ToolkitSecuritySignal;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Agent 安全留痕查询（租户隔离：当前登录租户 + 操作者，仅可见本人日志）。
 */
@Slf4j
@Api(tags = "Agent安全留痕查询")
@RestController
@RequestMapping("/api/infra/harness/copilot/security-event")
public class CopilotSecurityEventController {

    /** 提示文案集中定义 */
    private static final String OWNER_MISSING_MSG = "缺少组织或用户上下文，无法查询安全留痕，请重新登录";
    /**
     * Returned instead of an empty list, so the caller can tell "no events" apart from "no
     * storage".
     */
    private static final String STORAGE_UNAVAILABLE_MSG = "安全留痕存储未启用或不可用，当前只能看日志与进程内计数";

    /** 回看天数上限 */
    private static final int MAX_QUERY_DAYS = 365;
    /** 单次返回条数上限 */
    private static final int MAX_LIST_LIMIT = 500;

    @Autowired
    private CopilotSecurityEventService securityEventService;

    @ApiOperation("获取安全特征选项")
    @GetMapping("/signals")
    public AjaxResult signals() {
        // Needs no owner context or storage, so the options load even when the event store is
        // down.
        return AjaxResult.success(ToolkitSecuritySignal.items());
    }

    @ApiOperation("查询安全留痕明细")
    @GetMapping("/list")
    public AjaxResult list(@ApiParam("任务ID") @RequestParam(required = false) String taskId,
                           @ApiParam("特征编码") @RequestParam(required = false) String signal,
                           @ApiParam("特征大类") @RequestParam(required = false) String category,
                           @ApiParam("回看天数") @RequestParam(defaultValue = "7") int days,
                           @ApiParam("返回条数") @RequestParam(defaultValue = "100") int limit) {
        // The operator id narrows results to the caller's own events, not everything in the org.
        Long orgId = CopilotOwnerContext.orgId();
        Long operatorId = CopilotOwnerContext.operatorId();
        if (!CopilotOwnerContext.isPresent(orgId, operatorId)) {
            // 缺用户上下文时返回错误而非空结果
            return AjaxResult.error(OWNER_MISSING_MSG);
        }
        if (!securityEventService.isReady()) {
            return AjaxResult.error(STORAGE_UNAVAILABLE_MSG);
        }
        // The limit is clamped to 1..500: 0 or -5 becomes 1, 9999 becomes 500. The owner ids
        // always come from the login context, never from request parameters.
        List<CopilotSecurityEventEntity> events = securityEventService.list(
                orgId, operatorId, taskId, signal, category, beginAtOf(days), Math.min(Math.max(limit, 1), MAX_LIST_LIMIT));
        return AjaxResult.success(events);
    }

    @ApiOperation("安全留痕按特征统计")
    @GetMapping("/summary")
    public AjaxResult summary(@ApiParam("回看天数") @RequestParam(defaultValue = "7") int days) {
        Long orgId = CopilotOwnerContext.orgId();
        Long operatorId = CopilotOwnerContext.operatorId();
        if (!CopilotOwnerContext.isPresent(orgId, operatorId)) {
            return AjaxResult.error(OWNER_MISSING_MSG);
        }
        // The summary applies the same owner and storage checks as list, but takes no signal or
        // task filters.
        if (!securityEventService.isReady()) {
            return AjaxResult.error(STORAGE_UNAVAILABLE_MSG);
        }
        List<CopilotSecurityEventService.SignalCount> summary =
                securityEventService.summary(orgId, operatorId, beginAtOf(days));
        return AjaxResult.success(summary);
    }

    /**
     * Example: days=7 gives now minus 604,800,000 ms; days=1000 is capped to 365, giving now minus
     * 31,536,000,000 ms. Zero or negative days return null rather than a timestamp.
     */
    private static Long beginAtOf(int days) {
        if (days <= 0) {
            return null;
        }
        // 天数做上限
        int capped = Math.min(days, MAX_QUERY_DAYS);
        // The 24L literal makes the product long; 365 days in milliseconds is about 3.15e10, which
        // would overflow int.
        return System.currentTimeMillis() - capped * 24L * 60 * 60 * 1000;
    }
}
