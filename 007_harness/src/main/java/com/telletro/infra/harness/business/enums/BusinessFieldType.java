/*
 * Lists the form field types a business function can declare, each with its widget, icon, slot
 * kind, validation hint and whether options apply. The slot kind links a type to BusinessSlot.
 * allowsQuery is true only when the type maps to a real slot column, so TEXTAREA, MULTI_SELECT and
 * SWITCH can never be searched. normalize and of turn user text into a code or a constant. items
 * flattens every constant into an Option for the front end.
 */
package com.telletro.infra.harness.business.enums;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 业务字段类型。
 * <p>
 * TEXT/SELECT/URL 走 slot_str_*；NUMBER 走 slot_num_*；DATE/DATETIME 走 slot_date_*；
 * SELECT/MULTI_SELECT 的值必须落在 options_json 内；
 * TEXTAREA/MULTI_SELECT/SWITCH 不可被搜索。
 */
@Getter
@AllArgsConstructor
public enum BusinessFieldType {

    TEXT(Code.TEXT, "文本", "input", "fa-solid fa-font",
            BusinessSlot.Kind.STR, Boolean.FALSE, "按 max_length 判长度；开可搜索时 max_length 不得超过 255", Boolean.FALSE),
    TEXTAREA(Code.TEXTAREA, "多行文本", "textarea", "fa-solid fa-align-left",
            BusinessSlot.Kind.NONE, Boolean.FALSE, "按 max_length 判长度；不可搜索（长文本进搜索列只会得到半截匹配）", Boolean.FALSE),
    NUMBER(Code.NUMBER, "数值", "number", "fa-solid fa-calculator",
            BusinessSlot.Kind.NUM, Boolean.FALSE, "必须能解析为数值；DECIMAL(20,4)，超出精度不做四舍五入", Boolean.FALSE),
    DATE(Code.DATE, "日期", "date", "fa-solid fa-calendar-days",
            BusinessSlot.Kind.DATE, Boolean.FALSE, "只认 yyyy-MM-dd 与毫秒时间戳", Boolean.FALSE),
    DATETIME(Code.DATETIME, "日期时间", "datetime", "fa-solid fa-clock",
            BusinessSlot.Kind.DATE, Boolean.FALSE, "只认 yyyy-MM-dd HH:mm:ss 与毫秒时间戳", Boolean.FALSE),
    SELECT(Code.SELECT, "单选", "select", "fa-solid fa-list",
            BusinessSlot.Kind.STR, Boolean.FALSE, "值必须是 options_json 里的一个 value", Boolean.TRUE),
    MULTI_SELECT(Code.MULTI_SELECT, "多选", "multi-select", "fa-solid fa-list-check",
            BusinessSlot.Kind.NONE, Boolean.FALSE, "值必须是数组，每项都在 options_json 里", Boolean.TRUE),
    SWITCH(Code.SWITCH, "开关", "switch", "fa-solid fa-toggle-on",
            BusinessSlot.Kind.NONE, Boolean.FALSE, "值必须是 true / false", Boolean.FALSE),
    URL(Code.URL, "链接", "url", "fa-solid fa-link",
            BusinessSlot.Kind.STR, Boolean.FALSE, "只允许 http / https 开头；按 max_length 与槽位 255 双重判长度", Boolean.FALSE);

    /** 全部类型 code 的提示文案。 */
    public static final String TOOL_HINT = "TEXT/TEXTAREA/NUMBER/DATE/DATETIME/SELECT/MULTI_SELECT/SWITCH/URL";

    /** 前端可挂的表单组件标识。 */
    public static final List<String> WIDGETS = List.of(
            "input", "textarea", "number", "date", "datetime", "select", "multi-select", "switch", "url");

    /** code 常量。 */
    public static final class Code {
        public static final String TEXT = "TEXT";
        public static final String TEXTAREA = "TEXTAREA";
        public static final String NUMBER = "NUMBER";
        public static final String DATE = "DATE";
        public static final String DATETIME = "DATETIME";
        public static final String SELECT = "SELECT";
        public static final String MULTI_SELECT = "MULTI_SELECT";
        public static final String SWITCH = "SWITCH";
        public static final String URL = "URL";
        private Code() {}
    }

    private final String code;
    private final String label;
    private final String widget;
    private final String icon;
    /**
     * Decides which slot family stores the value. NONE means the type has no slot column, and
     * BusinessSlot.Kind.NONE rejects any non-blank value.
     */
    private final BusinessSlot.Kind slotKind;
    /**
     * Every constant passes FALSE here, so items reports queryableDefault false for all nine
     * types.
     */
    private final boolean queryableDefault;
    private final String validateHint;
    /**
     * TRUE only for SELECT and MULTI_SELECT, the same pair that requiresOptions checks by
     * identity.
     */
    private final boolean optionsSupported;

    /**
     * 把传入的 fieldType 归一为枚举 code。
     * 未识别或为空时返回 null。
     */
    public static String normalize(String fieldType) {
        if (fieldType == null || fieldType.isBlank()) {
            return null;
        }
        // Trimming and uppercasing first lets " multi_select " match MULTI_SELECT; any other
        // spelling returns null.
        String trimmed = fieldType.trim().toUpperCase();
        for (BusinessFieldType each : values()) {
            if (each.code.equals(trimmed)) {
                return each.code;
            }
        }
        return null;
    }

    /**
     * 取枚举对象。
     */
    public static BusinessFieldType of(String fieldType) {
        // Normalizing first means of accepts the same loose spellings as normalize. The second
        // loop then maps the canonical code back to its constant.
        String code = normalize(fieldType);
        if (code == null) {
            return null;
        }
        for (BusinessFieldType each : values()) {
            if (each.code.equals(code)) {
                return each;
            }
        }
        return null;
    }

    /**
     * 是否允许开"可搜索"。
     */
    public boolean allowsQuery() {
        // For example URL maps to STR and returns true, while SWITCH maps to NONE and returns
        // false.
        return slotKind != BusinessSlot.Kind.NONE;
    }

    /**
     * 是否必须配 options（选择类）。
     */
    public boolean requiresOptions() {
        return this == SELECT || this == MULTI_SELECT;
    }

    /**
     * 把全部枚举项给前端下拉用。
     */
    public static List<Option> items() {
        // The slot kind is exported by enum name, e.g. "NUM" for NUMBER, and the code travels in
        // the record component named type.
        return List.of(values()).stream()
                .map(each -> new Option(
                        each.code, each.label, each.widget, each.icon,
                        each.slotKind.name(), each.queryableDefault, each.validateHint,
                        each.optionsSupported))
                .toList();
    }

    /** 给前端用的枚举视图。 */
    public record Option(String type, String label, String widget, String icon,
                         String slotKind, boolean queryableDefault, String validateHint,
                         boolean optionsSupported) {}
}
