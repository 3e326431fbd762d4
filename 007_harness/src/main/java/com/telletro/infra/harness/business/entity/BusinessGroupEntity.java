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
 * 业务分组实体(功能的容器,只做两级)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("business_group")
@TableComment("业务分组(功能的容器,只做两级)")
public class BusinessGroupEntity extends InfraBaseEntity {

    /** 分组编码(组织内唯一) */
    @Index
    @TableField("group_code")
    @ColumnType(length = 64)
    @ColumnComment("分组编码(组织内唯一)")
    private String groupCode;

    /** 分组名称 */
    @TableField("group_name")
    @Column(comment = "分组名称", length = 50, isNull = false)
    private String groupName;

    /** 分组说明 */
    @TableField("description")
    @Column(comment = "分组说明", length = 500)
    private String description;

    /** 父分组ID,顶级为"0" */
    @Index
    @TableField("parent_id")
    @Column(comment = "父分组ID,顶级为0", length = 20)
    private String parentId;

    /** 图标 */
    @TableField("icon")
    @Column(comment = "图标类名(fa-solid fa-*)", length = 64)
    private String icon;

    /** 主题色 */
    @TableField("color")
    @Column(comment = "主题色(#RGB/#RRGGBB/#RRGGBBAA)", length = 16)
    private String color;

    /** 排序号 */
    @TableField("sort_order")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("排序号")
    private Integer sortOrder;

    /** 是否启用:1启用/0停用 */
    @TableField("enabled")
    @ColumnType(value = MySqlTypeConstant.TINYINT, length = 1)
    @ColumnComment("是否启用:1启用/0停用")
    private Integer enabled;

    /** 来源: user_written=自建 / blueprint=蓝图导入 */
    @TableField("source_type")
    @ColumnType(length = 20)
    @ColumnComment("来源:user_written=自建,blueprint=蓝图导入")
    private String sourceType;
}
