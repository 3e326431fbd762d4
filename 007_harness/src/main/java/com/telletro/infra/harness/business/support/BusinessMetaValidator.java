/*
 * Validates business-function and field metadata, and the values written against it, throwing
 * IllegalArgumentException with a message meant for the end user on the first violation. A field
 * definition passes through requireFieldShape, which checks it and also rewrites the entity in
 * place (type code, stray options, slot, length cap, default). requireFieldSet then checks the
 * field list as a whole, and publishableFieldsProblem / requirePublishableFields gate publishing
 * on the title-field count and slot consistency. Submitted data maps go through requireValues,
 * which rejects undeclared keys, enforces required fields in strict mode and hands each non-blank
 * value to the per-type checks. The class holds no state: only constants and static methods.
 */
package com.telletro.infra.harness.business.support;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.enums.BusinessContentMode;
import com.telletro.infra.harness.business.enums.BusinessFieldType;
import com.telletro.infra.harness.business.enums.BusinessFunctionKind;
import com.telletro.infra.harness.business.enums.BusinessSlot;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 业务元数据（功能 / 字段）与字段取值的校验。
 * 不合法的输入一律抛 {@link IllegalArgumentException}，消息直接面向使用者。
 */
public final class BusinessMetaValidator {

    /** 编码：既当 data_json 的键又当工具入参，只收最窄的字符集 */
    public static final String CODE_PATTERN = "^[a-z][a-z0-9_]{0,63}$";

    /** 名称：同时是列表表头与表单 label */
    public static final int NAME_MAX = 50;
    public static final int DESC_MAX = 500;
    /** 能力说明的长度上限 */
    public static final int AGENT_DESC_MAX = 200;

    /** 调用方未给出上限时，一个功能最多这么多个字段 */
    private static final int MAX_FIELDS_PER_FUNCTION = 30;

    /** 要进 HTML 内联 style，只收十六进制色值，不收 CSS 片段 */
    private static final Pattern COLOR_PATTERN = Pattern.compile("^#(?:[0-9a-fA-F]{3}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})$");

    /**
     * Font Awesome 类名：以 fa- 开头的类名，一到四段，只含小写字母与中划线。
     */
    private static final Pattern ICON_PATTERN = Pattern.compile("^fa-[a-z-]+( fa-[a-z-]+){0,3}$");
    /**
     * Checked alongside ICON_PATTERN because the pattern puts no limit on segment length, so four
     * long segments can match the regex and still exceed 64 characters.
     */
    private static final int ICON_MAX = 64;

    /**
     * 单选 / 多选的选项上限：到这个量就不是下拉了。
     */
    public static final int OPTION_MAX = 50;

    /** 默认值的长度上限 */
    public static final int DEFAULT_VALUE_MAX = 500;

    /**
     * 单个字段长度上限的绝对红线：data_json 是 MEDIUMTEXT 装得下，
     * 但单字段到这个量就是把数据当文件用了。
     */
    public static final int MAX_VALUE_LENGTH = 65535;

    /**
     * Only static members, so no instances are made.
     */
    private BusinessMetaValidator() {
    }

    /** 编码校验：为空、不符合 {@link #CODE_PATTERN} → 直接拒（{@code fieldName} 是对人说的字段标签） */
    public static String requireCode(String raw, String fieldName) {
        // Trimming first means whitespace-only input counts as empty and surrounding spaces never
        // reach the pattern; the trimmed value is what gets returned.
        String v = StrUtil.trimToNull(raw);
        if (v == null) {
            throw new IllegalArgumentException(fieldName + "不能为空");
        }
        // The pattern is one lowercase letter plus up to 63 more, so 1 to 64 characters in total;
        // "order_no" passes, while "Order-No" or "1st" is rejected.
        if (!v.matches(CODE_PATTERN)) {
            throw new IllegalArgumentException(fieldName + "只能是小写字母开头、由小写字母/数字/下划线组成的 1 到 64 个字符"
                    + "（当前值: " + v + "）。它会作为数据键与工具入参名，大小写或中划线混用会把同一个字段拆成两个");
        }
        return v;
    }

