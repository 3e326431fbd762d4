/*
 * Serializable output object carrying one spec or constraint item, with plain text fields and JSON
 * kept as raw strings; Lombok generates the accessors, equals, hashCode and toString.
 */
package com.telletro.infra.harness.spec.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 规范/约束条目出参DTO。
 */
@Data
public class SpecItemDto implements Serializable {

    /**
     * Java serialization rejects a stream whose ID differs from this value.
     */
    private static final long serialVersionUID = 1L;

    /** 条目ID。 */
    private String id;

    /** 所属子域编码。 */
    private String domainCode;

    /** 条目类型。 */
    private String itemType;

    /** 简短标题。 */
    private String title;

    /** 一句话命题陈述。 */
    private String statement;

    /** 完整结构化内容(JSON)。 */
    private String payloadJson;

    /** 适用范围。 */
    private String scope;

    /** 适用对象。 */
    private String appliesTo;

    /** 强度。 */
    private String strength;

    /**
     * Boxed Integer, so it can be null when unset.
     */
    private Integer priority;

    /**
     * Boxed Integer, so it can be null.
     */
    private Integer confidence;

    /** 证据(JSON)。 */
    private String evidenceJson;

}
