/*
 * Carries the arguments for updating one group: every field of a single BusinessGroupParam, plus a
 * purpose and the ID of the group to change.
 */
package com.telletro.infra.harness.business.tools.meta;

import com.telletro.infra.harness.toolkit.ToolParam;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * {@code business_group_update} 的入参：{@link BusinessGroupParam} 的单条全字段 + 分组 ID。
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BusinessGroupSaveRequest extends BusinessGroupParam {

    @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。"
            + "不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true)
    private String purpose;

    /**
     * Marked optional at the parameter level, though the text says it is rejected when creating.
     * For business_group_update it names the group to change.
     */
    @ToolParam(value = "分组 ID（来自 business_group_tree）。只有 business_group_update 用得到它；新建时给了它会直接被拒", required = false)
    private String groupId;
}
