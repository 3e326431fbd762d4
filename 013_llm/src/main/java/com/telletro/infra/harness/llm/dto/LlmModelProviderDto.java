/*
 * Holds one model provider record as a serializable data object: connection settings such as base
 * URL, API key and timeout, plus model descriptors such as name, category, token limit, weight and
 * multimodal flag. Lombok @Data generates the getters, setters, equals, hashCode and toString.
 */
package com.telletro.infra.harness.llm.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 模型提供商 DTO 类，用于封装与模型提供商相关的数据。
 */
@Data
public class LlmModelProviderDto implements Serializable {

    /**
     * Keeps the serialized form stable; changing it makes earlier serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** 主键ID。 */
    private String id;

    /** 模型提供商名称。 */
    private String providerName;

    /** 模型提供商编码。 */
    private String providerCode;

    /** 模型提供商的基础URL。 */
    private String baseUrl;

    /** 调用模型提供商API的密钥。 */
    private String apiKey;

    /** 模型标识。 */
    private String modelName;

    /** 模型显示名称。 */
    private String displayName;

    /** 内部简洁标识。 */
    private String modelAlias;

    /** 模型所属分类。 */
    private String category;

    /** 模型分类ID。 */
    private String categoryId;

    /** 最大支持的token数量。 */
    private Integer maxTokens;

    /** 调用超时时间。 */
    private Integer timeout;

    /** 状态。 */
    private String status;

    /** 权重。 */
    private Integer weight;

    /** 是否支持多模态。 */
    private Integer supportMultimodal;

    /** 扩展配置JSON。 */
    private String configJson;
}