    /** 名称校验 */
    public static String requireName(String raw, String fieldName) {
        String v = StrUtil.trimToNull(raw);
        if (v == null) {
            throw new IllegalArgumentException(fieldName + "不能为空");
        }
        // The length is counted in UTF-16 units, so exactly 50 Chinese characters pass and the
        // 51st fails.
        if (v.length() > NAME_MAX) {
            throw new IllegalArgumentException(fieldName + "不能超过 " + NAME_MAX + " 字"
                    + "（当前 " + v.length() + " 字）：它同时是列表表头与表单 label，再长就要折行");
        }
        return v;
    }

    /** 长度校验：超过上限直接拒，不默默截断 */
    public static String trimToLength(String raw, int max, String fieldName) {
        // Blank input returns null, not an empty string. With max 5, "  abcdef " trims to 6
        // characters and throws.
        String v = StrUtil.trimToNull(raw);
        if (v != null && v.length() > max) {
            throw new IllegalArgumentException(fieldName + "不能超过 " + max + " 字（当前 " + v.length() + " 字）");
        }
        return v;
    }

    /**
     * 功能类型：非法值不折叠为某一种，拼错在这里就拦下。
     */
    public static String requireKind(String kind) {
        // A null from normalize means the value was not recognized; the normalized form is
        // returned so callers store that instead of the raw input.
        String normalized = BusinessFunctionKind.normalize(kind);
        if (normalized == null) {
            throw new IllegalArgumentException("业务功能类型只能是 "
                    + BusinessFunctionKind.STRUCTURED.name() + "（结构化：表单采集）或 "
                    + BusinessFunctionKind.CONTENT.name() + "（非结构化：文件与正文），当前值: " + kind);
        }
        return normalized;
    }

    /**
     * 内容载体：只有非结构化功能有，结构化直接置空。
     * 非结构化一定要选，不给默认值。
     */
    public static String requireContentMode(String contentMode, String kind) {
        // For a non-content kind, any content mode passed in is dropped, so a value left over from
        // an earlier kind never survives.
        if (!BusinessFunctionKind.isContent(kind)) {
            return null;
        }
        String normalized = BusinessContentMode.normalize(contentMode);
        if (normalized == null) {
            throw new IllegalArgumentException("非结构化功能必须指定载体："
                    + BusinessContentMode.ATTACHMENT.name() + "（附件）/"
                    + BusinessContentMode.INLINE.name() + "（正文）/"
                    + BusinessContentMode.BOTH.name() + "（两者），当前值: " + contentMode);
        }
        return normalized;
    }

    /**
     * 能力说明：为空返回 null，不回落成别的值；非空时校验长度。
     */
    public static String requireAgentDesc(String agentDesc, String functionName) {
        String v = StrUtil.trimToNull(agentDesc);
        if (v == null) {
            return null;
        }
        // The label embeds the function name so the length error says which function's description
        // is too long.
        return trimToLength(v, AGENT_DESC_MAX, "功能「" + functionName + "」的能力说明");
    }

    /** 字段类型必须是已登记的类型 */
    public static BusinessFieldType requireFieldType(String fieldType) {
        // A null from of means the code is not registered; the resolved enum's code is what
        // requireFieldShape writes back.
        BusinessFieldType type = BusinessFieldType.of(fieldType);
        if (type == null) {
            throw new IllegalArgumentException("字段类型无法识别（当前值: " + fieldType + "）。"
                    + "可用类型清单由服务端下发，请取 /api/infra/harness/businessField/types 的返回值");
        }
        return type;
    }

