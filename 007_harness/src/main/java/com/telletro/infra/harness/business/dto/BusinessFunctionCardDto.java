/*
 * Serializable Lombok bean holding one business function's card data; kind and status each travel
 * with a separate label field.
 */
package com.telletro.infra.harness.business.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 业务功能卡片
 */
@Data
public class BusinessFunctionCardDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String functionCode;
    private String functionName;
    private String groupId;
    private String groupName;
    private String kind;
    private String kindLabel;
    private String contentMode;
    private String status;
    private String statusLabel;
    private String icon;
    private String description;
    /**
     * These counts are boxed, so null can mean unset rather than zero.
     */
    private Integer fieldCount;
    private Long recordCount;
    private String lastAddTime;

}
