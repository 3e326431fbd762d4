/*
 * Carries the arguments for correcting a spec category. `categoryId` picks the target, and every
 * other field except `purpose` is optional, so a null means the stored value stays as it is.
 */
package com.telletro.infra.harness.copilot.tools.spec;

import com.telletro.infra.harness.toolkit.ToolParam;

import lombok.Data;

/**
 * 更正规范分类的工具入参：按 categoryId 定位分类，未传（null）的可选字段保持原值。
 */
@Data
public class SpecCategoryUpdateRequest {

    @ToolParam(value = "要更正的分类 ID（来自 spec_category_list）")
    private String categoryId;

    @ToolParam(value = "分类名称（可选，不给保持原名；≤50 字）", required = false)
    private String categoryName;

    @ToolParam(value = "分类编码（可选，不给保持原码；一旦有条目引用就改不动，会被拒）", required = false)
    private String categoryCode;

    @ToolParam(value = "地图说明（可选，不给保持原说明，显式给空串则会清空；≤200 字）", required = false)
    private String mapDesc;

    @ToolParam(value = "父级分类 ID（可选，不给保持原层级；0 表示顶级）", required = false)
    private String parentId;

    /**
     * This is a boxed Integer so that null ("not given, keep the old order") stays distinct from
     * an explicit sort order of 0.
     */
    @ToolParam(value = "排序号（可选，不给保持原值）", required = false)
    private Integer sortOrder;

    @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true)
    private String purpose;
}
