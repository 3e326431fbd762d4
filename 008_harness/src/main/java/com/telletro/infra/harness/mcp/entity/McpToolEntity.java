/*
 * Maps one row of the mcp_tool table to a MyBatis-Plus entity, with the actable annotations giving
 * each column's type, length and comment. InfraBaseEntity supplies the inherited columns, and
 * Lombok generates accessors plus equals and hashCode that also compare the parent's fields. Every
 * structured value, meaning the schema, headers and preset params, is held as raw text, so nothing
 * here parses or checks it.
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
 * MCP 自定义工具实体
 * <p>
 * 工具类型 toolType 决定执行方式：HTTP（endpoint*）、SCRIPT（script*）、BUILTIN（builtin*）。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableComment("MCP工具管理")
@TableName("mcp_tool")
public class McpToolEntity extends InfraBaseEntity {

    /**
     * Kept as a string of at most 32 characters. McpProxyServerJobsTest fills it with
     * String.valueOf of a category's numeric id.
     */
    @ColumnType(length = 32)
    @ColumnComment("所属分类ID")
    @TableField("category_id")
    private String categoryId;

    @ColumnType(length = 200)
    @ColumnComment("工具名称")
    @TableField("tool_name")
    private String toolName;

    /**
     * Length 100. The unique index the column comment implies is not declared among these
     * annotations.
     */
    @ColumnType(length = 100)
    @ColumnComment("工具唯一编码")
    @TableField("tool_code")
    private String toolCode;

    @ColumnType(length = 2000)
    @ColumnComment("工具描述")
    @TableField("description")
    private String description;

    /**
     * A free string of up to 20 characters. Nothing in the entity limits it to the three names
     * listed in the comment.
     */
    @ColumnType(length = 20)
    @ColumnComment("工具类型：HTTP/SCRIPT/BUILTIN")
    @TableField("tool_type")
    private String toolType;

    /**
     * Stored as TEXT with no length limit. The MCP types listing returns it parsed, so a stored
     * {"type":"object"} reads back with type "object".
     */
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("输入参数JSON Schema")
    @TableField("input_schema")
    private String inputSchema;

    // HTTP

    @ColumnType(length = 1000)
    @ColumnComment("HTTP接口地址")
    @TableField("endpoint_url")
    private String endpointUrl;

    /**
     * Ten characters hold any standard method name, the longest being OPTIONS at seven.
     */
    @ColumnType(length = 10)
    @ColumnComment("HTTP请求方法")
    @TableField("endpoint_method")
    private String endpointMethod;

    /**
     * The header map stays unparsed JSON text here.
     */
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("HTTP请求头JSON")
    @TableField("endpoint_headers")
    private String endpointHeaders;

    // SCRIPT

    @ColumnType(length = 20)
    @ColumnComment("脚本语言")
    @TableField("script_language")
    private String scriptLanguage;

    /**
     * TEXT, so script bodies are not cut off at a fixed length.
     */
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("脚本内容")
    @TableField("script_content")
    private String scriptContent;

    // BUILTIN

    @ColumnType(length = 100)
    @ColumnComment("内置处理器名称")
    @TableField("builtin_handler")
    private String builtinHandler;

    /**
     * The tools page sends these presets as an array of name and value objects, for example
     * [{"name":"apiKey","value":"ok"}].
     */
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("内置处理器预置参数JSON")
    @TableField("builtin_params")
    private String builtinParams;

    /**
     * A plain string. The entity puts no constraint on moves between draft, published and
     * archived.
     */
    @ColumnType(length = 20)
    @ColumnComment("状态：draft/published/archived")
    @TableField("status")
    private String status;

    /**
     * Free text of up to 20 characters, so it is not compared as a number.
     */
    @ColumnType(length = 20)
    @ColumnComment("版本号")
    @TableField("version")
    private String version;

    /**
     * DECIMAL(12,4) leaves 8 integer digits and 4 decimals, so 0.5 is stored as 0.5000.
     */
    @ColumnType(length = 12, decimalLength = 4)
    @ColumnComment("每次调用消耗积分")
    @TableField("consume_points")
    private BigDecimal consumePoints;
}
