package com.telletro.infra.harness.llm.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Skill 详细参考文档实体表 (skill_reference)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("skill_reference")
public class SkillReferenceEntity extends InfraBaseEntity {

    /**
     * 关联Skill主键
     */
    @TableField("skill_id")
    @Column(type = MySqlTypeConstant.BIGINT, comment = "关联Skill主键")
    private Long skillId;

    /**
     * 文档名称
     */
    @TableField("reference_name")
    @Column(type = MySqlTypeConstant.VARCHAR, length = 255, comment = "文档名称")
    private String referenceName;

    /**
     * 文档内容
     */
    @TableField("reference_content")
    @Column(type = MySqlTypeConstant.LONGTEXT, comment = "文档内容")
    private String referenceContent;
    
    /**
     * 内容类型
     */
    @TableField("content_type")
    @Column(type = MySqlTypeConstant.VARCHAR, length = 16, comment = "内容类型")
    private String contentType; 

    /**
     * 文件大小
     */
    @TableField("file_size")
    @Column(type = MySqlTypeConstant.BIGINT, comment = "文件大小")
    private Long fileSize;

    /**
     * 文件扩展名
     */
    @TableField("file_ext")
    @Column(type = MySqlTypeConstant.VARCHAR, length = 32, comment = "文件扩展名")
    private String fileExt;

    /**
     * 文件ID
     */
    @TableField("file_id")
    @Column(type = MySqlTypeConstant.BIGINT, comment = "文件ID")
    private Long fileId;

    /**
     * 使用次数
     */
    @TableField("usage_count")
    @Column(type = MySqlTypeConstant.INT, comment = "使用次数")
    private Integer usageCount;

}
