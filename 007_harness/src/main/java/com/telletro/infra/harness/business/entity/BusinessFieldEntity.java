package com.telletro.infra.harness.business.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 业务字段元数据(决定控件渲染、可查询列与工具入参).
 * 含槽位/选项/校验与{@code source_type}来源标签.
 */
@Data
@ToString
@EqualsAndHashCode(callSuper = true)
@TableName("business_field")
@TableComment("业务字段元数据(决定控件渲染、可查询列与工具入参)")
public class BusinessFieldEntity extends InfraBaseEntity {

    /** 所属功能ID. */
    @Index
    @TableField("function_id")
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    @ColumnComment("所属功能ID")
    private Long functionId;

    /** 字段编码(data_json的键). */
    @TableField("field_code")
    @Column(length = 64, comment = "字段编码(data_json的键)", isNull = false)
    private String fieldCode;

    /** 字段显示名. */
    @TableField("field_name")
    @Column(length = 50, comment = "字段显示名", isNull = false)
    private String fieldName;

    /** 字段类型. */
    @TableField("field_type")
    @Column(length = 20, comment = "字段类型", isNull = false)
    private String fieldType;

    /** 是否必填:1是/0否. */
    @TableField("required")
    @ColumnType(value = MySqlTypeConstant.TINYINT, length = 1)
    @ColumnComment("是否必填:1是/0否")
    private Integer required;

    /** 是否列表显示:1是/0否. */
    @TableField("list_visible")
    @ColumnType(value = MySqlTypeConstant.TINYINT, length = 1)
    @ColumnComment("是否列表显示:1是/0否")
    private Integer listVisible;

    /** 是否可搜索:1是/0否. */
    @TableField("queryable")
    @ColumnType(value = MySqlTypeConstant.TINYINT, length = 1)
    @ColumnComment("是否可搜索:1是/0否")
    private Integer queryable;

    /** 占用槽位列名,不可搜索为空. */
    @TableField("slot")
    @Column(length = 32, comment = "占用槽位列名,不可搜索为空")
    private String slot;

    /** 选项JSON(选项型字段). */
    @TableField("options_json")
    @ColumnType(MySqlTypeConstant.MEDIUMTEXT)
    @ColumnComment("选项JSON(选项型字段)")
    private String optionsJson;

    /** 值校验正则. */
    @TableField("pattern")
    @Column(length = 200, comment = "值校验正则")
    private String pattern;

    /** 值长度上限. */
    @TableField("max_length")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("值长度上限")
    private Integer maxLength;

    /** 默认值. */
    @TableField("default_value")
    @Column(length = 500, comment = "默认值")
    private String defaultValue;

    /** 是否名称字段:1是/0否. */
    @TableField("is_title")
    @ColumnType(value = MySqlTypeConstant.TINYINT, length = 1)
    @ColumnComment("是否名称字段:1是/0否")
    private Integer isTitle;

    /** 排序号. */
    @TableField("sort_order")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("排序号")
    private Integer sortOrder;

    /** 是否停用:1停用/0在用. */
    @TableField("deleted")
    @ColumnType(value = MySqlTypeConstant.TINYINT, length = 1)
    @ColumnComment("是否停用:1停用/0在用")
    private Integer deleted;

    /** 来源:user_written=自建,blueprint=蓝图导入. */
    @TableField("source_type")
    @ColumnType(length = 20)
    @ColumnComment("来源:user_written=自建,blueprint=蓝图导入")
    private String sourceType;

}
