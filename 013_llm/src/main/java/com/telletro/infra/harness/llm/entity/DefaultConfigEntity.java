/*
 * Maps one row of the harness_default_config table. Under a config key, a row holds a default
 * model choice and default skill and MCP selections. It inherits the common columns from
 * InfraBaseEntity and carries no logic of its own.
 */
package com.telletro.infra.harness.llm.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
@TableName("harness_default_config")
@TableComment("系统默认配置表")
public class DefaultConfigEntity extends InfraBaseEntity {

    /**
     * The column type limits the key to 50 characters. Nothing in this class makes keys unique.
     */
    @TableField("config_key")
    @ColumnType(length = 50)
    @ColumnComment("配置键")
    private String configKey;

    @TableField("model_id")
    @ColumnType(length = 50)
    @ColumnComment("默认模型提供商ID")
    private String modelId;

    /**
     * The three list columns are plain TEXT strings. Their column comments say they hold JSON
     * arrays, which callers must serialize and parse, because this class does neither.
     */
    @TableField("skill_ids")
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("默认技能ID列表（JSON数组）")
    private String skillIds;

    @TableField("mcp_category_ids")
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("默认MCP分类ID列表（JSON数组）")
    private String mcpCategoryIds;

    @TableField("mcp_server_ids")
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("默认MCP代理服务器ID列表（JSON数组）")
    private String mcpServerIds;

}
