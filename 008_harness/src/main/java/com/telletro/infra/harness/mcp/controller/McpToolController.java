/*
 * REST endpoints under /api/infra/harness/mcp/tools manage locally defined MCP tools for the
 * tenant read from the JWT, and also expose the built-in handler registry for listing and trial
 * runs. Create, update, lifecycle, points and lookup calls resolve the tenant through currentOrg
 * and pass it to IMcpToolService. Most handlers turn exceptions into AjaxResult errors, while
 * detail and delete always answer with a fixed not-found text. The generic datatables query goes
 * through the base controller using the service returned by getFeign.
 */
package com.telletro.infra.harness.mcp.controller;

import com.telletro.infra.common.extend.datasource.annotation.DataPermissionScope;
import com.telletro.infra.common.facade.pageable.DatatablesPageBean;
import com.telletro.infra.common.facade.pageable.TableDataInfo;
import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.mcp.dto.McpToolDto;
import com.telletro.infra.harness.mcp.entity.McpToolEntity;
import com.telletro.infra.harness.mcp.executor.BuiltinHandlerRegistry;
import com.telletro.infra.harness.mcp.service.IMcpToolService;

import io.swagger.annotations.ApiParam;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Prototype scope makes Spring create a new controller instance for each lookup of this bean.
 */
@Slf4j
@RestController
@Scope("prototype")
@RequestMapping("/api/infra/harness/mcp/tools")
public class McpToolController extends BaseController<McpToolEntity, IMcpToolService> {

    @Autowired
    private IMcpToolService mcpToolService;

    /**
     * Source of the handler list and the test runs; neither call passes a tenant.
     */
    @Autowired
    private BuiltinHandlerRegistry builtinHandlerRegistry;

    private static final String TOOL_DENIED_MSG = "工具不存在";

    /**
     * 获取所有内置处理器
     */
    @GetMapping("/builtin-handlers")
    public AjaxResult listBuiltinHandlers() {
        // Has no try/catch, so a failure in listHandlers is left to the framework's error
        // handling.
        return AjaxResult.success(builtinHandlerRegistry.listHandlers());
    }

    /**
     * 测试内置处理器
     */
    @PostMapping("/test-builtin-handler")
    public AjaxResult testBuiltinHandler(@RequestBody Map<String, String> body) {
        try {
            String handlerName = body.get("handlerName");
            String builtinParams = body.get("builtinParams");
            String inputArguments = body.get("inputArguments");

            // Only the handler name is required; builtinParams and inputArguments may be null and
            // are passed on as they are.
            if (handlerName == null || handlerName.isBlank()) {
                return AjaxResult.error("请选择处理器");
            }

            // The handler's output comes back as a string and is returned as the data of the
            // success reply.
            String result = builtinHandlerRegistry.testHandler(handlerName, builtinParams, inputArguments);
            return AjaxResult.success("操作成功.", result);
        } catch (Exception e) {
            return AjaxResult.error("测试失败: " + e.getMessage());
        }
    }

    /**
     * 通用列表查询
     */
    @DataPermissionScope
    @ResponseBody
    @PostMapping("/datatables")
    public TableDataInfo datatables(HttpServletRequest request, Model model, DatatablesPageBean page) {
        log.debug("page = {}", ToStringBuilder.reflectionToString(page));

        // The page bean is handed to the inherited toPage together with the tool service.
        return toPage(model, this.getFeign(), page);
    }

