/*
 * Serves the locator's HTTP endpoints: a module list, a drill-down into one module's children
 * along a chain of already chosen ancestor keys, and a keyword search across modules. The
 * drill-down and search endpoints read the caller's org and operator from the JWT through
 * withUserContext and pass them on, while the module list uses no caller context. A blank required
 * parameter short-circuits to an empty successful list rather than an error.
 */
package com.telletro.infra.harness.copilot.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.harness.copilot.service.impl.CopilotLocatorModuleSupport;
import com.telletro.infra.harness.copilot.service.impl.CopilotLocatorSearchSupport;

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

@Slf4j
@Api(tags = "Agent快速定位")
@RestController
@RequestMapping("/api/copilot/locator")
public class CopilotLocatorController {

    @Autowired
    private CopilotLocatorSearchSupport locatorSearchSupport;

    @Autowired
    private CopilotLocatorModuleSupport locatorModuleSupport;

    @ApiOperation("模块列表")
    @GetMapping("/modules")
    public AjaxResult modules() {
        return AjaxResult.success(locatorModuleSupport.modules());
    }

    @ApiOperation("模块内钻取")
    @GetMapping("/children")
    public AjaxResult children(
            @ApiParam(value = "模块标识", required = true) @RequestParam String moduleId,
            @ApiParam("已选祖先键链（逗号分隔）") @RequestParam(required = false) String ancestorKeys,
            @ApiParam("关键字") @RequestParam(required = false) String keyword) {
        // A blank module id returns an empty success list, so the module support is never asked
        // about an unnamed module.
        if (moduleId == null || moduleId.isBlank()) {
            return AjaxResult.success(List.of());
        }
        var query = new com.telletro.infra.harness.copilot.dto.CopilotLocatorChildrenQueryDto();
        query.setModuleId(moduleId.trim());
        query.setAncestorKeys(splitKeys(ancestorKeys));
        query.setKeyword(keyword);
        // The callback only copies the resolved ids into the query, and its null return is
        // discarded. Either id may still be null when the JWT could not be read, and the query is
        // sent anyway.
        withUserContext((orgId, operatorId) -> {
            query.setOrgId(orgId);
            query.setOperatorId(operatorId);
            return null;
        });
        return AjaxResult.success(locatorModuleSupport.children(query));
    }

    @ApiOperation("全局搜索")
    @GetMapping("/search")
    public AjaxResult search(@ApiParam(value = "搜索关键字", required = true) @RequestParam String keyword) {
        if (keyword == null || keyword.isBlank()) {
            return AjaxResult.success(List.of());
        }
        // The keyword is trimmed before searching, so "  foo " searches for "foo".
        List<com.telletro.infra.harness.copilot.dto.CopilotLocatorSearchResultDto> results = withUserContext(
                (orgId, operatorId) -> locatorSearchSupport.search(keyword.trim(), orgId, operatorId));
        return AjaxResult.success(results);
    }

    /**
     * Resolves org and operator from the JWT; values stay null when they cannot be read.
     */
    private <T> T withUserContext(UserContextFunction<T> action) {
        Long orgId = null;
        Long operatorId = null;
        // Both ids start null, so a failure partway through keeps whatever was read before it. For
        // example, if getOperatorId throws, orgId keeps its value and operatorId stays null. The
        // action always runs, even with both ids null.
        try {
            orgId = com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt.get().getOrgId();
            operatorId = com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt.get().getOperatorId();
            // A missing operator id falls back to the login user id.
            if (operatorId == null) {
                operatorId = com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt.getUserId();
            }
        } catch (Exception e) {
            log.debug("[CopilotLocator] 无法从 JWT 获取 orgId/operatorId: {}", e.getMessage());
        }
        return action.apply(orgId, operatorId);
    }

    /**
     * Splits a comma-joined key chain in its given order, trimming each key and dropping empty
     * ones: "a, b,,c " gives [a, b, c], and null or blank gives an empty list.
     */
    private static List<String> splitKeys(String joined) {
        if (joined == null || joined.isBlank()) {
            return List.of();
        }
        return java.util.Arrays.stream(joined.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }

    /**
     * A two-argument callback lets withUserContext hand both ids either to a setter block or to a
     * search call and return that call's result.
     */
    private interface UserContextFunction<T> {
        T apply(Long orgId, Long operatorId);
    }
}
