package com.telletro.infra.harness.spec.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 业务规范分类实体（对应表 spec_category）。
 *
 * <p>分类允许树形结构，通过 {@code parent_id} 指向父级分类。
 */
@EqualsAndHashCode(callSuper = true)
@Data
@TableName("spec_category")
@TableComment("业务规范分类(域)")
public class SpecCategoryEntity extends InfraBaseEntity {

    /**
     * 分类编码（条目侧 domain_code 的取值）。
     */
    @Index
    @TableField("category_code")
    @ColumnType(length = 64)
    @ColumnComment("分类编码(条目侧domain_code的取值)")
    private String categoryCode;

    /**
     * 分类名称。
     */
    @TableField("category_name")
    @ColumnType(length = 50)
    @ColumnComment("分类名称")
    private String categoryName;

    /**
     * 地图里给模型看的一句话说明。
     */
    @TableField("map_desc")
    @ColumnType(length = 200)
    @ColumnComment("地图里给模型看的一句话说明")
    private String mapDesc;

    /**
     * 父级分类ID（0或null表示顶级）。
     */
    @TableField("parent_id")
    @ColumnType(length = 32)
    @ColumnComment("父级分类ID,0或null表示顶级")
    private String parentId;

    /**
     * 排序号。
     */
    @TableField("sort_order")
    @ColumnType(value = MySqlTypeConstant.INT, length = 11)
    @ColumnComment("排序号")
    private Integer sortOrder;

}
