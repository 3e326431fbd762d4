/*
 * Exposes the connector registry over REST and hands every query and change to IConnectorService.
 * Each request reads the caller from the JWT through currentUserId and currentOrgId and passes
 * those values to the service, so a client cannot choose whose connectors it sees. Most endpoints
 * wrap the service call, log any exception and return an AjaxResult error carrying the exception
 * message. The types endpoint reads only the ConnectorType enum and uses no service state.
 */
package com.telletro.infra.harness.connector.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.harness.connector.dto.ConnectorDto;
import com.telletro.infra.harness.connector.dto.ConnectorQueryDto;
import com.telletro.infra.harness.connector.dto.ConnectorTestDto;
import com.telletro.infra.harness.connector.dto.ConnectorTypeDto;
import com.telletro.infra.harness.connector.enums.ConnectorType;
import com.telletro.infra.harness.connector.service.IConnectorService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 连接器台账 REST 接口，按登录用户与组织隔离可见范围。
 */
@Slf4j
@Api(tags = "连接器管理")
@RestController
@RequestMapping("/api/infra/harness/connector")
public class ConnectorController {

    @Autowired
    private IConnectorService connectorService;

    @ApiOperation("连接器类型元数据（前端表单与图标据此渲染）")
    @GetMapping("/types")
    public AjaxResult types() {
        // Builds one DTO per enum constant in declaration order, so the list order follows the
        // enum, and a new constant appears here with no other change.
        List<ConnectorTypeDto> views = new ArrayList<>();
        for (ConnectorType type : ConnectorType.values()) {
            views.add(new ConnectorTypeDto(type.getCode(), type.getLabel(), type.getIcon(),
                    type.getDefaultPort(), type.getDescription(), type.getToolHint()));
        }
        return AjaxResult.success(views);
    }

    @ApiOperation("连接器分页列表（config 已脱敏）")
    @GetMapping("/list")
    public AjaxResult list(ConnectorQueryDto query) {
        // A missing query object is replaced by an empty one so the user and org fields can always
        // be set. The next lines overwrite any userId or orgId the client sent, which keeps the
        // listing limited to the caller's own scope.
        ConnectorQueryDto condition = (query == null) ? new ConnectorQueryDto() : query;
        condition.setUserId(currentUserId());
        condition.setOrgId(currentOrgId());
        try {
            return AjaxResult.success(connectorService.pageConnectors(condition));
        } catch (Exception e) {
            log.error("[Connector] 列表查询失败", e);
            return AjaxResult.error("列表查询失败: " + e.getMessage());
        }
    }

    @ApiOperation("当前用户可使用的连接器清单（下拉与会话内选择器共用）")
    @GetMapping("/accessible")
    public AjaxResult accessible(@ApiParam("是否只返回启用中的连接器") @RequestParam(defaultValue = "false") boolean onlyEnabled) {
        // This call has no try/catch, so a service exception leaves the method instead of becoming
        // an error AjaxResult. With the default false, disabled connectors are included as well.
        return AjaxResult.success(connectorService.listAccessible(currentUserId(), currentOrgId(), onlyEnabled));
    }

    @ApiOperation("连接器详情（config 为掩码，编辑表单据此判断哪些字段未改动）")
    @GetMapping("/detail/{connectorCode}")
    public AjaxResult detail(@ApiParam("连接器编码") @PathVariable String connectorCode) {
        try {
            // The service gets the caller's ids along with the code and decides visibility. On
            // failure its exception message is returned as is, with no prefix.
            return AjaxResult.success(connectorService.getConnector(connectorCode, currentUserId(), currentOrgId()));
        } catch (Exception e) {
            log.warn("[Connector] 详情查询失败: code={}", connectorCode, e);
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("新建连接器（编码留空则自动生成）")
    @PostMapping
    public AjaxResult create(@RequestBody ConnectorDto dto) {
        try {
            return AjaxResult.success("创建成功",
                    connectorService.createConnector(dto, currentUserId(), currentOrgId()));
        } catch (Exception e) {
            // Logs the type as well as the code, because the code may be blank when the service is
            // meant to generate it.
            log.error("[Connector] 创建失败: code={}, type={}",
                    dto.getConnectorCode(), dto.getConnectorType(), e);
            return AjaxResult.error("创建失败: " + e.getMessage());
        }
    }

    @ApiOperation("修改连接器（敏感字段为掩码或空时沿用存量凭据）")
    @PutMapping
    public AjaxResult update(@RequestBody ConnectorDto dto) {
        try {
            return AjaxResult.success("更新成功",
                    connectorService.updateConnector(dto, currentUserId(), currentOrgId()));
        } catch (Exception e) {
            log.error("[Connector] 更新失败: code={}", dto.getConnectorCode(), e);
            return AjaxResult.error("更新失败: " + e.getMessage());
        }
    }

    @ApiOperation("删除连接器（执行流水保留）")
    @DeleteMapping("/{connectorCode}")
    public AjaxResult delete(@ApiParam("连接器编码") @PathVariable String connectorCode) {
        try {
            // Only the user id is passed here, while create and update also pass the org id.
            connectorService.removeConnector(connectorCode, currentUserId());
            return AjaxResult.success("已删除");
        } catch (Exception e) {
            log.error("[Connector] 删除失败: code={}", connectorCode, e);
            return AjaxResult.error("删除失败: " + e.getMessage());
        }
    }

    @ApiOperation("连通性测试")
    @PostMapping("/testConnection")
    public AjaxResult testConnection(@RequestBody ConnectorTestDto testDto) {
        // The start time lets the warning log report how long a failed test took. For example, a
        // start at 1000 ms and a failure at 6000 ms logs costMs=5000. Successful tests are not
        // timed.
        long start = System.currentTimeMillis();
        try {
            String message = connectorService.testConnection(testDto, currentUserId(), currentOrgId());
            return AjaxResult.success(message);
        } catch (Exception e) {
            log.warn("[Connector] 测试连接失败: code={}, costMs={}",
                    testDto.getConnectorCode(), System.currentTimeMillis() - start, e);
            return AjaxResult.error(e.getMessage());
        }
    }

    /** 当前登录用户 ID；取不到或为 0 时返回 null。 */
    private Long currentUserId() {
        try {
            // A user id of 0 is treated like no login and becomes null. Any exception from the JWT
            // lookup also gives null and is logged only at debug level.
            long userId = CurrentAccountJwt.getUserId();
            return userId == 0 ? null : userId;
        } catch (Exception e) {
            log.debug("[Connector] 无法从 JWT 取登录用户: {}", e.getMessage());
            return null;
        }
    }

    /** 当前登录用户组织 ID；取不到时返回 0。 */
    private Long currentOrgId() {
        try {
            // Unlike currentUserId, a failure here gives 0L rather than null, so the service
            // always receives a non-null org id.
            return CurrentAccountJwt.get().getOrgId();
        } catch (Exception e) {
            return 0L;
        }
    }
}