    /**
     * 字段形状：类型、选项与各项开关的自洽，并规范化类型编码、选项、槽位、长度上限与默认值。
     */
    public static void requireFieldShape(BusinessFieldEntity field) {
        String label = StrUtil.trimToNull(field.getFieldName());
        // The name serves as the label in later messages, with the code as fallback. If the name
        // is blank and the code is invalid, the code error surfaces first, because requireName
        // below would reject the blank name anyway.
        String who = label == null ? requireCode(field.getFieldCode(), "字段编码") : label;
        field.setFieldCode(requireCode(field.getFieldCode(), "字段编码"));
        requireName(field.getFieldName(), "字段名称");
        BusinessFieldType type = requireFieldType(field.getFieldType());
        // Writes the resolved type's code back onto the entity, so the stored type code is always
        // the registered one.
        field.setFieldType(type.getCode());

        // Only compilation is checked here; values are matched later in requireOneValue with
        // Pattern.matches, which needs the whole value to match.
        if (StrUtil.isNotBlank(field.getPattern())) {
            try {
                // 只验证校验正则能否编译
                java.util.regex.Pattern.compile(field.getPattern());
            } catch (java.util.regex.PatternSyntaxException e) {
                throw new IllegalArgumentException("字段「" + who + "」的校验正则无法编译: "
                        + e.getDescription() + "（当前值: " + field.getPattern() + "）");
            }
        }

        // Options are validated here, before the default-value check at the end.
        // requireDefaultInOptions re-parses optionsJson without a catch and relies on this step
        // having succeeded.
        if (type.requiresOptions()) {
            requireOptions(field, who, type);
        } else if (StrUtil.isNotBlank(field.getOptionsJson())) {
            // 非选项类型带出的选项是脏数据：静默清掉，不拒
            field.setOptionsJson(null);
        }

        // Null means the type's default length; 0 or any negative number is rejected.
        if (field.getMaxLength() != null && field.getMaxLength() <= 0) {
            throw new IllegalArgumentException("字段「" + who + "」的长度上限必须是正整数，当前值: "
                    + field.getMaxLength() + "。留空表示按类型默认长度");
        }

        // 类型不支持搜索却开了可搜索：直接拒，不静默关掉
        boolean queryable = isOn(field.getQueryable());
        // The queryable flag only counts when it is exactly 1 (see isOn).
        if (queryable && !type.allowsQuery()) {
            throw new IllegalArgumentException("字段「" + who + "」是" + type.getLabel() + "类型，不支持作为搜索条件（" + type.getValidateHint() + "）");
        }
        // String slots have a fixed column width; an explicit cap of slotMax + 1 is rejected,
        // while slotMax itself passes.
        if (queryable && type.getSlotKind() == BusinessSlot.Kind.STR) {
            int slotMax = BusinessSlot.Kind.STR.getMaxValueLength();
            if (field.getMaxLength() != null && field.getMaxLength() > slotMax) {
                throw new IllegalArgumentException("字段「" + who + "」要作为搜索条件，长度上限就不能超过 " +
                        slotMax + "（当前 " + field.getMaxLength()
                        + "）：搜索列只有这么宽。需要长文本请取消「可搜索」，或改用名称字段的关键字搜索");
            }
        }
        // Non-queryable fields give up any slot. A queryable field keeps whatever slot it already
        // has, and slotIntegrityProblem checks it at publish time.
        if (!queryable) {
            field.setSlot(null); // 不可查询就不占槽位
        }

        // 可查询的字符串字段未设长度上限时，钳到字符串槽位的上限
        if (queryable && type.getSlotKind() == BusinessSlot.Kind.STR && field.getMaxLength() == null) {
            field.setMaxLength(BusinessSlot.Kind.STR.getMaxValueLength());
        }
        // 长度上限的绝对红线
        if (field.getMaxLength() != null && field.getMaxLength() > MAX_VALUE_LENGTH) {
            throw new IllegalArgumentException("字段「" + who + "」的长度上限不能超过 " +
                    MAX_VALUE_LENGTH + "（当前 " + field.getMaxLength() + "）：data_json 是 MEDIUMTEXT 装得下，但单个字段值到这个量已经不是「一个字段」而是一个文档了");
        }

        // The default is trimmed and limited to 500 characters; a blank default is stored as null.
        field.setDefaultValue(trimToLength(field.getDefaultValue(), DEFAULT_VALUE_MAX, "字段「" + who + "」的默认值"));
        // 默认值必须落在选项清单内：否则表单第一次打开就带着一个提交时会被拒收的值
        requireDefaultInOptions(field, type, who);
    }

