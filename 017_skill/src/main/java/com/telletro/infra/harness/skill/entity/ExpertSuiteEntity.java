/*
 * Maps one expert suite to a row of the expert_suite table. MyBatis-Plus binds each field to the
 * column named in its TableField. The actable annotations give each column's type, length and
 * comment for the schema. Lombok supplies accessors, a no-argument constructor and equals/hashCode
 * that also compare the inherited base fields.
 */
package com.telletro.infra.harness.skill.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 专家套件实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@TableName("expert_suite")
@TableComment("专家套件管理")
public class ExpertSuiteEntity extends InfraBaseEntity {

    @TableField("suite_name")
    @ColumnType(length = 200)
    @ColumnComment("套件名称")
    private String suiteName;

    /**
     * The code that getBySuiteCode looks up is stored here, limited to 100 characters.
     */
    @TableField("suite_code")
    @ColumnType(length = 100)
    @ColumnComment("套件唯一编码")
    private String suiteCode;

    @TableField("description")
    @ColumnType(length = 2000)
    @ColumnComment("套件描述")
    private String description;

    /**
     * Allows 4000 characters, twice the limit on description.
     */
    @TableField("full_description")
    @ColumnType(length = 4000)
    @ColumnComment("套件简介（纯文本，用于列表卡片展示）")
    private String fullDescription;

    @TableField("icon")
    @ColumnType(length = 100)
    @ColumnComment("套件图标Font Awesome类名")
    private String icon;

    @TableField("image_url")
    @ColumnType(length = 500)
    @ColumnComment("套件图片URL（已废弃）")
    private String imageUrl;

    /**
     * Stored as one JSON array string in a TEXT column, so callers must serialize and parse the ID
     * list themselves.
     */
    @TableField("skill_ids")
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("关联技能ID列表，JSON数组格式")
    private String skillIds;

    @TableField("status")
    @ColumnType(length = 20)
    @ColumnComment("状态：draft/published/archived")
    private String status;

    /**
     * The whole comma-joined string, not each tag, must fit within 500 characters.
     */
    @TableField("tags")
    @ColumnType(length = 500)
    @ColumnComment("标签，多个以逗号分隔")
    private String tags;

    @TableField("author")
    @ColumnType(length = 100)
    @ColumnComment("套件作者")
    private String author;

    /**
     * Boxed Integer, so a row without this value reads as null rather than zero.
     */
    @TableField("download_count")
    @ColumnType(length = 11)
    @ColumnComment("下载/使用次数")
    private Integer downloadCount;

}
