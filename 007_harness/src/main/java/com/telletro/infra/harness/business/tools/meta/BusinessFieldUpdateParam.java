/*
 * One entry in a batch field update, extending the field parameters with the two IDs that pick out
 * the function and the field. Lombok's callSuper makes equality include the inherited field
 * values.
 */
package com.telletro.infra.harness.business.tools.meta;

import com.telletro.infra.harness.toolkit.ToolParam;
import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 批量修改字段中的一条。
 *
 * <p>两个 ID 缺一不可：{@code functionId} 定位到哪个功能、{@code fieldId} 定位到哪一栏。</p>
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class BusinessFieldUpdateParam extends BusinessFieldParam {

    /**
     * The alias lets JSON written as function_id bind here as well as functionId.
     */
    @JsonAlias("function_id")
    @ToolParam(value = "这条字段所属的功能 ID（来自 business_function_list）。每一条都要单独给：修改一批可以横跨几个功能，而现行定义必须按功能走那条带归属校验的读路径才读得回来",
            required = true)
    private String functionId;

    /**
     * Also accepts field_id, and it is required separately from any field code inherited from the
     * parent.
     */
    @JsonAlias("field_id")
    @ToolParam(value = "要修改的那一条字段 ID（来自 business_function_fields 的「字段 ID」列）。不能用字段编码代替：编码本身是可以改的，不是稳定的把手",
            required = true)
    private String fieldId;

}
