/*
 * Input of business-function create and update; ids travel as text.
 */
package com.telletro.infra.harness.business.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 业务功能入参
 */
@Data
public class BusinessFunctionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 功能 ID（编辑时必填） */
    private String id;
    private String functionCode;
    private String functionName;
    /** 所属分组 ID */
    private String groupId;
    /** STRUCTURED / CONTENT */
    private String kind;
    /** ATTACHMENT / INLINE / BOTH（仅非结构化） */
    private String contentMode;
    private String description;
    private String agentDesc;
    private String icon;
    /** 记录数上限（0 或空 = 不限） */
    private Integer recordLimit;
    private Integer sortOrder;
}
