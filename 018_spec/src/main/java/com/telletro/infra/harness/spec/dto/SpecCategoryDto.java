/*
 * Input of the spec category create and update calls: the id (update only), the category code that
 * items use as their domain code, the name and map line, the parent id ("0" or blank for the top
 * level) and the sort order.
 */
package com.telletro.infra.harness.spec.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 规范分类入参DTO。
 */
@Data
public class SpecCategoryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 分类ID（更新时必填）。 */
    private String id;

    /** 分类编码。 */
    private String categoryCode;

    /** 分类名称。 */
    private String categoryName;

    /** 地图说明。 */
    private String mapDesc;

    /** 父级分类ID。 */
    private String parentId;

    /** 排序号。 */
    private Integer sortOrder;
}
