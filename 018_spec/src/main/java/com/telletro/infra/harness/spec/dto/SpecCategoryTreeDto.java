/*
 * One node of the spec category tree returned by ISpecCategoryService.listTree: the category's
 * fields with the id as a string, the number of occupying items that use its code as their domain,
 * and its child nodes.
 */
package com.telletro.infra.harness.spec.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 规范分类树节点。
 */
@Data
public class SpecCategoryTreeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String categoryCode;

    private String categoryName;

    private String mapDesc;

    private String parentId;

    private Integer sortOrder;

    /** 占名额的规范条数（候选、草稿、已发布）。 */
    private Long occupyingItemCount;

    private List<SpecCategoryTreeDto> children = new ArrayList<>();
}
