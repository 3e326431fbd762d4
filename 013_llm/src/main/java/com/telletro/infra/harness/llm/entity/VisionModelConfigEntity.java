/*
 * Maps one row of the harness_vision_model_config table, which holds the chosen vision model. It
 * mirrors the speech configuration but has no enable switch, and Lombok generates its accessors
 * and equality.
 */
package com.telletro.infra.harness.llm.entity;

import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 视觉识别模型配置实体。
 * 存储用户选择的视觉识别模型配置。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("harness_vision_model_config")
@TableComment("视觉识别模型配置")
public class VisionModelConfigEntity extends InfraBaseEntity {

    /**
     * Key naming this configuration row, capped at 50 characters.
     */
    @TableField("config_key")
    @ColumnComment("配置键")
    @ColumnType(length = 50)
    private String configKey;

    /**
     * Provider id of the selected vision model, held as text of at most 50 characters.
     */
    @TableField("selected_model_id")
    @ColumnComment("选中的视觉模型Provider ID")
    @ColumnType(length = 50)
    private String selectedModelId;
}