    /**
     * 一个功能的字段集合：上限与编码去重。重复编码会让 data_json 里同名的键
     * 后写的那个覆盖前一个，且不报错。
     */
    public static void requireFieldSet(List<BusinessFieldEntity> activeFields, int maxFields) {
        // An empty or null list passes here; the publish gate is what rejects having no fields.
        if (activeFields == null || activeFields.isEmpty()) {
            return;
        }
        // 未给出正数上限时用默认上限
        int cap = maxFields > 0 ? maxFields : MAX_FIELDS_PER_FUNCTION;
        if (activeFields.size() > cap) {
            throw new IllegalArgumentException("一个业务功能最多 " + cap + " 个字段（当前 "
                    + activeFields.size() + " 个）。30 个字段已经不是表单了，请把可拆分的部分单独做成一个功能");
        }
        Set<String> codes = new HashSet<>();
        for (BusinessFieldEntity field : activeFields) {
            // Codes are compared exactly as stored on the entities; HashSet accepts one null, so a
            // second null code also counts as a duplicate.
            if (!codes.add(field.getFieldCode())) {
                throw new IllegalArgumentException("字段编码重复: " + field.getFieldCode()
                        + "。它是数据里的键，两个字段同名会让后写的那个覆盖前一个，且不报错");
            }
        }
    }

    /**
     * 发布门槛：至少一个字段、恰好一个名称字段、可搜索字段的槽位自洽。
     */
    public static void requirePublishableFields(List<BusinessFieldEntity> activeFields) {
        // Throwing wrapper around publishableFieldsProblem, so both entry points apply the same
        // rules in the same order.
        String problem = publishableFieldsProblem(activeFields);
        if (problem != null) {
            throw new IllegalArgumentException(problem);
        }
    }

    /** 同 {@link #requirePublishableFields}，返回第一个问题而不抛出；没有问题返回 null */
    public static String publishableFieldsProblem(List<BusinessFieldEntity> activeFields) {
        if (activeFields == null || activeFields.isEmpty()) {
            return "没有任何采集字段，不能发布：至少要给一个字段，否则数据页上打开的是一张没有输入项的表单";
        }
        // Only flags equal to 1 are counted, so a stored 2 does not make a title field.
        long titleCount = activeFields.stream().filter(f -> isOn(f.getIsTitle())).count();
        if (titleCount == 0) {
            return "必须指定恰好一个「名称字段」：列表页那一列、详情抽屉的标题与关键字搜索都取它的值，"
                    + "一个都没有就没有可点进详情的那一列";
        }
        if (titleCount > 1) {
            return "「名称字段」只能有一个（当前 " + titleCount + " 个）。"
                    + "多个都勾上，取哪个就成了实现细节，而关键字搜索的语义跟着变成不确定的";
        }
        // Problems are reported in a fixed order: no fields, no title, several titles, then the
        // first slot problem in list order.
        return slotIntegrityProblem(activeFields);
    }

    /**
     * 槽位完整性：可搜索的字段必须分到槽位，且槽位种类与字段类型一致。
     */
    private static String slotIntegrityProblem(List<BusinessFieldEntity> activeFields) {
        for (BusinessFieldEntity field : activeFields) {
            if (!isOn(field.getQueryable())) {
                continue;
            }
            // The slot is stored as a string; of yields null for an unknown or missing slot.
            BusinessSlot slot = BusinessSlot.of(field.getSlot());
            // A blank name falls back to the field code for the message.
            String who = StrUtil.blankToDefault(field.getFieldName(), field.getFieldCode());
            if (slot == null) {
                return "字段「" + who + "」开了可搜索却没分到槽位（当前值: "
                        + field.getSlot() + "）。请在字段设计里重新保存一次这个字段，或关掉它的「可搜索」";
            }
            // An unknown type throws here instead of being returned as a problem, so
            // publishableFieldsProblem can still throw.
            BusinessFieldType type = requireFieldType(field.getFieldType());
            if (slot.getKind() != type.getSlotKind()) {
                return "字段「" + who + "」是" + type.getLabel() + "类型，却占着"
                        + slot.getKind().getLabel() + "槽位 " + slot.column()
                        + "。请在字段设计里重新保存一次这个字段，让它换到同类槽位";
            }
        }
        return null;
    }

