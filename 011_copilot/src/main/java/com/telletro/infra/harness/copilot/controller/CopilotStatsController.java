/*
 * Serves the home-page statistics overview over HTTP GET. It first resolves the caller's org and
 * user account through CopilotTaskAccessGuard.currentAccount, and only then passes that account
 * and the look-back window to CopilotStatsService.overview, wrapping the result in AjaxResult. A
 * missing org or user context becomes an error response rather than a thrown exception.
 */
package com.telletro.infra.harness.copilot.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.service.CopilotStatsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Harness Copilot 首页统计接口。
 * <p>逻辑在 {@link CopilotStatsService}，Controller 仅委派并将结果封装为 {@link AjaxResult}。</p>
 */
@Api(tags = "首页统计")
@RestController
@RequestMapping("/api/infra/harness/copilot/stats")
@Slf4j
public class CopilotStatsController {

    @Autowired
    private CopilotStatsService statsService;

    /**
     * 首页统计总览。
     *
     * @param days 回看天数
     */
    @ApiOperation("首页统计总览")
    @GetMapping("/overview")
    public AjaxResult overview(@ApiParam("回看天数")
                               @RequestParam(defaultValue = "7") int days) {
        CopilotTaskOwner account;
        try {
            // currentAccount is static, so no guard bean is injected here; it throws
            // CopilotTaskDeniedException when the org or user context is absent.
            account = CopilotTaskAccessGuard.currentAccount("首页统计");
        } catch (CopilotTaskDeniedException e) {
            log.warn("[CopilotStats] 拒绝无归属的统计请求: {}", e.getMessage());
            // The guard's message is returned to the client as an error result, so the request
            // ends here and the stats service is never called.
            return AjaxResult.error(e.getMessage());
        }
        // days defaults to 7 when the parameter is absent and is not range-checked here, so zero
        // or negative values reach the service as given.
        return AjaxResult.success(statsService.overview(account, days));
    }
}
