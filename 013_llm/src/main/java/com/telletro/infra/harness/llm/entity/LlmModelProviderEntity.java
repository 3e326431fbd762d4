/*
 * Maps one row of the llm_model_provider table to a Java object through MyBatis-Plus. The actable
 * annotations on each field set the column type, length and comment used when the table schema is
 * built. Lombok generates the accessors, and because callSuper is true, equals and hashCode also
 * compare the fields inherited from InfraBaseEntity. Each row pairs a provider's endpoint and key
 * with one model name and the alias exposed outward, plus limits and load-balancing settings.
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
 * LLM模型提供商实体 - 支持多家厂商和多模态模型配置
 */
@Data
@TableName("llm_model_provider")
@EqualsAndHashCode(callSuper=true)
@TableComment("LLM模型提供商配置")
public class LlmModelProviderEntity extends InfraBaseEntity {

    @TableField("provider_name")
    @ColumnType(length = 100)
    @ColumnComment("提供商名称")
    private String providerName;

    @TableField("provider_code")
    @ColumnType(length = 50)
    @ColumnComment("提供商唯一编码")
    private String providerCode;

    @TableField("base_url")
    @ColumnType(length = 500)
    @ColumnComment("API基础地址")
    private String baseUrl;

    @TableField("api_key")
    @ColumnType(length = 500)
    @ColumnComment("API密钥")
    private String apiKey;

    @TableField("model_name")
    @ColumnType(length = 100)
    @ColumnComment("映射的模型名称")
    private String modelName;

    @TableField("display_name")
    @ColumnType(length = 200)
    @ColumnComment("显示名称（对外展示用）")
    private String displayName;

    /**
     * Stored separately from modelName, so the outward alias can differ from the mapped model
     * name.
     */
    @TableField("model_alias")
    @ColumnType(length = 100)
    @ColumnComment("对外暴露的模型别名")
    private String modelAlias;

    @TableField("category")
    @ColumnType(length = 50)
    @ColumnComment("分类：chat/embedding/completion/asr")
    private String category;

    @TableField("category_id")
    @ColumnType(length = 32)
    @ColumnComment("关联分类ID")
    private String categoryId;

    @TableField("max_tokens")
    @ColumnType(length = 11)
    @ColumnComment("最大token数")
    private Integer maxTokens;

    /**
     * The numeric fields use wrapper types, so a null value means the column is unset rather than
     * zero.
     */
    @TableField("timeout")
    @ColumnType(length = 11)
    @ColumnComment("超时时间秒")
    private Integer timeout;

    @TableField("status")
    @ColumnType(length = 20)
    @ColumnComment("状态：active/inactive")
    private String status;

    @TableField("weight")
    @ColumnType(length = 11)
    @ColumnComment("负载均衡权重")
    private Integer weight;

    /**
     * This flag is an Integer in a length-1 column rather than a Boolean, so it is read as a
     * numeric value.
     */
    @TableField("support_multimodal")
    @ColumnType(length = 1)
    @ColumnComment("是否支持多模态")
    private Integer supportMultimodal;

    /**
     * This column is TEXT rather than VARCHAR, so no length limit is set here for the extra JSON.
     */
    @TableField("config_json")
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("额外配置JSON")
    private String configJson;

}
