/*
 * Turns a desk export bundle into a Blueprint without touching storage, and through resolve also
 * accepts plain blueprint JSON. adapt checks the kind, stamps code, name and version, then maps
 * modules.business (groups, then functions with their fields) and modules.spec (domains, then
 * items). Each section first builds a raw-code to normalized-code map, so that later references
 * such as parents, a function's group, displayField and an item's domain all resolve through the
 * same table. The only shared state is one CompatNotes instance, passed down to every step and
 * rendered into the blueprint last. Unusable input raises IllegalArgumentException.
 */
package com.telletro.infra.harness.business.blueprint.compat;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.business.blueprint.dto.Blueprint;
import com.telletro.infra.harness.business.enums.BusinessFieldType;
import com.telletro.infra.harness.business.enums.BusinessSlot;
import com.telletro.infra.harness.business.support.BusinessMetaValidator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Cowork Desk 业务配置包（{@code kind} 为 {@code cowork.business-config-bundle}）的入站适配。
 *
 * <p>这一层只把 desk 导出格式翻译成本系统的{@link Blueprint 业务蓝图}形状，不落库；
 * 翻译中改写、丢弃或需要人处理的地方都记进 {@link CompatNotes}，随蓝图一起返回。
 */
public final class DeskBundleAdapter {

    /** 桌面导出包的顶层标识。 */
    public static final String DESK_BUNDLE_KIND = "cowork.business-config-bundle";

    // 桌面包没有 blueprintCode 时合成的批次名：按导出日期拼前缀，日期不可用时退固定字符串。
    private static final String PACKAGE_CODE_PREFIX = "desk-";
    /**
     * Used by packageCodeFrom when exportedAt is missing or does not start with a hyphenated
     * eight-digit date.
     */
    private static final String FALLBACK_PACKAGE_CODE = "cowork-desk-bundle";
    private static final String DEFAULT_PACKAGE_NAME = "Cowork Desk 业务配置";

    /**
     * 桌面字段类型 → 本系统字段类型。只登记本系统没有直接同名对应的词；
     * 其余类型交给 {@link BusinessFieldType#normalize(String)} 识别。
     */
    private static final Map<String, String> DESK_FIELD_TYPES = Map.of(
            "multiselect", "MULTI_SELECT",
            "checkbox", "SWITCH"
    );

    /** 桌面的媒体类别里按正文内嵌装的一档，其余一律归附件载体。 */
    private static final String DESK_MEDIA_WEBPAGE = "webpage";

    /** 桌面的{@code dataKind}取值里认作非结构化的一档（结构化是默认档）。 */
    private static final String DESK_UNSTRUCTURED = "unstructured";

    /** 兼容备注的头栏。 */
    private static final String INBOUND_HEADLINE = "入站格式：Cowork Desk 业务配置包（kind=cowork.business-config-bundle），"
            + "已翻译成蓝图形状。落地策略仍然是本系统的：同码定义跳过、不改写（desk 那边的「确认后覆盖」在这里不成立），"
            + "规范条目落库为 draft，要生效得由本组织的人在业务规范页发布。";

    private static final String INBOUND_DROPPED_LABEL = "本系统没有对应列、已丢弃的键";

    /** 映射契约的出处。 */
    private static final String INBOUND_CONTRACT_REF = "映射契约见方案 27 §11";

    /**
     * Only static members, so no instances are needed.
     */
    private DeskBundleAdapter() {
    }

    /** 这份 JSON 是不是中控桌面的导出包（按{@code kind}判）。 */
    public static boolean isDeskBundle(JsonNode root) {
        // A null root, a non-object root and a missing kind all give false; text() trims, so a
        // kind with surrounding blanks still matches.
        return root != null && root.isObject() && DESK_BUNDLE_KIND.equals(text(root, "kind"));
    }

