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

/**
 * 业务功能实体(结构化采集与非结构化归集的定义面)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("business_function")
@TableComment("业务功能(结构化采集与非结构化归集的定义面)")
public class BusinessFunctionEntity extends InfraBaseEntity {

    /** 功能编码(组织内唯一,亦是工具名段) */
    @Index
    @TableField("function_code")
    @ColumnType(length = 64)
    @ColumnComment("功能编码(组织内唯一,亦是工具名段)")
    private String functionCode;

    /** 功能名称 */
    @TableField("function_name")
    @Column(comment = "功能名称", length = 50, isNull = false)
    private String functionName;

    /** 所属分组ID */
    @Index
    @TableField("group_id")
    @ColumnType(value = MySqlTypeConstant.BIGINT, length = 20)
    @ColumnComment("所属分组ID")
    private Long groupId;

    /** 类型: STRUCTURED/CONTENT */
    @TableField("kind")
    @Column(comment = "类型:STRUCTURED/CONTENT", length = 20, isNull = false)
    private String kind;

    /** 载体: ATTACHMENT/INLINE/BOTH(仅非结构化) */
    @TableField("content_mode")
    @Column(comment = "载体:ATTACHMENT/INLINE/BOTH,仅非结构化", length = 20)
    private String contentMode;

    /** 功能说明(给人看) */
    @TableField("description")
    @Column(comment = "功能说明(给人看)", length = 500)
    private String description;

    /** 能力说明(给模型看) */
    @TableField("agent_desc")
    @Column(comment = "能力说明(给模型看)", length = 200)
    private String agentDesc;

    /** 图标 */
    @TableField("icon")
    @Column(comment = "图标类名(fa-solid fa-*)", length = 64)
    private String icon;

    /** 状态: draft/published/archived */
    @Index
    @TableField("status")
    @Column(comment = "状态:draft/published/archived", length = 20, isNull = false)
    private String status;

    /** 记录数上限(0=不限) */
    @TableField("record_limit")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("记录数上限,0表示不限")
    private Integer recordLimit;

    /** 排序号 */
    @TableField("sort_order")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("排序号")
    private Integer sortOrder;

    /** 来源: user_written=自建 / blueprint=蓝图导入 */
    @TableField("source_type")
    @ColumnType(length = 20)
    @ColumnComment("来源:user_written=自建,blueprint=蓝图导入")
    private String sourceType;
}