    /**
     * 创建工具
     */
    @PostMapping("/create")
    public AjaxResult createTool(@RequestBody McpToolDto dto) {
        try {
            // The tenant and the creator ID may each be null, and the service receives them
            // unchanged.
            McpToolEntity entity = mcpToolService.createTool(dto, currentOrg(), McpAccountContext.operatorId());
            return AjaxResult.success("创建成功", entity);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 更新工具
     */
    @PutMapping("/update")
    public AjaxResult updateTool(@RequestBody McpToolDto dto) {
        try {
            // The tenant is passed with the DTO so the service can scope the update to the
            // caller's tenant.
            McpToolEntity entity = mcpToolService.updateTool(dto, currentOrg());
            return AjaxResult.success("更新成功", entity);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 获取工具详情
     */
    @ResponseBody
    @GetMapping("detail/{id}")
    public AjaxResult detail(@PathVariable String id) {
        try {
            // Every failure becomes the fixed not-found text, so the caller cannot tell a bad ID
            // from a denied one.
            return AjaxResult.success(mcpToolService.getToolDetail(id, currentOrg()));
        } catch (Exception e) {
            return AjaxResult.error(TOOL_DENIED_MSG);
        }
    }

    /**
     * 删除工具（接收前端传来的逗号隔开的 id 字符串）
     */
    @ResponseBody
    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        if (ids == null || ids.isBlank()) {
            return AjaxResult.error("参数为空");
        }
        Long orgId = currentOrg();
        // IDs are trimmed and blank pieces are skipped, so " 3, ,4" deletes 3 and 4. The loop
        // stops at the first failure, and tools deleted before it stay deleted.
        for (String id : ids.split(",")) {
            if (!id.isBlank()) {
                try {
                    mcpToolService.deleteTool(id.trim(), orgId);
                } catch (Exception e) {
                    return AjaxResult.error(TOOL_DENIED_MSG);
                }
            }
        }
        return AjaxResult.success();
    }

    /**
     * 按工具编码查询
     */
    @GetMapping("/code/{toolCode}")
    public AjaxResult getByToolCode(@ApiParam("工具编码") @PathVariable String toolCode) {
        // Not wrapped in try/catch: a null result becomes not-found, but a thrown exception leaves
        // the method.
        McpToolEntity entity = mcpToolService.getByToolCode(toolCode, currentOrg());
        if (entity == null) {
            return AjaxResult.error(TOOL_DENIED_MSG);
        }
        return AjaxResult.success(entity);
    }

    /**
     * 发布工具
     */
    @PutMapping("/publish/{toolId}")
    public AjaxResult publishTool(@ApiParam("工具ID") @PathVariable String toolId) {
        try {
            // The service's message text is the success reply; on failure the exception message is
            // returned.
            String msg = mcpToolService.publishTool(toolId, currentOrg());
            return AjaxResult.success(msg);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 归档工具
     */
    @PutMapping("/archive/{toolId}")
    public AjaxResult archiveTool(@ApiParam("工具ID") @PathVariable String toolId) {
        try {
            String msg = mcpToolService.archiveTool(toolId, currentOrg());
            return AjaxResult.success(msg);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * 设置消耗积分
     */
    @PutMapping("/set-points/{toolId}")
    public AjaxResult setConsumePoints(@ApiParam("工具ID") @PathVariable String toolId,
                                       @RequestBody Map<String, Object> body) {
        try {
            Object pointsObj = body.get("consumePoints");
            BigDecimal points = null;
            // Null or blank means no points and is passed as null. "0" is allowed, "-0.5" is
            // rejected, and text that is not a number throws NumberFormatException, whose message
            // is returned.
            if (pointsObj != null && !pointsObj.toString().isBlank()) {
                points = new BigDecimal(pointsObj.toString());
                if (points.compareTo(BigDecimal.ZERO) < 0) {
                    return AjaxResult.error("积分不能为负数");
                }
            }
            mcpToolService.setConsumePoints(toolId, points, currentOrg());
            return AjaxResult.success("设置成功");
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @Override
    public IMcpToolService getFeign() {
        // Supplies the inherited datatables paging with the tool service.
        return mcpToolService;
    }

    /**
     * 当前租户 ID（无有效租户时返回 null）
     */
    private Long currentOrg() {
        return McpAccountContext.currentOrg();
    }
}
