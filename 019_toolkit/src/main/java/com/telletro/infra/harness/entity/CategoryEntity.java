/*
 * A category that the harness parts group their items under (for example MCP tools, categoryType
 * "mcp"), owned by an organisation. Maps one row of harness_category.
 */
package com.telletro.infra.harness.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hash code cover the fields inherited from InfraBaseEntity as well as the five
 * declared here.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("harness_category")
@TableComment("通用分类")
public class CategoryEntity extends InfraBaseEntity {

    /**
     * TableField names the column MyBatis-Plus maps; ColumnType length and ColumnComment give
     * ACTable the column definition it builds the table from.
     */
    @TableField("category_name")
    @ColumnType(length = 100)
    @ColumnComment("分类名称")
    private String categoryName;

    @TableField("category_code")
    @ColumnType(length = 64)
    @ColumnComment("分类编码")
    private String categoryCode;

    /**
     * Plain text with no check in this class, so any value can be stored; the column comment gives
     * "mcp" as one example.
     */
    @TableField("category_type")
    @ColumnType(length = 32)
    @ColumnComment("分类类型（如 mcp）")
    private String categoryType;

    @TableField("description")
    @ColumnType(length = 512)
    @ColumnComment("描述")
    private String description;

    @TableField("icon")
    @ColumnType(length = 100)
    @ColumnComment("图标")
    private String icon;
}
