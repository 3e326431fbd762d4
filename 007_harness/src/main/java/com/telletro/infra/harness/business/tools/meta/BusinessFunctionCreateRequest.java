/*
 * Request for creating a single function: it inherits every function parameter and adds a required
 * purpose, and equality includes the inherited fields.
 */
package com.telletro.infra.harness.business.tools.meta;

import com.telletro.infra.harness.toolkit.ToolParam;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 新建单个功能：在功能参数之外再带一个目的。
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class BusinessFunctionCreateRequest extends BusinessFunctionParam {

    @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。",
            required = true)
    private String purpose;

}