    /**
     * 入站总入口：桌面包走适配翻译，其余按{@link Blueprint 业务蓝图}格式解析。
     */
    public static Blueprint resolve(JsonNode root, ObjectMapper mapper) {
        // Desk bundles are checked first so they never reach convertValue, which would not
        // recognise their shape.
        if (isDeskBundle(root)) {
            return adapt(root);
        }
        try {
            // Jackson's convertValue reports mapping failures as IllegalArgumentException; the
            // rethrown message keeps only the first line of the deepest cause.
            return mapper.convertValue(root, Blueprint.class);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "这份 JSON 既不是 Cowork Desk 业务配置包（kind 应为 " + DESK_BUNDLE_KIND
                            + "），也没能按业务蓝图格式解析：" + rootReason(e));
        }
    }

    /**
     * 翻译：桌面包 → 业务蓝图（纯形状变换，不碰库）。
     *
     * @throws IllegalArgumentException kind 不对 / modules 里两段都为空
     */
    public static Blueprint adapt(JsonNode root) {
        // adapt is public, so it checks the kind again; a missing kind is shown as 缺失 in the
        // message.
        if (!isDeskBundle(root)) {
            throw new IllegalArgumentException("这份 JSON 不是 Cowork Desk 业务配置包（kind 应为 " + DESK_BUNDLE_KIND
                    + "，当前值: " + StrUtil.nullToDefault(text(root, "kind"), "缺失") + "）");
        }
        // One notes object gathers rewrites, drops and remarks from every step below, which is why
        // render() runs only after both sections are mapped.
        CompatNotes notes = new CompatNotes(INBOUND_HEADLINE, INBOUND_DROPPED_LABEL, INBOUND_CONTRACT_REF);
        Blueprint out = new Blueprint();
        stampIdentity(root, out, notes);

        // When modules is absent, both sections come back null and the check below rejects the
        // bundle.
        JsonNode modules = root.get("modules");
        Blueprint.BusinessSection business = mapBusiness(modules == null ? null : modules.get("business"), notes);
        Blueprint.SpecSection spec = mapSpec(modules == null ? null : modules.get("spec"), notes);
        // A section is null when it is absent, JSON null, or produced nothing, so a bundle with
        // only business or only spec content is still accepted.
        if (business == null && spec == null) {
            throw new IllegalArgumentException("modules 里 business 与 spec 两段都为空，没有可导入的内容");
        }
        out.setBusiness(business);
        out.setSpec(spec);
        out.setCompatNotes(notes.render());
        return out;
    }

    /**
     * 包名与版本：包里没写 blueprintCode 时按导出日期合成批次名；名称带上导出方的组织名；
     * 版本取包的结构版本号，非 v1 时备注提醒。
     */
    private static void stampIdentity(JsonNode root, Blueprint out, CompatNotes notes) {
        // A declared code is used as given, after text() trims it; no normalization is applied to
        // it.
        String declaredCode = text(root, "blueprintCode");
        if (StrUtil.isNotBlank(declaredCode)) {
            out.setBlueprintCode(declaredCode);
        } else {
            String synthesized = packageCodeFrom(text(root, "exportedAt"));
            out.setBlueprintCode(synthesized);
            notes.remark("包名 blueprintCode 由适配层补出（desk 文件没有这一键）：" + synthesized
                    + "。它只是批次名，跨组织的锚是包里的编码");
        }
        JsonNode exportedBy = root.get("exportedBy");
        String orgName = exportedBy == null ? null : text(exportedBy, "orgName");
        // orgName comes from text(), so a blank orgName counts as missing and gives the plain
        // default name.
        out.setBlueprintName(orgName == null ? DEFAULT_PACKAGE_NAME : DEFAULT_PACKAGE_NAME + "（来自 " + orgName + "）");

        JsonNode version = root.get("version");
        // Only a JSON number counts; asInt truncates, so 1.5 gives v1 with no remark, while the
        // string "1" is not a number and gives plain desk-bundle with no remark.
        if (version != null && version.isNumber()) {
            out.setVersion("desk-bundle-v" + version.asInt());
            if (version.asInt() != 1) {
                notes.remark("包的结构版本是 v" + version.asInt() + "，本适配层按 v1 翻译；装完请按回执逐条核对");
            }
        } else {
            out.setVersion("desk-bundle");
        }
    }

    private static String packageCodeFrom(String exportedAt) {
        // The first ten characters must be a hyphenated year-month-day, which becomes eight digits
        // after the hyphens are removed; a compact value such as eight digits followed by a time
        // part fails the digit check and falls back.
        if (exportedAt != null && exportedAt.length() >= 10) {
            String day = exportedAt.substring(0, 10).replace("-", "");
            if (day.matches("\\d{8}")) {
                return PACKAGE_CODE_PREFIX + day;
            }
        }
        return FALLBACK_PACKAGE_CODE;
    }

    //
    // business 段
    //

    private static Blueprint.BusinessSection mapBusiness(JsonNode business, CompatNotes notes) {
        // An absent key and an explicit JSON null are treated the same.
        if (business == null || business.isNull()) {
            return null;
        }
        // 分组先建一遍登记原码→归一码：功能挂组、分组自挂父都从同一张表取，两处不会对不齐。
        Map<String, String> groupCodes = new LinkedHashMap<>();
        // Groups must be mapped before functions, because mapFunctions resolves each function's
        // group through the groupCodes filled here.
        List<Blueprint.GroupNode> groups = mapGroups(children(business, "groups"), groupCodes, notes);
        List<Blueprint.FunctionNode> functions = mapFunctions(children(business, "functions"), groupCodes, notes);
        // Returning null for an empty section lets adapt's both-empty check catch bundles that
        // hold no content.
        if (groups.isEmpty() && functions.isEmpty()) {
            return null;
        }
        Blueprint.BusinessSection section = new Blueprint.BusinessSection();
        section.setGroups(groups);
        section.setFunctions(functions);
        return section;
    }

    private static List<Blueprint.GroupNode> mapGroups(List<JsonNode> rows, Map<String, String> codeMap,
                                                       CompatNotes notes) {
        List<Blueprint.GroupNode> groups = new ArrayList<>();
        // Parents are held back and resolved in a second pass, so a child listed before its parent
        // still finds it in codeMap.
        List<String> rawParents = new ArrayList<>();
        for (JsonNode row : rows) {
            String rawCode = text(row, "code");
            String code = DeskCodeNormalizer.normalizeCode(rawCode);
            if (DeskCodeNormalizer.changed(rawCode, code)) {
                notes.rewrite("分组编码", rawCode, code);
            }
            // 原码为空（畸形包）不登记
            if (StrUtil.isNotBlank(rawCode)) {
                // If two groups share a raw code, the later put wins. A blank raw code still emits
                // a group, but nothing can reference it.
                codeMap.put(rawCode, code);
            }
            Blueprint.GroupNode group = new Blueprint.GroupNode();
            group.setGroupCode(code);
            group.setGroupName(text(row, "name"));
            group.setDescription(text(row, "description"));
            group.setIcon(iconOrDrop(row, "分组 " + code, notes));
            group.setSortOrder(intOrNull(row, "sortOrder"));
            groups.add(group);
            rawParents.add(text(row, "parentCode"));
        }
        // Runs only after every group has been registered, which gives forward references the same
        // treatment as backward ones.
        for (int i = 0; i < groups.size(); i++) {
            groups.get(i).setParentCode(referenceCode(rawParents.get(i), codeMap,
                    "分组 " + groups.get(i).getGroupCode() + " 的父分组", notes));
        }
        warnDeeperThanTwoLevels(groups, notes);
        return groups;
    }

    /**
     * 本系统的业务分组只做两级：某个分组的父分组自己还有父分组时，备注一次提前说明装配会失败。
     */
    private static void warnDeeperThanTwoLevels(List<Blueprint.GroupNode> groups, CompatNotes notes) {
        // Keyed by normalized codes, since setParentCode above already stores the normalized form.
        Map<String, String> parentOf = new LinkedHashMap<>();
        groups.forEach(g -> parentOf.put(g.getGroupCode(), g.getParentCode()));
        for (Blueprint.GroupNode g : groups) {
            // Example: A has no parent, B's parent is A, and C's parent is B. For C, the cursor is
            // B and parentOf(B) is A, which is not null, so C gets the remark. A parent that is
            // not in this bundle has no entry, so it never triggers a remark.
            String cursor = g.getParentCode();
            int levelsAbove = 0;
            while (cursor != null && levelsAbove < 3) {
                String next = parentOf.get(cursor);
                if (next != null) {
                    notes.remark("分组 " + g.getGroupCode() + " 的层级深于两级，本系统的业务分组只做两级："
                            + "装配时这一格会失败，请把最下面那层提到第二级");
                    // Returns after the first deep group, so at most one such remark is written
                    // per bundle.
                    return;
                }
                cursor = next;
                levelsAbove++;
            }
        }
    }

    private static List<Blueprint.FunctionNode> mapFunctions(List<JsonNode> rows, Map<String, String> codeMap,
                                                             CompatNotes notes) {
        List<Blueprint.FunctionNode> out = new ArrayList<>();
        for (JsonNode row : rows) {
            String rawCode = text(row, "code");
            String code = DeskCodeNormalizer.normalizeCode(rawCode);
            if (DeskCodeNormalizer.changed(rawCode, code)) {
                notes.rewrite("功能编码", rawCode, code);
            }
            Blueprint.FunctionNode fn = new Blueprint.FunctionNode();
            fn.setFunctionCode(code);
            fn.setFunctionName(text(row, "name"));
            // Resolved against the group map filled by mapGroups; an unknown group gets a remark
            // and keeps its normalized raw code.
            fn.setGroupCode(referenceCode(text(row, "groupCode"), codeMap, "功能 " + code + " 的所属分组", notes));

            // Trimmed and case-insensitive; any other value, including a missing dataKind, makes
            // the function STRUCTURED.
            boolean unstructured = DESK_UNSTRUCTURED.equalsIgnoreCase(StrUtil.trimToEmpty(text(row, "dataKind")));
            fn.setKind(unstructured ? "CONTENT" : "STRUCTURED");
            if (unstructured) {
                // Content mode is set only for unstructured functions; structured ones leave it
                // unset.
                fn.setContentMode(contentModeOf(text(row, "mediaKind"), code, notes));
                // schema.unstructured 在本系统没有对应列，带了值就记为丢弃
                droppedIfPresent(row, "schema.unstructured", notes);
            }
            fn.setDescription(text(row, "description"));
            fn.setIcon(iconOrDrop(row, "功能 " + code, notes));
            fn.setSortOrder(intOrNull(row, "sortOrder"));
            // Only a non-empty array is noted; a tags value that is not an array is ignored
            // without a note.
            if (!children(row, "tags").isEmpty()) {
                notes.dropped("functions[].tags");
            }
            fn.setFields(mapFields(row.get("schema"), code, unstructured, notes));
            out.add(fn);
        }
        return out;
    }

    private static String contentModeOf(String mediaKind, String functionCode, CompatNotes notes) {
        // text() has already turned a blank value into null, so blank and missing get the same
        // remark and default.
        if (mediaKind == null) {
            notes.remark("功能 " + functionCode + " 声明了非结构化但没写 mediaKind，按附件载体装");
            return "ATTACHMENT";
        }
        // Only webpage maps to INLINE. Every other value, known or not, becomes ATTACHMENT, so the
        // both mode is never produced here.
        if (DESK_MEDIA_WEBPAGE.equalsIgnoreCase(mediaKind.trim())) {
            return "INLINE";
        }
        notes.remark("功能 " + functionCode + " 的媒体类别「" + mediaKind
                + "」归并为附件载体（本系统的载体只有附件 / 正文 / 两者三档）");
        return "ATTACHMENT";
    }

    private static List<Blueprint.FieldNode> mapFields(JsonNode schema, String functionCode, boolean unstructured,
                                                       CompatNotes notes) {
        List<Blueprint.FieldNode> out = new ArrayList<>();
        // An unstructured function without a schema is expected and gets no remark; a structured
        // one gets the empty-skeleton warning.
        if (schema == null || !schema.isObject()) {
            if (!unstructured) {
                notes.remark("功能 " + functionCode
                        + " 没有 schema：装进来是一格没有采集字段的骨架，要在本组织补齐字段后才能发布");
            }
            return out;
        }
        List<JsonNode> fieldRows = children(schema, "fields");
        // 字段同样先建登记表：displayField 按原 key 指向字段，原码对应的归一码从这张表取
        Map<String, String> keyCodes = new LinkedHashMap<>();
        // The first pass decides which rows survive. Keyless and deprecated rows get no entry, so
        // they are skipped in the second pass and cannot be chosen by displayField.
        for (JsonNode row : fieldRows) {
            String key = text(row, "key");
            if (key == null) {
                notes.dropped("schema.fields[]（没有 key 的字段，desk 侧同样丢弃）");
                continue;
            }
            if (isDeprecated(row)) {
                notes.dropped("fields[].deprecated");
                continue;
            }
            // The key is already trimmed by text(), so the map key and later displayField lookups
            // compare trimmed strings.
            keyCodes.put(key, DeskCodeNormalizer.normalizeCode(key));
        }
        int seq = 0;
        for (JsonNode row : fieldRows) {
            String rawKey = text(row, "key");
            // A missing entry means the row was rejected in the first pass; its drop note was
            // already written there.
            String fieldCode = rawKey == null ? null : keyCodes.get(rawKey);
            if (fieldCode == null) {
                continue;
            }
            // seq counts only kept fields and serves as the fallback sort order. For example, the
            // third kept field with no sortOrder gets 3.
            seq++;
            if (DeskCodeNormalizer.changed(rawKey, fieldCode)) {
                notes.rewrite("字段编码（功能 " + functionCode + "）", rawKey, fieldCode);
            }
            Blueprint.FieldNode f = new Blueprint.FieldNode();
            f.setFieldCode(fieldCode);
            String label = text(row, "label");
            // Without a label, the raw key, not the normalized code, becomes the display name.
            f.setFieldName(label == null ? rawKey : label);
            // The resolved type must be known before queryableOf and optionsJsonOf run, because
            // both depend on it.
            String fieldType = fieldTypeOf(row, fieldCode, notes);
            f.setFieldType(fieldType);
            f.setRequired(flag(row, "required"));
            f.setListVisible(flag(row, "showInList"));
            f.setQueryable(queryableOf(row, fieldType, fieldCode, notes));
            f.setMaxLength(intOrNull(row, "maxLength"));
            f.setOptionsJson(optionsJsonOf(row, fieldType, fieldCode, notes));
            Integer order = intOrNull(row, "sortOrder");
            f.setSortOrder(order == null ? seq : order);

            // has() is true even for an explicit null, so such keys are noted as dropped whatever
            // their value.
            for (String unmapbable : List.of("unit", "placeholder", "indexed")) {
                if (row.has(unmapbable)) {
                    notes.dropped("fields[]." + unmapbable); // 本系统列上没有这格
                }
            }
            out.add(f);
        }
        // Runs after all fields exist, so displayField can name a field that appears anywhere in
        // the list.
        applyTitleField(out, keyCodes, text(schema, "displayField"), functionCode, notes);
        // Noted by presence alone, even when the value is null.
        if (schema.has("sortDefault")) {
            notes.dropped("schema.sortDefault");
        }
        if (schema.has("version")) {
            notes.dropped("schema.version");
        }
        return out;
    }

    /**
     * 字段类型：先查桌面词表，再按本系统类型识别；都认不出就原样搬下去并备注。
     * 没写类型时不默认补型，返回 null 并备注。
     */
    private static String fieldTypeOf(JsonNode row, String fieldCode, CompatNotes notes) {
        // Example: Checkbox is lowercased, matches the desk table and becomes SWITCH. Other words
        // go to BusinessFieldType.normalize. An unknown word is passed through as it is, so the
        // failure surfaces at assembly together with the remark.
        String raw = text(row, "type");
        if (raw == null) {
            notes.remark("字段 " + fieldCode + " 没写类型，装配该功能时会被写口拒绝");
            return null;
        }
        String mapped = DESK_FIELD_TYPES.get(raw.toLowerCase(Locale.ROOT));
        if (mapped != null) {
            return mapped;
        }
        String nativeCode = BusinessFieldType.normalize(raw);
        if (nativeCode != null) {
            return nativeCode;
        }
        notes.remark("字段 " + fieldCode + " 的类型「" + raw + "」本系统不认，整个功能单元会因此失败"
                + "（可用类型见 /businessField/types 下发清单）");
        return raw;
    }

    /**
     * 可搜索标记：类型不允许作搜索条件、或文本字段的长度上限超过搜索列宽时，取消可搜索并备注；
     * 其余情况原样保留声明值。
     */
    private static Integer queryableOf(JsonNode row, String fieldType, String fieldCode, CompatNotes notes) {
        // Missing or false searchable values, and unknown types, return unchanged; remarks appear
        // only when a field asks to be searchable and cannot be.
        Integer declared = flag(row, "searchable");
        BusinessFieldType type = BusinessFieldType.of(fieldType);
        if (type == null || declared == null || declared == 0) {
            return declared;
        }
        if (!type.allowsQuery()) {
            notes.remark("字段 " + fieldCode + " 是" + type.getLabel()
                    + "，本系统不允许它作搜索条件：可搜索已取消");
            return 0;
        }
        int slotMax = BusinessSlot.Kind.STR.getMaxValueLength();
        Integer maxLength = intOrNull(row, "maxLength");
        // Example: a STR-slot text field that declares searchable with a maxLength above the
        // slot's max value length keeps its maxLength but comes back with searchable set to 0.
        if (type.getSlotKind() == BusinessSlot.Kind.STR && maxLength != null && maxLength > slotMax) {
            notes.remark("字段 " + fieldCode + " 的长度上限 " + maxLength + " 超过搜索列宽 " + slotMax
                    + "：保留长度上限、取消可搜索");
            return 0;
        }
        return declared;
    }

    /**
     * 选项清单：桌面 {@code enum}（{@code {value,label}} 对象或纯值）→ 本系统 optionsJson
     * （{@code [{value,label}]}），按值去重，最多 50 个。选项型字段没带候选项时只备注、不拦。
     */
    private static String optionsJsonOf(JsonNode row, String fieldType, String fieldCode, CompatNotes notes) {
        // Example: an enum of "a", then {value:"a",label:"A"}, then {value:"b"} gives
        // [{a,a},{b,b}]. The second "a" is skipped as a duplicate even though it carries a label,
        // and b without a label reuses its value.
        List<JsonNode> enums = children(row, "enum");
        BusinessFieldType type = BusinessFieldType.of(fieldType);
        if (enums.isEmpty()) {
            if (type != null && type.requiresOptions()) {
                notes.remark("字段 " + fieldCode + " 是" + type.getLabel() + "但没有 enum 候选项，装配该功能时会被写口拒绝"
                        + "（本系统要求选项型字段必须给出清单）");
            }
            return null;
        }
        ArrayNode arr = JsonNodeFactory.instance.arrayNode();
        Set<String> seen = new LinkedHashSet<>();
        boolean truncated = false;
        for (JsonNode e : enums) {
            // 对象取 value/label，纯值则值与标签同填
            String value = e != null && e.isObject() ? text(e, "value") : asTextValue(e);
            // seen.add also acts as the duplicate check; blank or missing values are skipped
            // without a note.
            if (value == null || !seen.add(value)) {
                continue;
            }
            // The value was added before this check, so a size of 51 means the 51st distinct
            // value; it is removed and the loop stops, leaving at most 50 options.
            if (seen.size() > 50) {
                truncated = true;
                seen.remove(value);
                break;
            }
            String optLabel = e != null && e.isObject() ? StrUtil.nullToDefault(text(e, "label"), value) : value;
            ObjectNode opt = JsonNodeFactory.instance.objectNode();
            opt.put("value", value);
            opt.put("label", optLabel);
            arr.add(opt);
        }
        if (truncated) {
            notes.remark("字段 " + fieldCode + " 的候选项超过 50 个上限，只装了前面那些");
        }
        // If every entry was blank or a duplicate, the result is null even though enum was
        // non-empty, and no remark is written for that case.
        return arr.isEmpty() ? null : arr.toString();
    }

    /**
     * 名称字段：{@code displayField} 指到的字段标为名称字段，落不到字段清单里就用第一个字段。
     */
    private static void applyTitleField(List<Blueprint.FieldNode> mapped, Map<String, String> keyCodes,
                                        String displayField, String functionCode, CompatNotes notes) {
        // A function with no kept fields gets no title field.
        if (mapped.isEmpty()) {
            return;
        }
        // displayField names a raw key, so it is translated through keyCodes; a key that was
        // deprecated or missing has no entry and falls through to the first field.
        String want = displayField == null ? null : keyCodes.get(displayField);
        if (want != null) {
            for (Blueprint.FieldNode f : mapped) {
                if (want.equals(f.getFieldCode())) {
                    f.setIsTitle(1);
                    return;
                }
            }
        }
        // A missing displayField silently picks the first field; only a named but unresolved one
        // is remarked. Either way, exactly one field ends up with isTitle set to 1.
        if (displayField != null) {
            notes.remark("功能 " + functionCode + " 的 displayField「" + displayField
                    + "」落不到字段清单里，按 desk 的回落规则把第一个字段当名称字段");
        }
        mapped.get(0).setIsTitle(1);
    }

    //
    // spec 段
    //

    private static Blueprint.SpecSection mapSpec(JsonNode spec, CompatNotes notes) {
        if (spec == null || spec.isNull()) {
            return null;
        }
        Map<String, String> domainCodes = new LinkedHashMap<>();
        // Domains are mapped first because items can only be attached to domains listed in the
        // same file.
        List<Blueprint.DomainNode> domains = mapDomains(children(spec, "domains"), domainCodes, notes);
        List<JsonNode> items = children(spec, "items");
        if (domains.isEmpty()) {
            if (!items.isEmpty()) {
                notes.remark("spec.domains 是空的，" + items.size() + " 条规范条目无处归属，一条都没装："
                        + "本系统的条目必须嵌在自己的业务域下面");
            }
            return null;
        }
        // Keyed by normalized code; if two domains normalize to the same code, the later one
        // receives the items.
        Map<String, Blueprint.DomainNode> byCode = new LinkedHashMap<>();
        domains.forEach(d -> byCode.put(d.getCategoryCode(), d));
        int strays = 0;
        for (JsonNode row : items) {
            String rawDomainCode = text(row, "domainCode");
            // Items match domains by raw code only, with no normalized fallback like referenceCode
            // has; anything unmatched is counted as a stray and skipped.
            String domainCode = rawDomainCode == null ? null : domainCodes.get(rawDomainCode);
            Blueprint.DomainNode domain = domainCode == null ? null : byCode.get(domainCode);
            if (domain == null) {
                strays++;
                continue;
            }
            // Items are appended in file order to the domain they name.
            domain.getItems().add(mapItem(row, notes));
        }
        if (strays > 0) {
            notes.remark("有 " + strays + " 条规范条目的 domainCode 不在文件的业务域清单里，已跳过");
        }
        Blueprint.SpecSection out = new Blueprint.SpecSection();
        out.setDomains(domains);
        return out;
    }

    private static List<Blueprint.DomainNode> mapDomains(List<JsonNode> rows, Map<String, String> codeMap,
                                                         CompatNotes notes) {
        List<Blueprint.DomainNode> out = new ArrayList<>();
        List<String> rawParents = new ArrayList<>();
        for (JsonNode row : rows) {
            String rawCode = text(row, "code");
            // Domains use normalizeDomainCode, unlike groups and functions, which use
            // normalizeCode.
            String code = DeskCodeNormalizer.normalizeDomainCode(rawCode);
            if (DeskCodeNormalizer.changed(rawCode, code)) {
                notes.rewrite("业务域编码", rawCode, code);
            }
            // 同分组——原码为空不登记
            if (StrUtil.isNotBlank(rawCode)) {
                codeMap.put(rawCode, code);
            }
            Blueprint.DomainNode domain = new Blueprint.DomainNode();
            domain.setCategoryCode(code);
            domain.setCategoryName(text(row, "name"));
            domain.setMapDesc(text(row, "mapDesc"));
            domain.setSortOrder(intOrNull(row, "sortOrder"));
            out.add(domain);
            rawParents.add(text(row, "parentCode"));
        }
        // Same two-pass parent resolution as mapGroups, through the domain map.
        for (int i = 0; i < out.size(); i++) {
            String rawParent = rawParents.get(i);
            String parent = referenceCode(rawParent, codeMap,
                    "业务域 " + out.get(i).getCategoryCode() + " 的父域", notes);
            // A parent outside the bundle takes the domain normalization, the same as domain codes.
            if (parent != null && !codeMap.containsKey(rawParent.trim())) {
                parent = DeskCodeNormalizer.normalizeDomainCode(rawParent);
            }
            out.get(i).setParentCode(parent);
        }
        return out;
    }

    private static Blueprint.SpecItemNode mapItem(JsonNode row, CompatNotes notes) {
        Blueprint.SpecItemNode item = new Blueprint.SpecItemNode();
        item.setItemType(text(row, "itemType"));
        item.setTitle(text(row, "title"));
        item.setStatement(text(row, "statement"));
        item.setPayloadJson(jsonText(row, "payloadJson")); // 对象或已序列化串两种形态都认
        item.setScope(text(row, "scope"));
        item.setAppliesTo(text(row, "appliesTo"));
        item.setStrength(text(row, "strength"));
        item.setPriority(intOrNull(row, "priority"));
        item.setEvidenceJson(jsonText(row, "evidenceJson"));
        // Noted by presence alone; every item lands as draft whatever status it carries.
        if (row.has("status")) {
            notes.dropped("items[].status"); // 落库一律 draft
        }
        // Either key is recorded under the single originSpecCode label.
        if (row.has("originSpecCode") || row.has("specCode")) {
            notes.dropped("items[].originSpecCode");
        }
        return item;
    }

    //
    // 码引用
    //

    /**
     * 跨行引用按<b>原码</b>对登记表（分组/域），命中则返回归一后的码；对不上说明引用<b>不在这份包里</b>，
     * 备注说明两边判法的差异，并返回归一后的原码。
     */
    private static String referenceCode(String rawCode, Map<String, String> codeMap, String holder,
                                        CompatNotes notes) {
        // A blank reference means there is no parent or group and yields null.
        if (StrUtil.isBlank(rawCode)) {
            return null;
        }
        // text() has already trimmed the value; the trim keeps the lookup consistent for any
        // caller passing untrimmed text.
        String mapped = codeMap.get(rawCode.trim());
        if (mapped != null) {
            return mapped;
        }
        notes.remark(holder + "「" + rawCode + "」不在这份包里：本系统会去目标组织找同码的那一格，"
                + "找不到就整批拦下（desk 那边是把断链的父级当顶级，两边判法不同）");
        // The normalized raw code is still returned, so that assembly can look for a same-code row
        // in the target organization.
        return DeskCodeNormalizer.normalizeCode(rawCode);
    }

    /**
     * 图标：过不了本系统的图标校验就留空并备注。
     */
    private static String iconOrDrop(JsonNode row, String holder, CompatNotes notes) {
        String icon = text(row, "icon");
        if (icon == null) {
            return null;
        }
        try {
            // requireIcon's return value is what gets stored; a rejected icon only clears the
            // field and adds a remark, and never aborts the bundle.
            return BusinessMetaValidator.requireIcon(icon);
        } catch (IllegalArgumentException e) {
            notes.remark(holder + " 的图标「" + icon + "」不是本系统认的类名形式，已留空");
            return null;
        }
    }

    //
    // JSON 取值小助手
    //

    private static String text(JsonNode node, String key) {
        // Value nodes give their text, for example 12 gives "12", while objects and arrays are
        // serialized. The result is trimmed and blank gives null.
        JsonNode v = node == null ? null : node.get(key);
        if (v == null || v.isNull()) {
            return null;
        }
        return StrUtil.trimToNull(v.isValueNode() ? v.asText() : v.toString());
    }

    /**
     * 自由结构字段：文本原样去首尾空白（空白串当缺失），其余（对象/数组/数字）直接序列化。
     */
    private static String jsonText(JsonNode node, String key) {
        JsonNode v = node == null ? null : node.get(key);
        if (v == null || v.isNull()) {
            return null;
        }
        if (v.isTextual()) {
            // Text is trimmed but otherwise kept verbatim, so an already serialized JSON string
            // passes through unchanged; numbers, objects and arrays are serialized.
            return StrUtil.isBlank(v.asText()) ? null : v.asText().trim();
        }
        return v.toString();
    }

    /** 候选值转纯文本：值节点取文本、其它节点序列化，null 与空白返回 null。 */
    private static String asTextValue(JsonNode item) {
        if (item == null || item.isNull()) {
            return null;
        }
        // Same conversion as text(), applied to an array element instead of a keyed child.
        return StrUtil.trimToNull(item.isValueNode() ? item.asText() : item.toString());
    }

    /**
     * Never returns null; a missing or non-array value gives an empty list, so callers only test
     * isEmpty.
     */
    private static List<JsonNode> children(JsonNode node, String key) {
        List<JsonNode> out = new ArrayList<>();
        JsonNode v = node == null ? null : node.get(key);
        if (v != null && v.isArray()) {
            v.forEach(out::add);
        }
        return out;
    }

    private static Integer intOrNull(JsonNode node, String key) {
        JsonNode v = node == null ? null : node.get(key);
        if (v == null || v.isNull()) {
            return null;
        }
        if (v.isNumber()) {
            // intValue truncates fractions, so 2.9 gives 2.
            return v.intValue();
        }
        String text = StrUtil.trimToNull(v.asText());
        // Only an optional minus sign followed by digits is parsed, so "12" gives 12 and "12.0"
        // gives null; a digit string beyond int range makes Integer.valueOf throw
        // NumberFormatException.
        return text == null || !text.matches("-?\\d+") ? null : Integer.valueOf(text);
    }

    /** 布尔、数字与 {@code true/false/0/1} 文本归一到 0/1；解析不出返回 null。 */
    private static Integer flag(JsonNode node, String key) {
        JsonNode v = node == null ? null : node.get(key);
        if (v == null || v.isNull()) {
            return null;
        }
        if (v.isBoolean()) {
            return v.booleanValue() ? 1 : 0;
        }
        if (v.isNumber()) {
            // Any non-zero number counts as true, so 2 gives 1.
            return v.intValue() != 0 ? 1 : 0;
        }
        String text = StrUtil.trimToNull(v.asText());
        if (text == null) {
            return null;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        if ("true".equals(lower) || "1".equals(lower)) {
            return 1;
        }
        if ("false".equals(lower) || "0".equals(lower)) {
            return 0;
        }
        // Unrecognised text such as yes gives null, the same as a missing value, so the caller
        // cannot tell the two apart.
        return null;
    }

    private static boolean isDeprecated(JsonNode row) {
        Integer v = flag(row, "deprecated");
        // Only an explicit true value marks a field deprecated; null or unparsable values keep the
        // field.
        return v != null && v == 1;
    }

    /** 按点分路径取值，取到非空值时把该路径记为丢弃。 */
    private static void droppedIfPresent(JsonNode node, String path, CompatNotes notes) {
        // For schema.unstructured, the walk goes row, then schema, then unstructured; a missing or
        // non-object step along the way ends it quietly with no note.
        JsonNode cursor = node;
        for (String part : path.split("\\.")) {
            if (cursor == null || !cursor.isObject()) {
                return;
            }
            cursor = cursor.get(part);
        }
        if (cursor != null && !cursor.isNull()) {
            notes.dropped(path);
        }
    }

    private static String rootReason(Throwable e) {
        Throwable cur = e;
        // Walks to the deepest cause; the self-reference check stops a loop when a throwable is
        // its own cause.
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        String msg = StrUtil.trimToNull(cur.getMessage());
        // Keeps only the first line of a multi-line message; when there is no message, the
        // exception's simple class name is used instead.
        return msg == null ? cur.getClass().getSimpleName() : msg.split("\n", 2)[0];
    }
}
