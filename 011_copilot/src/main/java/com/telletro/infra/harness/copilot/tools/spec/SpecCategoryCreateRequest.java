/*
 * Holds the arguments of the category-create tool; the provider copies every field except purpose
 * into a SpecCategoryDto unchanged, so the format and length limits described here are checked by
 * the service.
 */
package com.telletro.infra.harness.copilot.tools.spec;

import com.telletro.infra.harness.toolkit.ToolParam;

import lombok.Data;

/**
 * spec_category_create 的入参 POJO。
 */
@Data
public class SpecCategoryCreateRequest {

    @ToolParam("分类编码：小写字母开头、由小写字母/数字/下划线组成的 2-64 字符（如 finance）。它就是条目的业务域取值，建后一旦被条目引用便不可改")
    private String categoryCode;

    @ToolParam("分类名称（≤50 字，地图上那个分类头的文字）")
    private String categoryName;

    @ToolParam(value = "地图说明（可选，≤200 字）：给模型看的一句话职责，不是给人看的长描述", required = false)
    private String mapDesc;

    @ToolParam(value = "父级分类 ID（可选，不给或 0 表示顶级；仅影响管理页层级，不参与地图分组）", required = false)
    private String parentId;

    @ToolParam(value = "排序号（可选，管理页展示序，数字小者在前；不给为 0）", required = false)
    private Integer sortOrder;

    /**
     * The create tool never reads purpose.
     */
    @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true)
    private String purpose;
}