    /** 图标 / 主题色：进前端页面，格式错的就是一张破图 / 一行坏样式 */
    public static String requireIcon(String icon) {
        String v = StrUtil.trimToNull(icon);
        if (v == null) {
            return null;
        }
        // Both the pattern and the length must pass: "fa-solid fa-newspaper" is accepted,
        // "fa-Solid" (uppercase) or five segments is rejected.
        if (!ICON_PATTERN.matcher(v).matches() || v.length() > ICON_MAX) {
            throw new IllegalArgumentException("图标类名格式不对（当前值: " + v
                    + "）。它形如 fa-solid fa-newspaper，由 fa- 开头的两段类名组成、最多四段");
        }
        return v;
    }

    /**
     * Blank input returns null; otherwise only #rgb, #rrggbb or #rrggbbaa is accepted, e.g.
     * "#1677ff" passes while "red" or "#12345" is rejected.
     */
    public static String requireColor(String color) {
        String v = StrUtil.trimToNull(color);
        if (v == null) {
            return null;
        }
        if (!COLOR_PATTERN.matcher(v).matches()) {
            throw new IllegalArgumentException("主题色必须是十六进制色值（形如 #1677ff，当前值: " + v
                    + "）。它会进页面的行内样式，只收色值不收 CSS 片段");
        }
        return v;
    }

    // ===== 选项清单的完整性：value 存进数据、label 只活在清单里 =====

    private static void requireOptions(BusinessFieldEntity field, String who, BusinessFieldType type) {
        // Option-type fields must carry a non-blank option list.
        if (StrUtil.isBlank(field.getOptionsJson())) {
            throw new IllegalArgumentException("字段「" + who + "」是" + type.getLabel() + "类型，必须给出选项清单。" +
                    "留空会渲染出一个空下拉：用户以为这栏不能填，于是空着提交，而「必填」判定还会通过");
        }
        JSONArray options;
        try {
            // Any parse failure becomes one user-facing message that includes the parser's own
            // text.
            options = JSONUtil.parseArray(field.getOptionsJson());
        } catch (Exception e) {
            throw new IllegalArgumentException("字段「" + who + "」的选项清单必须是 JSON 数组，" +
                    "形如 [{\"value\":\"draft\",\"label\":\"草稿\"}]（解析失败: " + e.getMessage() + "）");
        }
        if (options.isEmpty()) {
            throw new IllegalArgumentException("字段「" + who + "」的选项清单为空数组，至少要给一项");
        }
        // The limit is inclusive: 50 options pass, 51 are rejected.
        if (options.size() > OPTION_MAX) {
            throw new IllegalArgumentException("字段「" + who + "」的选项不能超过 " + OPTION_MAX + " 项（当前 "
                    + options.size() + " 项）：到这个量就不是下拉而是列表了，请改用文本字段");
        }
        Set<String> values = new HashSet<>();
        for (Object item : options) {
            // parseArray 只验了整串是数组，逐项「必须是对象」在这里校验
            if (!(item instanceof JSONObject opt)) {
                throw new IllegalArgumentException("字段「" + who + "」的选项每一项都得是对象，含 value 与 label" +
                        "（当前遇到: " + item + "）");
            }
            // getStr turns numeric or boolean values into strings, so a value of 1 is read as "1";
            // it is trimmed before the duplicate check, so " a" and "a" collide.
            String value = StrUtil.trimToNull(opt.getStr("value"));
            if (value == null) {
                throw new IllegalArgumentException("字段「" + who + "」有选项缺 value。缺了它存进数据的是显示名，" +
                        "改文案就等于改了历史数据");
            }
            // Only values must be unique; labels may repeat.
            if (!values.add(value)) {
                throw new IllegalArgumentException("字段「" + who + "」的选项 value 重复: " + value);
            }
        }
    }

