/*
 * Maps one row of the harness_speech_model_config table, which holds the chosen speech recognition
 * model and a global voice input switch. Column types and comments are declared by annotations for
 * table generation, and Lombok adds accessors and an equality check that includes the inherited
 * base fields.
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

/**
 * 语音识别模型配置实体。
 * 存储用户选择的语音识别模型配置。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("harness_speech_model_config")
@TableComment("语音识别模型配置")
public class SpeechModelConfigEntity extends InfraBaseEntity {

    /**
     * Key naming this configuration row, limited to 50 characters by the column type.
     */
    @TableField("config_key")
    @ColumnComment("配置键")
    @ColumnType(length = 50)
    private String configKey;

    /**
     * Held as text of at most 50 characters, not as a numeric id.
     */
    @TableField("selected_model_id")
    @ColumnComment("选中的语音识别模型Provider ID")
    @ColumnType(length = 50)
    private String selectedModelId;

    /**
     * Stored as TINYINT(1), where 1 means enabled and 0 disabled. As an Integer it can also be
     * null.
     */
    @TableField("enabled")
    @ColumnComment("语音输入总开关：1启用/0停用")
    @ColumnType(value = MySqlTypeConstant.TINYINT, length = 1)
    private Integer enabled;
}
