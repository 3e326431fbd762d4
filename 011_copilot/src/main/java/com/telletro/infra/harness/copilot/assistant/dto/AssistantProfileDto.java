/*
 * Holds an assistant's profile as flat fields, with config.json kept as unparsed raw text; Lombok
 * @Data generates the accessors.
 */
package com.telletro.infra.harness.copilot.assistant.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 助理档案。
 */
@Data
public class AssistantProfileDto implements Serializable {

    /**
     * Explicit serialization version id, kept stable for serialized copies.
     */
    private static final long serialVersionUID = 1L;

    /** 助理 ID */
    private String id;

    /** 助理名称 */
    private String assistantName;

    /** 头像 key */
    private String avatarKey;

    /** 头像对外 URL */
    private String avatarUrl;

    /** 人格提示词 */
    private String personaPrompt;

    /** config.json 原始文本 */
    private String configJson;

    /** 静默时间 */
    private String quietHours;
}
