/*
 * Maps one row of the mcp_proxy_tool table: a tool definition tied by serverId to a remote MCP
 * server, holding its remote name, a local name and code, an input JSON Schema kept as a string, a
 * status string and a per-call point cost. Lombok generates accessors plus an equals/hashCode that
 * also covers the fields inherited from InfraBaseEntity.
 */
package com.telletro.infra.harness.mcp.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * MCP 代理工具实体
 * <p>
 * 代理工具是关联远程 MCP Server 的工具定义。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableComment("MCP代理工具管理")
@TableName("mcp_proxy_tool")
public class McpProxyToolEntity extends InfraBaseEntity {

    // -------------------------------------------------------------------------
    // 关联代理服务器
    // -------------------------------------------------------------------------

    @ColumnType(length = 32)
    @ColumnComment("关联代理服务器ID")
    @TableField("server_id")
    private String serverId;

    /**
     * Holds the tool's name as the remote server knows it, separate from toolName so the local
     * name can differ; both columns allow 200 characters.
     */
    @ColumnType(length = 200)
    @ColumnComment("远程工具名称")
    @TableField("remote_tool_name")
    private String remoteToolName;

    // -------------------------------------------------------------------------
    // 基础信息
    // -------------------------------------------------------------------------

    @ColumnType(length = 200)
    @ColumnComment("工具名称")
    @TableField("tool_name")
    private String toolName;

    /**
     * Declared only with a width of 100 characters, narrower than the 200 allowed for the two name
     * columns.
     */
    @ColumnType(length = 100)
    @ColumnComment("工具唯一编码")
    @TableField("tool_code")
    private String toolCode;

    /**
     * Capped at 2000 characters, while inputSchema below is TEXT so long schema documents fit
     * there; consumePoints further down is DECIMAL(12,4), so its largest value is 99999999.9999.
     */
    @ColumnType(length = 2000)
    @ColumnComment("工具描述")
    @TableField("description")
    private String description;

    // -------------------------------------------------------------------------
    // 输入参数定义（JSON Schema）
    // -------------------------------------------------------------------------

    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("输入参数JSON Schema")
    @TableField("input_schema")
    private String inputSchema;

    // -------------------------------------------------------------------------
    // 状态
    // -------------------------------------------------------------------------

    @ColumnType(length = 20)
    @ColumnComment("状态：draft/published/archived")
    @TableField("status")
    private String status;

    // -------------------------------------------------------------------------
    // 计价
    // -------------------------------------------------------------------------

    @ColumnType(length = 12, decimalLength = 4)
    @ColumnComment("每次调用消耗积分")
    @TableField("consume_points")
    private BigDecimal consumePoints;
}