    /**
     * 选项类字段的默认值必须与某个选项的 value 相同。
     */
    private static void requireDefaultInOptions(BusinessFieldEntity field, BusinessFieldType type, String who) {
        // The default was already trimmed at the end of requireFieldShape, so it compares directly
        // with trimmed option values.
        String defaultValue = field.getDefaultValue();
        // 只核选项类型、且默认值与选项清单都非空的情况
        if (!type.requiresOptions() || StrUtil.isBlank(defaultValue) || StrUtil.isBlank(field.getOptionsJson())) {
            return;
        }
        // Parsed without a catch because requireOptions has already parsed the same string
        // successfully.
        JSONArray options = JSONUtil.parseArray(field.getOptionsJson());
        for (Object item : options) {
            // Non-object items are skipped; an option value of numeric 1 matches a default of "1".
            if (item instanceof JSONObject opt
                    && defaultValue.equals(StrUtil.trim(opt.getStr("value")))) {
                return;
            }
        }
        throw new IllegalArgumentException("字段「" + who + "」的默认值 " + defaultValue + " 不在选项清单里：" +
                "表单第一次打开就会带上一个提交时被拒收的值");
    }

    // ===== 字段值域：写入规则与类型校验 =====

    /** data_json 文本 → JSON 对象：空为 {}，不是 JSON 对象时拒。 */
    public static JSONObject requireDataJson(String dataJson) {
        if (StrUtil.isBlank(dataJson)) {
            return new JSONObject();
        }
        try {
            return JSONUtil.parseObj(dataJson.trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("dataJson 必须是一个 JSON 对象（字段编码 → 值）：" + StrUtil.maxLength(dataJson.trim(), 80));
        }
    }

    /**
     * 数据 map 的总规则：键必须都是已声明的字段编码、必填（仅严格模式）、每个字段值的类型。
     * 未声明的键落盘后就没有元数据描述它，详情里只能显示成裸键名，所以写入时就拒。
     *
     * @param strict true = 空值按「该字段必填」卡，false = 跳过必填，只卡填进去的值
     */
    public static void requireValues(List<BusinessFieldEntity> fields, JSONObject values, boolean strict) {
        // Every key is checked against the declared codes before any value is checked, so a single
        // undeclared key fails the whole map.
        Set<String> declared = new HashSet<>();
        for (BusinessFieldEntity field : fields) {
            declared.add(field.getFieldCode());
        }
        for (String key : values.keySet()) {
            if (!declared.contains(key)) {
                throw new IllegalArgumentException("字段 " + key + " 没有定义过，不能写入。"
                        + "未声明的键进了数据就再也没有元数据描述它，"
                        + "详情抽屉里只能显示成裸键名");
            }
        }
        for (BusinessFieldEntity field : fields) {
            Object raw = values.get(field.getFieldCode());
            // Only null or a whitespace-only string counts as blank; an empty array is not blank
            // and goes on to the per-type checks.
            boolean blank = raw == null || (raw instanceof String s && s.isBlank());
            if (blank) {
                // In non-strict mode a blank value passes even for a required field, and only
                // filled-in values are checked.
                if (strict && isOn(field.getRequired())) {
                    throw new IllegalArgumentException("「" + field.getFieldName() + "」是必填项");
                }
                continue;
            }
            requireOneValue(field, raw);
        }
    }

    /** 单个字段值：长度上限 + 格式正则 + 类型强转 + 按类型的专项规则 */
    private static void requireOneValue(BusinessFieldEntity field, Object raw) {
        // Throws if the stored type code is no longer registered.
        BusinessFieldType type = requireFieldType(field.getFieldType());
        String fieldName = field.getFieldName();
        // For an array value, String.valueOf gives its JSON text, so the length cap and pattern
        // apply to that serialized form.
        String text = String.valueOf(raw).trim();

        if (field.getMaxLength() != null && text.length() > field.getMaxLength()) {
            throw new IllegalArgumentException("「" + fieldName + "」不能超过 " + field.getMaxLength()
                    + " 个字符（当前 " + text.length() + " 个）");
        }
        // Pattern.matches needs the whole trimmed value to match, e.g. the pattern \d{6} rejects
        // "12345a".
        if (StrUtil.isNotBlank(field.getPattern()) && !Pattern.matches(field.getPattern(), text)) {
            throw new IllegalArgumentException("「" + fieldName + "」的取值不符合设定的格式规则: " + field.getPattern());
        }

        // 类型强转规则在 BusinessSlot.Kind.cast，字段类型只声明落在哪类槽位
        requireCoercible(type, fieldName, raw);

        switch (type) {
            case URL -> {
                String lower = text.toLowerCase();
                if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                    throw new IllegalArgumentException("「" + fieldName + "」必须是 http 或 https 开头的地址（当前值: " + text + "）。"
                            + "放行 javascript: 与 data: 等于把 XSS 的口子开在渲染那一侧");
                }
            }
            // A single choice is checked as a one-element set.
            case SELECT -> requireInOptions(field, fieldName, Set.of(text));
            case MULTI_SELECT -> {
                // Only a parsed JSON array is accepted; a string that merely looks like an array
                // is rejected.
                if (!(raw instanceof JSONArray array)) {
                    throw new IllegalArgumentException("「" + fieldName + "」必须是选项数组（当前值: " + raw + "）");
                }
                // Repeated picks collapse into one entry before they are checked against the
                // options.
                Set<String> picked = new HashSet<>();
                for (Object o : array) {
                    picked.add(String.valueOf(o).trim());
                }
                requireInOptions(field, fieldName, picked);
            }
            case SWITCH -> {
                // A Boolean, or the strings true/false in any case, is accepted; "1" or "yes" is
                // rejected.
                boolean valid = raw instanceof Boolean
                        || "true".equalsIgnoreCase(text)
                        || "false".equalsIgnoreCase(text);
                if (!valid) {
                    throw new IllegalArgumentException("「" + fieldName + "」只能是 true 或 false（当前值: " + text + "）");
                }
            }
            default -> { } // 其余类型只做上面的长度、格式与强转校验
        }
    }

