/*
 * Defines one field of a business function. fieldCode is the key under which the field's value
 * sits in the business data JSON. The 1/0 flags are boxed Integers, so null is possible and
 * distinct from 0. Lombok @Data supplies accessors and value equality.
 */
package com.telletro.infra.harness.business.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 业务字段入参。
 *
 * <p><b>各属性含义：</b></p>
 * <ul>
 *   <li>{@code id} — 字段 ID</li>
 *   <li>{@code functionId} — 父功能 ID</li>
 *   <li>{@code fieldCode} — 字段编码（英文，如 city、prompt），对应业务数据 JSON 的 key</li>
 *   <li>{@code fieldName} — 展示名称（如 城市、需求描述）</li>
 *   <li>{@code fieldType} — 字段类型：</li>
 *   <ul>
 *     <li>{@code input}：文本输入</li>
 *     <li>{@code email}：邮箱输入</li>
 *     <li>{@code textarea}：多行文本</li>
 *     <li>{@code select}：单选下拉</li>
 *     <li>{@code checkbox}：多选</li>
 *     <li>{@code radio}：单选</li>
 *     <li>{@code date}：日期</li>
 *     <li>{@code number}：数字</li>
 *     <li>{@code mdeditor}：富文本编辑器（如 markdown）</li>
 *     <li>{@code switch}：开关</li>
 *     <li>{@code file}：文件上传</li>
 *     <li>{@code image}：图片上传</li>
 *   </ul>
 *   <li>{@code required} — 是否必填：1 是 / 0 否</li>
 *   <li>{@code listVisible} — 是否在列表展示：1 是 / 0 否</li>
 *   <li>{@code queryable} — 是否可作列表筛选：1 是 / 0 否</li>
 *   <li>{@code optionsJson} — 选项 JSON（select/checkbox/radio），示例 [{"label":"北京","value":"Beijing"}]</li>
 *   <li>{@code pattern} — 正则校验表达式，可选</li>
 *   <li>{@code maxLength} — 最大长度，可选</li>
 *   <li>{@code defaultValue} — 默认值，可选</li>
 *   <li>{@code isTitle} — 是否标题字段：1 是 / 0 否</li>
 *   <li>{@code sortOrder} — 列表排序号</li>
 * </ul>
 */
@Data
public class BusinessFieldDto implements Serializable {

    /**
     * Keep this fixed while the fields stay serialization-compatible; changing it makes older
     * serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The field's own ID, separate from functionId, which points to the parent function.
     */
    private String id;

    /** 关联的业务功能 id */
    private String functionId;

    /** 字段编码（英文，表示字段） */
    private String fieldCode;

    /** 字段名称（中文，表示列名） */
    private String fieldName;

    /** 字段类型 */
    private String fieldType;

    /** 是否必填：1 是 / 0 否 */
    private Integer required;

    /** 是否在列表展示：1 是 / 0 否 */
    private Integer listVisible;

    /** 是否可作为筛选条件 */
    private Integer queryable;

    /** 选择项 JSON（select/checkbox 类型使用） */
    private String optionsJson;

    /** 校验规则表达式 */
    private String pattern;

    /** 最大长度（可选） */
    private Integer maxLength;

    /** 默认值（可选） */
    private String defaultValue;

    /** 是否标题 */
    private Integer isTitle;

    /** 排序权重（可选） */
    private Integer sortOrder;
}
