/*
 * Describes one business-object field as a tool argument. Jackson fills it from JSON and accepts
 * each snake_case alias beside the camelCase name. Lombok's @Data supplies the accessors, equals
 * and hashCode. The ToolParam texts are what callers see, and nothing in this class enforces the
 * rules they state.
 */
package com.telletro.infra.harness.business.tools.meta;

import com.telletro.infra.harness.toolkit.ToolParam;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 业务对象字段
 */
@Data
public class BusinessFieldParam {

    @ToolParam(value = "字段编码：小写字母开头、由小写字母/数字/下划线组成（如 customer_name）。它是这条记录存数据时用的键，改名不会搬存量数据 —— 老数据仍按旧键存着，界面上那栏会显示成一个对不上号的裸键名，所以定了就别轻易改", required = false)
    @JsonAlias("field_code")
    private String fieldCode;

    @ToolParam(value = "字段显示名：表单里那一栏的名字、列表表头、详情抽屉的标签都用它（50 字以内）", required = false)
    @JsonAlias("field_name")
    private String fieldName;

    @ToolParam(value = "字段类型（决定控件、校验规则与能占哪一类搜索槽位）。"
            + "TEXT 单行文本 / TEXTAREA 多行长文本 / NUMBER 数值 / DATE 日期 / DATETIME 日期时间 / SELECT 单选 / MULTI_SELECT 多选 / SWITCH 开关 / URL 链接。"
            + "其中 TEXTAREA、MULTI_SELECT 与 SWITCH 开不了搜索（它们没有对应的索引列）",
            required = false, enumValues = {"TEXT", "TEXTAREA", "NUMBER", "DATE", "DATETIME", "SELECT", "MULTI_SELECT", "SWITCH", "URL"})
    @JsonAlias("field_type")
    private String fieldType;

    /**
     * This and the other flags are Boolean wrappers, so an omitted value stays null and can be
     * told apart from an explicit false; single-word keys need no alias.
     */
    @ToolParam(value = "是否必填（默认 false）。只影响之后的录入校验，不回溯已有记录", required = false)
    private Boolean required;

    @ToolParam(value = "是否在列表显示（默认 false）。列表就七八栏，全打开等于没有列表", required = false)
    @JsonAlias("list_visible")
    private Boolean listVisible;

    @ToolParam(value = "是否可搜索（默认 false）。打开后它会占一个同类型的搜索槽位，而每类槽位的个数有限（已用几个、总共几个看 business_function_fields 末尾那条占用条），占不到时本工具会当场报错；business_record_search 的字段条件只认这些字段", required = false)
    private Boolean queryable;

    /**
     * For a Boolean wrapper, Lombok generates getIsTitle and setIsTitle, so the JSON name stays
     * isTitle and is_title is accepted as well.
     */
    @ToolParam(value = "是否名称字段（默认 false）：记录标题取它的值，列表那一列与关键字搜索都读它。一个功能恰好一个 —— 一次建多个字段时请把其中一条给 true，否则这个功能发不出去", required = false)
    @JsonAlias("is_title")
    private Boolean isTitle;

    /**
     * The list starts empty, so when the key is absent the getter returns an empty list, not null;
     * a value that is present goes through BusinessStringListDeserializer.
     */
    @ToolParam(value = "选项的取值清单（只有 SELECT / MULTI_SELECT 需要）：存进数据里的就是这些值。新建选项型字段时它必填；修改时不给就保持原有选项 —— 选项是整套给的，不存在「只改其中一项」那一种形状。用简短稳定的码值（如 draft / published），别用给人看的句子 —— 改文案不该等于改历史数据",
            required = false)
    @JsonAlias("option_values")
    @JsonDeserialize(using = BusinessStringListDeserializer.class)
    private List<String> optionValues = new ArrayList<>();

    /**
     * Labels are matched to optionValues by position, so both lists must keep the same order.
     */
    @ToolParam(value = "选项的显示名清单（可空）：与 optionValues 同序，缺的那几项按取值显示。给了它就必须与 optionValues 一样长，短长都算这条条件写歪", required = false)
    @JsonAlias("option_labels")
    @JsonDeserialize(using = BusinessStringListDeserializer.class)
    private List<String> optionLabels = new ArrayList<>();

    @ToolParam(value = "取值格式的正则（可空，如 ^\\d{11}$）。填了它，不符合的录入会被拒", required = false)
    private String pattern;

    @ToolParam(value = "取值长度上限（可空 = 按类型默认）。开了搜索的文本型字段不得超过 255", required = false)
    @JsonAlias("max_length")
    private Integer maxLength;

    @ToolParam(value = "默认值（可空）：只是录入表单的初值，服务端不会替谁填上。选项型字段的默认值必须是 optionValues 里的一个", required = false)
    @JsonAlias("default_value")
    private String defaultValue;

    @ToolParam(value = "表单项顺序（数字小的在前；留空排到最后 —— 新字段插到表单中间会让已经记住布局的人每次都在错的位置填）", required = false)
    @JsonAlias("sort_order")
    private Integer sortOrder;

}
