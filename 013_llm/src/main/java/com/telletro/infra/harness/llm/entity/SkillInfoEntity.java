/*
 * Maps one row of the skill_info table through MyBatis-Plus, with actable's @Column giving each
 * column's SQL type, length and comment for schema generation. Lombok generates the accessors, and
 * equals and hashCode include the inherited InfraBaseEntity fields.
 */
package com.telletro.infra.harness.llm.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Skill信息表
 */
@Data
@TableName(value = "skill_info")
@EqualsAndHashCode(callSuper=true)
public class SkillInfoEntity extends InfraBaseEntity {

    @Column(type = MySqlTypeConstant.VARCHAR, length = 20, comment = "插件分类")
    @TableField(value = "category")
    private String category;

    @Column(type =  MySqlTypeConstant.VARCHAR, length = 120, comment = "Skill名称")
    @TableField(value = "skill_name")
    private String skillName;

    /**
     * This column is VARCHAR(20), so a skill code longer than 20 characters does not fit it.
     */
    @Column(type =  MySqlTypeConstant.VARCHAR, length = 20, comment = "Skill唯一标识")
    @TableField(value = "skill_code")
    private String skillCode;

    /**
     * Holds the whole SKILL.md text, so it uses TEXT instead of the bounded VARCHAR used by the
     * other text columns.
     */
    @Column(type = MySqlTypeConstant.TEXT, comment = "SKILL.md内容")
    @TableField(value = "skill_md_content")
    private String skillMdContent;

    @Column(type = MySqlTypeConstant.VARCHAR, length = 512, comment = "描述")
    @TableField(value = "description")
    private String description ;

    /**
     * A SMALLINT(1) column mapped to Integer, so the status here is a numeric code, unlike the
     * string status in the provider table.
     */
    @Column(type = MySqlTypeConstant.SMALLINT, length = 1, comment = "状态")
    @TableField(value = "status")
    private Integer status ;

    @Column(type = MySqlTypeConstant.VARCHAR, length = 20, comment = "图标")
    @TableField(value = "icon")
    private String icon ;

    @Column(type = MySqlTypeConstant.VARCHAR, length = 20, comment = "权限")
    @TableField(value = "skill_permission")
    private String skillPermission ;

    /**
     * A BIGINT column mapped to Long, where null means no count is stored rather than zero.
     */
    @Column(type = MySqlTypeConstant.BIGINT, length = 20, comment = "调用次数")
    @TableField(value = "usage_count")
    private Long usageCount ;

}
