/*
 * Persists one remote MCP server per row in mcp_proxy_server. Each column's type and length come
 * from the ActAble annotations, and the common fields come from InfraBaseEntity. The HTTP/SSE type
 * and the draft/published/archived status are plain strings, so nothing shown here enforces those
 * values.
 */
package com.telletro.infra.harness.mcp.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * MCP 代理服务器实体：远程 MCP Server 的地址、传输方式（HTTP/SSE）与请求头。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableComment("MCP代理服务器管理")
@TableName("mcp_proxy_server")
public class McpProxyServerEntity extends InfraBaseEntity {

    @ColumnType(length = 200)
    @ColumnComment("服务器名称")
    @TableField("server_name")
    private String serverName;

    @ColumnType(length = 100)
    @ColumnComment("服务器唯一编码")
    @TableField("server_code")
    private String serverCode;

    @ColumnType(length = 2000)
    @ColumnComment("服务器描述")
    @TableField("description")
    private String description;

    @ColumnType(length = 500)
    @ColumnComment("图标")
    @TableField("icon")
    private String icon;

    /**
     * Length 1000 limits how long a stored address can be.
     */
    @ColumnType(length = 1000)
    @ColumnComment("代理地址")
    @TableField("proxy_url")
    private String proxyUrl;

    @ColumnType(length = 20)
    @ColumnComment("代理类型：HTTP/SSE")
    @TableField("proxy_type")
    private String proxyType;

    /**
     * A TEXT column, so header JSON is not limited to a short length. It is stored as an unparsed
     * string.
     */
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("代理请求头JSON")
    @TableField("proxy_headers")
    private String proxyHeaders;

    /**
     * Only a 20-character column. The allowed values are documented, not checked here.
     */
    @ColumnType(length = 20)
    @ColumnComment("状态：draft/published/archived")
    @TableField("status")
    private String status;

    @ColumnType(length = 20)
    @ColumnComment("版本号")
    @TableField("version")
    private String version;
}
