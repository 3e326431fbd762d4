/*
 * Binds a tool call's JSON arguments into one business group. The @ToolParam texts are what the
 * model reads, @JsonAlias lets snake_case keys fill the same camelCase properties. Every property
 * starts null, so an update can tell "not given" from a value.
 */
package com.telletro.infra.harness.business.tools.meta;

import com.telletro.infra.harness.toolkit.ToolParam;
import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;

/**
 * 业务分组的工具传参。
 */
@Data
public class BusinessGroupParam {

    @ToolParam(value = "分组名称（50 字以内，如「客户管理」）。新建时必填；修改时不填表示保持原名", required = false)
    @JsonAlias("group_name")
    private String groupName;

    @ToolParam(value = "分组编码：小写字母开头、由小写字母/数字/下划线组成（留空则由服务端按名称生成）", required = false)
    @JsonAlias("group_code")
    private String groupCode;

    @ToolParam(value = "父分组 ID（来自 business_group_tree）。给 0 或不给就是顶级；业务分组只做两级，父分组必须是顶级分组", required = false)
    @JsonAlias("parent_id")
    private String parentId;

    @ToolParam(value = "分组说明：这个分组装什么（500 字以内）", required = false)
    private String description;

    @ToolParam(value = "图标类名，形如 fa-solid fa-folder（可空）", required = false)
    private String icon;

    @ToolParam(value = "主题色，形如 #3b82f6（可空）", required = false)
    private String color;

    @ToolParam(value = "展示序（数字小的在前；可空）", required = false)
    @JsonAlias("sort_order")
    private Integer sortOrder;
}
