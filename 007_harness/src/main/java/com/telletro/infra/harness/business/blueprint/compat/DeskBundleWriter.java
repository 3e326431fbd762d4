/*
 * Translates an in-memory Blueprint into a desk import bundle, returned as a Jackson JSON tree,
 * together with user-facing notes. write stamps the header and package remarks, then writeBusiness
 * and writeSpec each fill the shared modules node. writeBusiness writes groups, then functions
 * sorted by sortOrder, each with a schema built from its fields, types and options. Every step
 * shares one CompatNotes, which collects remarks and dropped keys, and one problems list. Anything
 * the desk would reject wholesale goes into problems, and write throws once after both sections
 * are built, so the user sees every reason in a single message; mismatches that can be downgraded
 * only add notes.
 */
package com.telletro.infra.harness.business.blueprint.compat;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.business.blueprint.dto.Blueprint;
import com.telletro.infra.harness.business.enums.BusinessContentMode;
import com.telletro.infra.harness.business.enums.BusinessFieldType;
import com.telletro.infra.harness.business.enums.BusinessFunctionKind;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 出站格式：本系统蓝图 → Cowork Desk 业务配置包（{@code kind: cowork.business-config-bundle}）。
 *
 * <p>Desk 的导入策略是「预览后按码整条覆盖」，不是本系统蓝图合并时那种跳过不改写，所以这一点
 * 写进下载备注的开篇：同码定义在 desk 那边是整条重定义，对方有、本包没带的字段会消失；规范条目
 * 一律以「已发布」落库，但同域同标题同陈述会命中对方已有的条目、只累加一次命中次数而不改旧文。</p>
 *
 * <p>desk 会整包拒收的情况（编码缺失 / 不合法、编码重复、引用不存在的分组、必填项为空）直接拦停
 * （{@link #refuse}）；能降级处理的（载体不同、不认的字段类型、没编码的字段）化解后记备注。</p>
 *
 * <p>desk 那边没有对应键的内容（分组颜色、agentDesc、recordLimit、字段校验式与默认值、选项 label、
 * 条目证据）不带过去，记进丢弃清单。</p>
 */
public final class DeskBundleWriter {

    /** exportedBy 只标 app。 */
    public static final String APP_MARK = "Harness";

    /**
     * Structure version of the bundle format, written as root "version"; it is unrelated to the
     * blueprint's own version string, which narratePackage reports as having no key.
     */
    private static final int BUNDLE_VERSION = 1;

    // Cowork Desk 的编码规则与取值词表
    private static final String DESK_BUSINESS_CODE_RULE = "^[a-z0-9][a-z0-9_-]{1,63}$";
    /**
     * The hints restate the regexes for problem messages. For example, the business rule accepts
     * "a-1" (a lowercase letter or digit, then 1–63 of [a-z0-9_-]) but rejects "A1" and the single
     * character "x".
     */
    private static final String DESK_BUSINESS_CODE_HINT = "小写字母或数字开头、可含 - 与 _、总长 2–64";
    /**
     * Domain codes are stricter: they need a leading letter and no hyphen, so "order-item" passes
     * as a business code but fails as a domain code.
     */
    private static final String DESK_DOMAIN_CODE_RULE = "^[a-z][a-z0-9_]{1,63}$";
    private static final String DESK_DOMAIN_CODE_HINT = "小写字母开头、只用下划线分隔、总长 2–64";
    /**
     * The structured and unstructured values go into dataKind; the file and webpage values are
     * written only as mediaKind of content functions.
     */
    private static final String DESK_STRUCTURED = "structured";
    private static final String DESK_UNSTRUCTURED = "unstructured";
    private static final String DESK_MEDIA_FILE = "file";
    private static final String DESK_MEDIA_WEBPAGE = "webpage";
    private static final String DESK_STATUS_PUBLISHED = "published";

    /** 本系统字段类型 → desk 字段类型。 */
    private static final Map<String, String> DESK_FIELD_TYPES = Map.of(
            "TEXT", "text", "TEXTAREA", "textarea",
            "NUMBER", "number",
            "DATE", "date", "DATETIME", "datetime",
            "SELECT", "select", "MULTI_SELECT", "multiselect",
            "SWITCH", "checkbox",
            // 链接：desk 词表没有「链接」，就近归 text（链接校验跟着没了，见备注）。
            "URL", "text");

    /**
     * Paths listed in the dropped list; each is recorded only when the source value is non-blank
     * (or, for recordLimit, nonzero), so empty values are not reported as lost.
     */
    private static final String DROP_GROUP_COLOR = "groups[].color";
    private static final String DROP_FUNCTION_AGENT_DESC = "functions[].agentDesc";
    private static final String DROP_FUNCTION_RECORD_LIMIT = "functions[].recordLimit";
    private static final String DROP_FIELD_PATTERN = "fields[].pattern";
    private static final String DROP_FIELD_DEFAULT = "fields[].defaultValue";
    private static final String DROP_FIELD_OPTION_LABEL = "fields[].optionsJson.label";
    private static final String DROP_ITEM_EVIDENCE = "items[].evidenceJson";
    private static final String DROP_EXPORTED_FROM = "exportedFrom";

    /** 下载备注的开篇、丢弃清单的标题与契约出处。 */
    private static final String OUTBOUND_HEADLINE =
            "出站格式：Cowork Desk 业务配置包（kind=cowork.business-config-bundle），本系统的蓝图已翻成对面认的那份形状。"
            + "落地策略换成了对面的：同码定义在 desk 那边是「预览确认后整条覆盖」而不是这里的跳过不改写，"
            + "而覆盖是整条重定义 —— 对方有、本包没带的字段会消失；规范条目一律以「已发布」落库，"
            + "但同域同标题同陈述会命中对方已有的条目、只累加一次命中次数而不改旧文。所以勾进来的范围必须是你想留的那几格定义的全量。";
    private static final String OUTBOUND_DROPPED_LABEL = "Cowork Desk 那边没有对应键、已丢弃的";
    private static final String OUTBOUND_CONTRACT_REF = "反向映射契约见方案 27 §11.11";

    /** 拒收时最多列出的问题条数，其余只报数量。 */
    private static final int MAX_PROBLEMS = 8;

    /**
     * A null sortOrder becomes Integer.MAX_VALUE, so unordered rows go last; List.sort is stable,
     * so ties keep blueprint order. For example, orders [2, null, 1] come out as [1, 2, null].
     */
    private static final Comparator<Blueprint.FunctionNode> BY_FUNCTION_SORT =
            Comparator.comparingInt(node -> node.getSortOrder() == null ? Integer.MAX_VALUE : node.getSortOrder());

    /**
     * Same ordering for fields; the desk renders fields in array order, so this position is the
     * only ordering carried over.
     */
    private static final Comparator<Blueprint.FieldNode> BY_FIELD_SORT =
            Comparator.comparingInt(node -> node.getSortOrder() == null ? Integer.MAX_VALUE : node.getSortOrder());

    /**
     * Static entry points only.
     */
    private DeskBundleWriter() {
    }

    /** 导出结果：配置包根对象与随文件下发给用户的备注。 */
    public record Export(ObjectNode bundle, List<String> notes) {
    }

    /**
     * 把一份内存蓝图翻成 Desk 配置包。
     *
     * @throws IllegalArgumentException 蓝图为空或会被 desk 整包拒收；文案可以直接给用户看
     */
    public static Export write(Blueprint blueprint) {
        // Uses the same exception type as refuse, so callers handle one kind of failure whose
        // message can be shown to users.
        if (blueprint == null) {
            throw new IllegalArgumentException("没有可导出的蓝图");
        }
        // Remarks and dropped keys accumulate here across all steps; render() at the end turns
        // them into the note lines returned with the bundle.
        CompatNotes notes = new CompatNotes(OUTBOUND_HEADLINE, OUTBOUND_DROPPED_LABEL, OUTBOUND_CONTRACT_REF);
        List<String> problems = new ArrayList<>();

        ObjectNode root = JsonNodeFactory.instance.objectNode();
        root.put("kind", "cowork.business-config-bundle");
        root.put("version", BUNDLE_VERSION);
        // ISO-8601 UTC instant, so two exports of the same blueprint differ in this field.
        root.put("exportedAt", Instant.now().toString());
        root.putObject("exportedBy").put("app", APP_MARK);

        narratePackage(blueprint, notes);

        // modules is created before either section is known to write anything; an empty result
        // never escapes, because write refuses it below.
        ObjectNode modules = root.putObject("modules");
        // Spec is translated even when business already produced problems, so one refusal message
        // covers both sections.
        boolean hasBusiness = writeBusiness(blueprint.getBusiness(), modules, notes, problems);
        boolean hasSpec = writeSpec(blueprint.getSpec(), modules, notes, problems);

        // Emptiness is reported only when nothing else is wrong, so it does not bury concrete
        // reasons; a business section with a bad group code still returns true.
        if (!hasBusiness && !hasSpec && problems.isEmpty()) {
            problems.add("business 与 spec 两段翻译完都是空的：desk 那边「没有可导入的内容」同样是整包拒收");
        }
        // On any problem the built root is discarded; only a clean translation is returned.
        if (!problems.isEmpty()) {
            refuse(problems);
        }
        return new Export(root, notes.render());
    }

    private static void narratePackage(Blueprint blueprint, CompatNotes notes) {
        String name = StrUtil.trimToNull(blueprint.getBlueprintName());
        String version = StrUtil.trimToNull(blueprint.getVersion());
        // The remark fires only when a name or version is present; a code alone does not trigger
        // it, though the code is quoted inside it.
        if (name != null || version != null) {
            notes.remark("包署名「" + StrUtil.nullToDefault(blueprint.getBlueprintCode(), "未填")
                    + "」与包名称「" + StrUtil.nullToDefault(name, "未填")
                    + "」、版本号「" + StrUtil.nullToDefault(version, "未填")
                    + "」在那边没有对应键（它的 version 是结构版本号，固定 1）：包署名只留在下载的文件名上");
        }
        notes.remark("exportedBy 只标了 app=Harness：那一节要的是组织名，本系统只有 orgId"
                + "（后端主键按 desk 的纪律 2 不进文件），留空比编一个名字诚实");
        // Any non-null exportedFrom counts as dropped; it is not blank-checked.
        if (blueprint.getExportedFrom() != null) {
            notes.dropped(DROP_EXPORTED_FROM);
        }
    }

    private static boolean writeBusiness(Blueprint.BusinessSection business, ObjectNode modules,
                                         CompatNotes notes, List<String> problems) {
        // getGroups() and getFunctions() are dereferenced directly, so both must be non-null; when
        // both are empty the whole business key is left out.
        if (business == null || (business.getGroups().isEmpty() && business.getFunctions().isEmpty())) {
            return false;
        }
        narrateOrdering(business, notes);
        ObjectNode section = modules.putObject("business");
        ArrayNode groups = section.putArray("groups");
        // All non-null trimmed group codes, including ones that fail the format rule. Groups are
        // processed before functions, so writeFunction checks each function's groupCode against
        // the complete set.
        Set<String> groupCodes = new LinkedHashSet<>();
        List<Blueprint.GroupNode> groupRows = business.getGroups();
        // Groups keep blueprint order rather than being sorted; their sortOrder travels as an
        // explicit key, which the desk has for groups.
        for (int i = 0; i < groupRows.size(); i++) {
            Blueprint.GroupNode group = groupRows.get(i);
            String where = "business.groups[" + i + "]";
            String code = StrUtil.trimToNull(group.getGroupCode());
            requireCode(code, DESK_BUSINESS_CODE_RULE, DESK_BUSINESS_CODE_HINT, "分组", where, problems);
            // When the code is null, the location text shows "null".
            requireNotBlank(group.getGroupName(), "名称", where + "（" + code + "）", problems);
            // A null code is skipped here because requireCode already reported it.
            if (code != null && !groupCodes.add(code)) {
                problems.add(where + "：分组编码「" + code + "」在这份包里重复了（desk 按编码判新建还是覆盖，同码重复 = 整包拒收）");
            }
            // The node is written even when problems were found; any problem makes write throw, so
            // a partial node never reaches the caller.
            ObjectNode node = groups.addObject();
            node.put("code", code);
            node.put("name", StrUtil.trimToNull(group.getGroupName()));
            putText(node, "parentCode", topReference(group.getParentCode()));
            putText(node, "icon", group.getIcon());
            putText(node, "description", group.getDescription());
            // A missing sortOrder goes out as 0.
            node.put("sortOrder", group.getSortOrder() == null ? 0 : group.getSortOrder());
            if (StrUtil.isNotBlank(group.getColor())) {
                notes.dropped(DROP_GROUP_COLOR);
            }
        }
        ArrayNode functions = section.putArray("functions");
        // Sorting encodes function order as array position, since functions carry no sortOrder key
        // on the desk side.
        Set<String> functionCodes = new LinkedHashSet<>();
        for (Blueprint.FunctionNode function : sorted(business.getFunctions(), BY_FUNCTION_SORT)) {
            writeFunction(function, groupCodes, functions, notes, problems);
            String functionCode = StrUtil.trimToNull(function.getFunctionCode());
            if (functionCode != null && !functionCodes.add(functionCode)) {
                problems.add("business.functions（" + functionCode + "）：功能编码在这份包里重复了（desk 按编码判新建还是覆盖，同码重复 = 整包拒收）");
            }
        }
        return true;
    }

    private static void writeFunction(Blueprint.FunctionNode function, Set<String> groupCodes,
                                      ArrayNode into, CompatNotes notes, List<String> problems) {
        String code = StrUtil.trimToNull(function.getFunctionCode());
        String where = "business.functions（" + code + "）";
        requireCode(code, DESK_BUSINESS_CODE_RULE, DESK_BUSINESS_CODE_HINT, "功能", where, problems);
        requireNotBlank(function.getFunctionName(), "名称", where, problems);
        String groupCode = StrUtil.trimToNull(function.getGroupCode());
        // Only groups included in this export count. A well-formed groupCode that points at a
        // group outside this package is still a problem, as is a blank one.
        if (groupCode == null || !groupCodes.contains(groupCode)) {
            problems.add(where + "：所属分组「" + StrUtil.nullToDefault(groupCode, "没填")
                    + "」不在这份文件的分组清单里。desk 与它自己的后端都硬校验分组存在，这一条是整包拒收；"
                    + "要么这个功能在本组织挂到了不存在的分组上（到【业务管理】页把它挂回去），"
                    + "要么这次导出没带上它的分组");
        }
        ObjectNode node = into.addObject();
        node.put("code", code);
        node.put("name", StrUtil.trimToNull(function.getFunctionName()));
        // A null groupCode is omitted, but the node is still written; the problem above already
        // blocks the export.
        putText(node, "groupCode", groupCode);

        // Content functions become unstructured and carry a mediaKind; all others become
        // structured with no mediaKind key.
        boolean content = BusinessFunctionKind.isContent(function.getKind());
        node.put("dataKind", content ? DESK_UNSTRUCTURED : DESK_STRUCTURED);
        if (content) {
            node.put("mediaKind", mediaKindOf(function.getContentMode(), code, notes));
        }
        putText(node, "description", function.getDescription());
        putText(node, "icon", function.getIcon());

        // A schema object is always written, even when the function has no usable fields.
        writeSchema(function, content, node.putObject("schema"), notes);

        if (StrUtil.isNotBlank(function.getAgentDesc())) {
            notes.dropped(DROP_FUNCTION_AGENT_DESC);
        }
        // Null and zero are treated alike; only a nonzero limit counts as lost.
        if (function.getRecordLimit() != null && function.getRecordLimit() != 0) {
            notes.dropped(DROP_FUNCTION_RECORD_LIMIT);
        }
    }

    /**
     * INLINE maps to webpage and ATTACHMENT to file. Any other normalized value falls through to
     * file with a remark: null gets the "no carrier" wording, and every non-null leftover is
     * described as "both".
     */
    private static String mediaKindOf(String contentMode, String functionCode, CompatNotes notes) {
        String normalized = BusinessContentMode.normalize(contentMode);
        if ("INLINE".equals(normalized)) {
            return DESK_MEDIA_WEBPAGE;
        }
        if ("ATTACHMENT".equals(normalized)) {
            return DESK_MEDIA_FILE;
        }
        // 没写载体与「两者」都按 file 带过去，各留一条备注
        notes.remark(normalized == null
                ? "功能 " + functionCode + " 是内容型却没写载体（ATTACHMENT / INLINE / BOTH）：按 file（文件）带过去"
                : "功能 " + functionCode + " 的载体是「两者」（原件 + 正文），Cowork Desk 没有这一档：已按 file（文件）带过去，正文那一位在那边没有位置");
        return DESK_MEDIA_FILE;
    }

    /**
     * One remark per business section, emitted if any function or any of its fields has a
     * sortOrder.
     */
    private static void narrateOrdering(Blueprint.BusinessSection business, CompatNotes notes) {
        boolean carries = business.getFunctions().stream().anyMatch(function ->
                function.getSortOrder() != null || function.getFields().stream().anyMatch(field -> field.getSortOrder() != null));
        if (carries) {
            notes.remark("功能与字段的排序位在 Cowork Desk 那边没有对应键（分组与业务域有）：已按它排好数组顺序，那边就是按数组顺序渲染");
        }
    }

    /**
     * keys mirrors the output field order; titleKey is the first field marked as a title in sorted
     * order.
     */
    private static void writeSchema(Blueprint.FunctionNode function, boolean content, ObjectNode schema, CompatNotes notes) {
        schema.put("version", 1);
        ArrayNode fields = schema.putArray("fields");
        List<String> keys = new ArrayList<>();
        String titleKey = null;
        int titles = 0;
        for (Blueprint.FieldNode field : sorted(function.getFields(), BY_FIELD_SORT)) {
            String key = StrUtil.trimToNull(field.getFieldCode());
            // A field without a code is left out of both the output and keys, so it can never
            // become displayField.
            if (key == null) {
                notes.remark("功能 " + StrUtil.nullToDefault(function.getFunctionCode(), "（未署名）")
                        + " 有一个字段没有编码：desk 那边会整条丢弃，已不带");
                continue;
            }
            // Comparing through Integer.valueOf(1) treats a null isTitle as "not a title" without
            // unboxing.
            if (Integer.valueOf(1).equals(field.getIsTitle())) {
                titles++;
                if (titleKey == null) {
                    titleKey = key;
                }
            }
            keys.add(key);
            writeField(field, key, fields.addObject(), notes);
        }
        String who = StrUtil.nullToDefault(function.getFunctionCode(), "（未署名）");
        // For example, three title fields give titles = 3 and this remark, and displayField is the
        // first of them in sorted order.
        if (titles > 1) {
            notes.remark("功能 " + who + " 有 " + titles + " 个名称字段（本系统只许一个，发布口会拦）：displayField 取了第一个");
        }
        // With no title field, the first written field is used instead; with no fields at all,
        // displayField is omitted.
        if (titleKey != null) {
            schema.put("displayField", titleKey);
        } else if (!keys.isEmpty()) {
            schema.put("displayField", keys.get(0));
            notes.remark("功能 " + who + " 没填名称字段：desk 的 displayField 按它自己的回落规则取了第一个字段「" + keys.get(0) + "」");
        }
        // Content functions may legitimately have no fields, so only structured ones get this
        // remark.
        if (keys.isEmpty() && !content) {
            notes.remark("功能 " + who + " 没有采集字段：那边照样能建，但那是一格没有输入项的骨架，要在对方组织补齐字段才能录数据");
        }
    }

    private static void writeField(Blueprint.FieldNode field, String key, ObjectNode node, CompatNotes notes) {
        node.put("key", key);
        putText(node, "label", field.getFieldName());
        writeFieldType(field, key, node, notes);
        // Null flags are omitted rather than written as false.
        putFlag(node, "required", field.getRequired());
        putFlag(node, "showInList", field.getListVisible());
        putFlag(node, "searchable", field.getQueryable());
        if (field.getMaxLength() != null) {
            node.put("maxLength", field.getMaxLength());
        }
        writeOptions(field, key, node, notes);
        if (StrUtil.isNotBlank(field.getPattern())) {
            notes.dropped(DROP_FIELD_PATTERN);
        }
        if (StrUtil.isNotBlank(field.getDefaultValue())) {
            notes.dropped(DROP_FIELD_DEFAULT);
        }
    }

    /**
     * A missing type leaves the node without a "type" key and only adds a remark.
     */
    private static void writeFieldType(Blueprint.FieldNode field, String key, ObjectNode node, CompatNotes notes) {
        String raw = StrUtil.trimToNull(field.getFieldType());
        if (raw == null) {
            notes.remark("字段 " + key + " 没有类型：desk 那边会带着一个没有类型的字段，落库时可能被它自己的后端拒掉");
            return;
        }
        // A null result means the raw type is unrecognised; it is then passed through lowercased,
        // e.g. "Rating" becomes "rating".
        String nativeCode = BusinessFieldType.normalize(raw);
        if (nativeCode == null) {
            // 不认的类型不替换，按字面小写带过去
            node.put("type", raw.toLowerCase(Locale.ROOT));
            notes.remark("字段 " + key + " 的类型「" + raw + "」本系统不认，按字面小写带过去了：那边只把类型交给它的后端判，这一行可能导入失败");
            return;
        }
        node.put("type", DESK_FIELD_TYPES.get(nativeCode));
        // The type is already written as text; the remark records the validation that is lost with
        // it.
        if ("URL".equals(nativeCode)) {
            // 链接按 text 带过去，本系统对链接值的校验在那边不存在
            notes.remark("字段 " + key + " 是链接类型，Cowork Desk 只有八档而没有「链接」：已按 text 带过去，"
                    + "只允许 http / https 那条值校验跟着没了");
        }
    }

    private static void writeOptions(Blueprint.FieldNode field, String key, ObjectNode node, CompatNotes notes) {
        // Looks up the raw type again; for an unrecognised type this can be null, and then missing
        // options produce no remark.
        BusinessFieldType type = BusinessFieldType.of(field.getFieldType());
        if (StrUtil.isBlank(field.getOptionsJson())) {
            // 选择型字段却没有候选项：对方能收进去，界面上是一个空下拉
            if (type != null && type.requiresOptions()) {
                notes.remark("字段 " + key + " 是" + type.getLabel() + "却没有选项清单：那边会渲染出一个空下拉"
                        + "（用户以为这栏不能填，于是空着提交）");
            }
            return;
        }
        JSONArray options;
        // On a parse failure the exception message is quoted in the remark and no enum is written.
        try {
            options = JSONUtil.parseArray(field.getOptionsJson());
        } catch (Exception e) {
            notes.remark("字段 " + key + " 的选项清单不是合法 JSON，desk 那边拿不到候选项（解析失败: " + e.getMessage() + "）");
            return;
        }
        ArrayNode values = JsonNodeFactory.instance.arrayNode();
        Set<String> seen = new LinkedHashSet<>();
        // An element can be an object, whose "value" is used, or a scalar, which is stringified.
        // For example, [{"value":"a","label":"A"}, "b", {"value":"a"}] yields enum ["a","b"] and
        // records the label as dropped once.
        for (Object item : options) {
            String value;
            if (item instanceof JSONObject option) {
                value = StrUtil.trimToNull(option.getStr("value"));
            } else {
                value = StrUtil.trimToNull(String.valueOf(item));
            }
            // Trimmed duplicates are skipped with first occurrence winning, and a duplicate's
            // label is never examined.
            if (value != null && seen.add(value)) {
                // A label equal to its trimmed value loses nothing, so only differing labels are
                // recorded as dropped.
                if (item instanceof JSONObject option
                        && option.getStr("label") != null
                        && !value.equals(StrUtil.trim(option.getStr("label")))) {
                    // 选项在 desk 是字符串数组，label 没地方放：只有它和 value 不同才算真丢
                    notes.dropped(DROP_FIELD_OPTION_LABEL);
                }
                values.add(value);
            }
        }
        // If no element yields a value, no enum key is written at all.
        if (values.isEmpty()) {
            notes.remark("字段 " + key + " 的选项清单里没有一项带 value：desk 那边拿不到候选项");
            return;
        }
        node.set("enum", values);
    }

    private static boolean writeSpec(Blueprint.SpecSection spec, ObjectNode modules,
                                     CompatNotes notes, List<String> problems) {
        // getDomains() must be non-null. Items live inside domains, so a spec with no domains
        // contributes nothing.
        if (spec == null || spec.getDomains().isEmpty()) {
            return false;
        }
        ObjectNode section = modules.putObject("spec");
        ArrayNode domains = section.putArray("domains");
        ArrayNode items = section.putArray("items");
        // Used only for duplicate detection; items take their domainCode from the enclosing
        // domain, so no cross-reference check is needed.
        Set<String> domainCodes = new LinkedHashSet<>();
        int seq = 0; // 条目在 items 数组里的序号，只用于报错定位
        for (Blueprint.DomainNode domain : spec.getDomains()) {
            // Uses the raw, untrimmed code for the location text.
            String where = "spec.domains（" + domain.getCategoryCode() + "）";
            String code = StrUtil.trimToNull(domain.getCategoryCode());
            requireCode(code, DESK_DOMAIN_CODE_RULE, DESK_DOMAIN_CODE_HINT, "业务域", where, problems);
            requireNotBlank(domain.getCategoryName(), "名称", where, problems);
            if (code != null && !domainCodes.add(code)) {
                problems.add(where + "：业务域编码在这份包里重复了（desk 按编码判新建还是覆盖，同码重复 = 整包拒收）");
            }
            ObjectNode node = domains.addObject();
            node.put("code", code);
            node.put("name", StrUtil.trimToNull(domain.getCategoryName()));
            putText(node, "parentCode", topReference(domain.getParentCode()));
            putText(node, "mapDesc", domain.getMapDesc());
            node.put("sortOrder", domain.getSortOrder() == null ? 0 : domain.getSortOrder());

            for (Blueprint.SpecItemNode item : domain.getItems()) {
                // seq runs across all domains and matches the item's index in the flat items
                // array. For example, domain A with two items uses 0 and 1, and the first item of
                // domain B gets 2.
                String itemWhere = "spec.items[" + (seq++) + "]（域 " + code + "）";
                requireNotBlank(item.getTitle(), "规范标题", itemWhere, problems);
                requireNotBlank(item.getStatement(), "规范陈述", itemWhere, problems);
                requireNotBlank(item.getItemType(), "条目类型", itemWhere, problems);
                ObjectNode row = items.addObject();
                putText(row, "domainCode", code);
                putText(row, "itemType", item.getItemType());
                putText(row, "title", item.getTitle());
                putText(row, "statement", item.getStatement());
                putText(row, "payloadJson", item.getPayloadJson());
                putText(row, "scope", item.getScope());
                putText(row, "appliesTo", item.getAppliesTo());
                putText(row, "strength", item.getStrength());
                if (item.getPriority() != null) {
                    row.put("priority", item.getPriority());
                }
                // Every item is exported as published, whatever its source status.
                row.put("status", DESK_STATUS_PUBLISHED);
                if (StrUtil.isNotBlank(item.getEvidenceJson())) {
                    notes.dropped(DROP_ITEM_EVIDENCE);
                }
            }
        }
        // Emitted once if any item was written.
        if (seq > 0) {
            notes.remark("条目的 originSpecCode 没带：本系统蓝图刻意不含 specCode（那是本组织的行号，搬到别处只是无意义的撞码），那边导入后由它自己发码");
        }
        return true;
    }

    /** 编码缺失或不满足 desk 的编码规则时记一条问题。 */
    private static void requireCode(String code, String rule, String hint, String label, String where,
                                    List<String> problems) {
        // A null code gets only the "missing" message; the format check is skipped.
        if (code == null) {
            problems.add(where + "：" + label + "编码没填（编码在 desk 那边是必填，整包拒收）");
            return;
        }
        // matches requires the whole string to match. "x" fails on length and gets the extra
        // explanation, while "X1" gets only the rule hint.
        if (!code.matches(rule)) {
            // 单字符编码本系统允许而 desk 不收，单独说明原因
            String hintTail = code.length() < 2
                    ? "：本系统允许 1 个字符的编码而它要求至少 2 个，要么在本组织把这一格改成更长的编码，"
                    + "要么这次别勾它"
                    : "";
            problems.add(where + "：" + label + "编码「" + code + "」不满足 Cowork Desk 的编码规则（" + hint
                    + "），对面会把整包拒收" + hintTail);
        }
    }

    private static void requireNotBlank(String value, String label, String where, List<String> problems) {
        // Blank includes whitespace-only values.
        if (StrUtil.isBlank(value)) {
            problems.add(where + "：" + label + "是空的（desk 的解析层要求这一格非空，整包拒收）");
        }
    }

    /**
     * 整包拒收：各条问题自带位置与原因，最多列出 {@link #MAX_PROBLEMS} 条，其余只报数量。
     */
    private static void refuse(List<String> problems) {
        // For example, 11 problems show the first 8, and the tail reports the remaining 3.
        List<String> shown = problems.subList(0, Math.min(MAX_PROBLEMS, problems.size()));
        String tail = problems.size() > MAX_PROBLEMS ? "；另有 " + (problems.size() - MAX_PROBLEMS) + " 处同类问题" : "";
        throw new IllegalArgumentException("这份蓝图按 Cowork Desk 规范导出来会被对面整包拒收，所以现在不出这个文件："
                + String.join("；", shown) + tail);
    }

    private static void putText(ObjectNode node, String key, String value) {
        // Values are trimmed, and blank ones are left out entirely rather than written as null or
        // empty strings.
        String trimmed = StrUtil.trimToNull(value);
        if (trimmed != null) {
            node.put(key, trimmed);
        }
    }

    /** null 不往出带；0 / 1 转成布尔值。 */
    private static void putFlag(ObjectNode node, String key, Integer flag) {
        if (flag != null) {
            // Only 1 becomes true; any other non-null value, such as 2, becomes false.
            node.put(key, flag == 1);
        }
    }

    /** 父级为空或为置顶值 "0" 时不带 parentCode。 */
    private static String topReference(String parentCode) {
        String trimmed = StrUtil.trimToNull(parentCode);
        // Both null and blank also count as top level, so " 0 " is treated as no parent.
        return trimmed == null || "0".equals(trimmed) ? null : trimmed;
    }

    private static <T> List<T> sorted(List<T> rows, Comparator<T> bySortOrder) {
        // Sorts a copy so the blueprint's own list is never reordered.
        List<T> out = new ArrayList<>(rows);
        out.sort(bySortOrder);
        return out;
    }
}
