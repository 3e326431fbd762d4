/*
 * One node of the two-level business-group tree, with the number of functions directly under it.
 */
package com.telletro.infra.harness.business.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 业务分组树节点
 */
@Data
public class BusinessGroupTreeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String groupCode;
    private String groupName;
    private String description;
    private String parentId;
    private String icon;
    private String color;
    private Integer sortOrder;
    private Integer enabled;
    private Integer functionCount;
    private List<BusinessGroupTreeDto> children = new ArrayList<>();
}
