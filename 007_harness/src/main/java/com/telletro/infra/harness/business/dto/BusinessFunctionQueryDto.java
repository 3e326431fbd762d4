/*
 * Filters of the business-function card list; every one is optional.
 */
package com.telletro.infra.harness.business.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 业务功能卡片查询条件
 */
@Data
public class BusinessFunctionQueryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 分组 ID（连同子分组） */
    private String groupId;
    private String kind;
    private String status;
    /** 名称或编码关键字 */
    private String keyword;
}
