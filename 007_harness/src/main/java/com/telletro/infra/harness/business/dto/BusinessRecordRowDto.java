/*
 * One business record as the list and detail views show it: ids as text, names and labels filled
 * in, field values keyed by field code.
 */
package com.telletro.infra.harness.business.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * 业务记录行
 */
@Data
public class BusinessRecordRowDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String recordNo;
    private String functionId;
    private String functionName;
    private String kind;
    private String kindLabel;
    private String groupId;
    private String groupName;
    private String title;
    private String sourceType;
    private String sourceLabel;
    private String ownerUserId;
    private String storageId;
    private String fileName;
    private Long fileSize;
    private String mimeType;
    /** 正文（仅详情） */
    private String content;
    /** 是否有正文（列表不报） */
    private Boolean hasContent;
    private Date addTime;
    private Date updateTime;
    /** 字段值：字段编码 → 值 */
    private Map<String, Object> values = new LinkedHashMap<>();
}
