/*
 * Serves read-only connector execution records, limited to the caller read from the JWT. The list
 * endpoint writes the caller's user id into the query before paging. The recent endpoint returns
 * an empty list for a caller with no user id instead of calling the service.
 */
package com.telletro.infra.harness.connector.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.harness.connector.dto.ConnectorExecutionQueryDto;
import com.telletro.infra.harness.connector.service.IConnectorExecutionService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 连接器执行流水只读接口：本人执行记录查询与最近操作。
 */
@Slf4j
@Api(tags = "连接器执行流水")
@RestController
@RequestMapping("/api/infra/harness/connector/execution")
public class ConnectorExecutionController {

    /** recent 接口单次取数上限 */
    private static final int RECENT_LIMIT = 100;

    @Autowired
    private IConnectorExecutionService executionService;

    @ApiOperation("执行流水分页（仅本人记录）")
    @GetMapping("/list")
    public AjaxResult list(ConnectorExecutionQueryDto query) {
        ConnectorExecutionQueryDto condition = (query == null) ? new ConnectorExecutionQueryDto() : query;
        // Overwrites any userId the client supplied. If the lookup gives null, the query reaches
        // pageExecutions with a null user id.
        condition.setUserId(currentUserId());
        try {
            return AjaxResult.success(executionService.pageExecutions(condition));
        } catch (Exception e) {
            log.error("[ConnectorExecution] 流水查询失败", e);
            return AjaxResult.error("流水查询失败: " + e.getMessage());
        }
    }

    @ApiOperation("某连接器的最近流水（管理页「最近操作」侧栏）")
    @GetMapping("/recent/{connectorCode}")
    public AjaxResult recent(@ApiParam("连接器编码") @PathVariable String connectorCode,
                             @ApiParam("条数，上限 100") @RequestParam(defaultValue = "20") int limit) {
        Long userId = currentUserId();
        // Returns an empty success result, so a caller without a user id sees no records rather
        // than an error.
        if (userId == null) {
            return AjaxResult.success(new ArrayList<>());
        }
        // A value below 1 falls back to 20, and a value above RECENT_LIMIT is capped. For example,
        // limit=0 gives 20, limit=50 gives 50 and limit=500 gives 100.
        int size = limit < 1 ? 20 : Math.min(limit, RECENT_LIMIT);
        return AjaxResult.success(executionService.listRecent(connectorCode, size, userId));
    }

    /** 当前登录用户 ID；取不到或为 0 时返回 null。 */
    private Long currentUserId() {
        try {
            long userId = CurrentAccountJwt.getUserId();
            // Treats 0 the same as a missing login. Exceptions from the JWT lookup give null and
            // are logged only at debug level.
            return userId == 0 ? null : userId;
        } catch (Exception e) {
            log.debug("[ConnectorExecution] 无法从 JWT 取登录用户: {}", e.getMessage());
            return null;
        }
    }
}