    /**
     * 值必须能按字段类型所落槽位的种类强转；不落槽位的类型不核。
     */
    private static void requireCoercible(BusinessFieldType type, String fieldName, Object raw) {
        // Types that do not sit in a slot skip coercion entirely.
        BusinessSlot.Kind slot = type.getSlotKind();
        if (slot == BusinessSlot.Kind.NONE) {
            return;
        }
        try {
            // The cast result is thrown away; only its IllegalArgumentException matters, re-thrown
            // with the field name put in front.
            slot.cast(raw);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("「" + fieldName + "」" + e.getMessage());
        }
    }

    private static void requireInOptions(BusinessFieldEntity field, String fieldName, Set<String> picked) {
        // With no option list there is nothing to check, so any value passes.
        if (StrUtil.isBlank(field.getOptionsJson())) {
            return; // 无选项清单即不核
        }
        Set<String> allowed = new HashSet<>();
        JSONArray options = JSONUtil.parseArray(field.getOptionsJson());
        for (Object o : options) {
            // 选项的 value 可能是字符串 / 数字 / 布尔，统一按字符串取；非对象元素跳过
            if (!(o instanceof JSONObject opt)) {
                continue;
            }
            // Values are trimmed the same way as in requireOptions, so stored and submitted values
            // compare alike.
            allowed.add(StrUtil.trim(opt.getStr("value")));
        }
        for (String v : picked) {
            if (!allowed.contains(v)) {
                throw new IllegalArgumentException("「" + fieldName + "」的取值 " + v
                        + " 不在选项清单里。写进显示名而不是取值，改一次文案就等于改了一批历史数据");
            }
        }
    }

    // ===== 派生开关 =====

    /** 库列值转布尔：只有 1 为开，null 与其他值都为关 */
    public static boolean isOn(Integer flag) {
        // Compares the unboxed value: null, 0 or 2 gives false, and only 1 gives true.
        return flag != null && flag == 1;
    }

    /** 库列值规范为 0/1 */
    public static int toFlag(Integer flag) {
        // Folds any value other than 1 (null included) to 0, e.g. 2 becomes 0.
        return isOn(flag) ? 1 : 0;
    }

    /** 该载体是否带文件 */
    public static boolean requiresFile(String contentMode) {
        // Delegates to BusinessContentMode.carriesFile, with the same input and result.
        return BusinessContentMode.carriesFile(contentMode);
    }

    /** 该载体是否带正文 */
    public static boolean requiresContent(String contentMode) {
        // Delegates to BusinessContentMode.carriesContent, with the same input and result.
        return BusinessContentMode.carriesContent(contentMode);
    }
}
