/*
 * Conditions of the business-record page query; every one is optional.
 */
package com.telletro.infra.harness.business.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 业务记录分页查询条件
 */
@Data
public class BusinessRecordQueryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer pageNum;
    private Integer pageSize;
    private String functionId;
    /** 分组 ID（连同子分组） */
    private String groupId;
    private String kind;
    /** 标题关键字 */
    private String keyword;
    /** yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss */
    private String startTime;
    private String endTime;
    /** human / agent / imported */
    private String sourceType;
    /** 只看我录入的 */
    private Boolean onlyMine;
    /** add_time / update_time / title 或字段编码 */
    private String orderField;
    private Boolean orderAsc;
    /** 字段条件（需指定功能） */
    private List<BusinessFieldFilterDto> filters;
}
