/*
 * Input of business-group create and update; ids travel as text.
 */
package com.telletro.infra.harness.business.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 业务分组入参
 */
@Data
public class BusinessGroupDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 分组 ID（编辑时必填） */
    private String id;
    private String groupCode;
    private String groupName;
    private String description;
    /** 父分组 ID，空或 "0" 为顶级 */
    private String parentId;
    private String icon;
    private String color;
    private Integer sortOrder;
}
