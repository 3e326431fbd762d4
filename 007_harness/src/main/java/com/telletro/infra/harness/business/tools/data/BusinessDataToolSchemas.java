/*
 * Builds the tool-call contract for one business function: the names, JSON-schema parameter maps
 * and prompt descriptions of its save and delete tools, plus helpers that check and convert the
 * arguments a call brings back. Tool names come from the function code. The save schema merges
 * tool-level parameters (recordNo, plus filePath and/or content when the function's kind and
 * content mode call for them) with one property per attached field. The same field list passed to
 * unknownKeys and toDataJson decides which keys a call may use and which are stored. Everything is
 * static and stateless, so callers pass the function and its fields on every call.
 */
package com.telletro.infra.harness.business.tools.data;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.enums.BusinessFieldType;
import com.telletro.infra.harness.business.enums.BusinessFunctionKind;
import com.telletro.infra.harness.business.support.BusinessMetaValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BusinessDataToolSchemas {

    /**
     * Tool-level parameter names: unknownKeys counts them as declared, but toDataJson never copies
     * them into the data JSON unless a field happens to use the same code.
     */
    public static final String PARAM_RECORD_NO = "recordNo";
    public static final String PARAM_FILE_PATH = "filePath";
    public static final String PARAM_CONTENT = "content";

    /**
     * Upper bound on how many option values go into a SELECT field's enum.
     */
    private static final int OPTION_ENUM_MAX = 30;
    /**
     * Character cap for each field description and for the agent description quoted in
     * saveDescription.
     */
    private static final int DESCRIPTION_MAX = 200;
    /**
     * Checked before the regex, so 48, not the regex's 64, is the real length limit for a function
     * code.
     */
    private static final int CODE_MAX = 48;

    private BusinessDataToolSchemas() {
    }

    public static String saveToolName(BusinessFunctionEntity function) {
        return toolName(function, "save");
    }

    public static String deleteToolName(BusinessFunctionEntity function) {
        return toolName(function, "delete");
    }

    /**
     * Returns null when the function is null or its trimmed code is blank, longer than 48, or not
     * lowercase-led with only lowercase letters, digits and underscores, so callers must treat
     * null as no tool. Example: "expense_claim" gives "business_expense_claim_save", while
     * "Expense" gives null.
     */
    private static String toolName(BusinessFunctionEntity function, String action) {
        String code = function == null ? null : StrUtil.trimToNull(function.getFunctionCode());
        if (code == null || code.length() > CODE_MAX) {
            return null;
        }
        if (!code.matches("^[a-z][a-z0-9_]{0,63}$")) {
            return null;
        }
        return "business_" + code + "_" + action;
    }

    /**
     * 工具级参数名：
     * <ul>
     *   <li>承载：{@value #PARAM_FILE_PATH}，见 {@link #acceptsFile}。</li>
     *   <li>内联：{@value #PARAM_CONTENT}，见 {@link #acceptsContent}。</li>
     * </ul>
     * 二者不互斥，各按功能的内容模式声明。
     *
     * @return 该功能应声明的工具级参数名（有序，{@value #PARAM_RECORD_NO} 恒首位）
     */
    public static List<String> toolLevelParams(BusinessFunctionEntity function) {
        // Keeps recordNo first, and filePath ahead of content when both apply.
        List<String> names = new ArrayList<>();
        names.add(PARAM_RECORD_NO);
        if (acceptsFile(function)) {
            names.add(PARAM_FILE_PATH);
        }
        if (acceptsContent(function)) {
            names.add(PARAM_CONTENT);
        }
        return names;
    }

    /** 是否声明承载 {@value #PARAM_FILE_PATH}：内容类功能且内容模式需要文件。 */
    public static boolean acceptsFile(BusinessFunctionEntity function) {
        // Unlike toolName, this needs a non-null function and throws NullPointerException
        // otherwise; acceptsFile and acceptsContent can both be true for the same function.
        return BusinessFunctionKind.isContent(function.getKind())
                && BusinessMetaValidator.requiresFile(function.getContentMode());
    }

    /** 是否声明内联 {@value #PARAM_CONTENT}：内容类功能且内容模式需要正文。 */
    public static boolean acceptsContent(BusinessFunctionEntity function) {
        return BusinessFunctionKind.isContent(function.getKind())
                && BusinessMetaValidator.requiresContent(function.getContentMode());
    }

    /**
     * Field properties are added after the tool-level ones, so a field coded recordNo, filePath or
     * content replaces that entry. Required lists required field codes first, then filePath and
     * content; recordNo is never required because leaving it blank means create.
     */
    public static Map<String, Object> saveSchema(BusinessFunctionEntity function, List<BusinessFieldEntity> fields) {
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();

        // recordNo：空 = 新增；填了 = 改这一条
        properties.put(PARAM_RECORD_NO, Map.of(
                "type", "string",
                "description", "记录编号：新建<em>留空</em>；填了就是改这一条（改前先按只读工具确认过编号）。"
                        + "编号由服务端生成，不接受自定义，也不要拿别的记录的编号来试"));

        // Computed once so the same answer drives both the property entries and the required
        // entries below.
        boolean acceptsFile = acceptsFile(function);
        boolean acceptsContent = acceptsContent(function);
        // 承载：已发布成果物的沙箱路径
        if (acceptsFile) {
            properties.put(PARAM_FILE_PATH, Map.of(
                    "type", "string",
                    "description", "要归集为本条记录附件的文件：<b>本任务内已经发布给用户的沙箱路径</b>"
                            + "（publish_file_artifact 的 filePath）。不接受存储记录 ID，也不接受没发布过的路径"));
        }
        // 内联：AI 写的正文
        if (acceptsContent) {
            properties.put(PARAM_CONTENT, Map.of(
                    "type", "string",
                    "description", "内联正文（HTML / Markdown / 长文）"));
        }

        // 业务字段 = 这个功能挂的 field
        for (BusinessFieldEntity field : safeFields(fields)) {
            String type = schemaType(field);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("type", type);
            entry.put("description", fieldDescription(field));
            // SELECT 字段带上枚举取值
            List<String> enums = optionValues(field);
            if (!enums.isEmpty()) {
                entry.put("enum", enums);
            }
            // Map.copyOf rejects null keys, so a field with a null code throws here; with
            // duplicate codes the later field's property wins.
            properties.put(field.getFieldCode(), Map.copyOf(entry));
            if (BusinessMetaValidator.isOn(field.getRequired())) {
                required.add(field.getFieldCode());
            }
        }
        // When declared, the file path and inline content are always required on save, whatever
        // the field flags say.
        if (acceptsFile) {
            required.add(PARAM_FILE_PATH);
        }
        if (acceptsContent) {
            required.add(PARAM_CONTENT);
        }

        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", Map.copyOf(properties));
        schema.put("required", List.copyOf(required));
        return Map.copyOf(schema);
    }

    /** 删除只收一个 recordNo，形状和业务字段无关，所以不依赖 fields。 */
    public static Map<String, Object> deleteSchema() {
        // Unlike save, recordNo is required here, because delete has no create case.
        return Map.of(
                "type", "object",
                "properties", Map.of(PARAM_RECORD_NO, Map.of(
                        "type", "string",
                        "description", "要删除的记录编号（来自只读查询的回执，不是拼出来的）")),
                "required", List.of(PARAM_RECORD_NO));
    }

    /**
     * Lists required fields by display name, read from the same field list as saveSchema, so the
     * text matches the schema's required entries.
     */
    public static String saveDescription(BusinessFunctionEntity function, List<BusinessFieldEntity> fields) {
        StringBuilder sb = new StringBuilder("新建或修改一条「");
        sb.append(StrUtil.blankToDefault(function.getFunctionName(), function.getFunctionCode())).append("」记录。");
        String agentDesc = StrUtil.trimToNull(function.getAgentDesc());
        if (agentDesc != null) {
            sb.append("参数就是这个功能的字段（").append(StrUtil.maxLength(agentDesc, DESCRIPTION_MAX)).append("）。");
        } else {
            sb.append("参数就是这个功能的字段。");
        }
        sb.append("必填：").append(requiredNames(fields)).append("。");
        sb.append("新建不填 recordNo，填了就是改那一条。写入需用户确认。");
        return sb.toString();
    }

    public static String deleteDescription(BusinessFunctionEntity function) {
        return "删除一条「" + StrUtil.blankToDefault(function.getFunctionName(), function.getFunctionCode())
                + "」记录（软删，存量数据不再出现在列表里，但附件文件不删）。必须先按只读工具确认编号对应的就是用户说的那一条，删除需用户确认。";
    }

    /**
     * Skips blank codes and keeps list order; duplicates are not removed.
     */
    public static List<String> fieldCodes(List<BusinessFieldEntity> fields) {
        List<String> codes = new ArrayList<>();
        for (BusinessFieldEntity field : safeFields(fields)) {
            if (StrUtil.isNotBlank(field.getFieldCode())) {
                codes.add(field.getFieldCode());
            }
        }
        return codes;
    }

    /**
     * AI 多传的键（既不是合法字段编码，也不是工具级参数）。
     * 工具级参数（{@code recordNo} / {@code filePath} / {@code content}）不算多传，按功能声明。
     */
    public static List<String> unknownKeys(BusinessFunctionEntity function,
                                           List<BusinessFieldEntity> fields,
                                           Map<String, Object> args) {
        // The declared set follows the function's own tool-level parameters, so a filePath sent to
        // a function that takes no file is reported as unknown.
        Set<String> declared = new LinkedHashSet<>(fieldCodes(fields));
        declared.addAll(toolLevelParams(function));
        List<String> unknown = new ArrayList<>();
        if (args == null) {
            return unknown;
        }
        // Reports keys in the argument map's iteration order and ignores null keys.
        for (String key : args.keySet()) {
            if (key != null && !declared.contains(key)) {
                unknown.add(key);
            }
        }
        return unknown;
    }

    /**
     * Keeps only declared field codes. Example: {title:"A", tags:["x","y"], recordNo:"R1", note:"
     * "} with fields title, tags and note gives {"title":"A","tags":["x","y"]}.
     */
    public static String toDataJson(List<BusinessFieldEntity> fields, Map<String, Object> args) {
        JSONObject values = new JSONObject();
        if (args == null) {
            return values.toString();
        }
        Set<String> declared = new LinkedHashSet<>(fieldCodes(fields));
        for (Map.Entry<String, Object> entry : args.entrySet()) {
            String key = entry.getKey();
            if (key == null || !declared.contains(key)) {
                continue;
            }
            Object raw = entry.getValue();
            // Null and whitespace-only strings are dropped, so the key is absent from the result
            // rather than stored empty.
            if (raw == null || (raw instanceof String text && text.isBlank())) {
                continue;
            }
            // Collections are copied element by element into a JSONArray, matching the array type
            // MULTI_SELECT fields declare; other values are set as they are.
            values.set(key, raw instanceof Collection<?> list ? toArray(list) : raw);
        }
        return values.toString();
    }

    private static JSONArray toArray(Collection<?> list) {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            array.put(item);
        }
        return array;
    }

    private static String schemaType(BusinessFieldEntity field) {
        // Anything other than MULTI_SELECT or SWITCH, including a null result from of, falls
        // through to "string".
        BusinessFieldType type = BusinessFieldType.of(field.getFieldType());
        if (type == BusinessFieldType.MULTI_SELECT) {
            return "array";
        }
        if (type == BusinessFieldType.SWITCH) {
            return "boolean";
        }
        return "string";
    }

    /**
     * Example: name "Amount", max length 10, required gives "Amount（label，hint） 上限 10 字，必填", and
     * the whole text is capped at 200 characters.
     */
    private static String fieldDescription(BusinessFieldEntity field) {
        StringBuilder sb = new StringBuilder();
        sb.append(StrUtil.blankToDefault(field.getFieldName(), field.getFieldCode()));
        BusinessFieldType type = BusinessFieldType.of(field.getFieldType());
        if (type != null) {
            // 类型名与该类型的校验提示
            sb.append("（").append(type.getLabel()).append("，").append(type.getValidateHint()).append("）");
        }
        // A zero or negative max length is treated as no limit and left out.
        if (field.getMaxLength() != null && field.getMaxLength() > 0) {
            sb.append(" 上限 ").append(field.getMaxLength()).append(" 字");
        }
        if (StrUtil.isNotBlank(field.getPattern())) {
            sb.append("，格式 ").append(field.getPattern());
        }
        if (BusinessMetaValidator.isOn(field.getRequired())) {
            sb.append("，必填");
        }
        return StrUtil.maxLength(sb.toString(), DESCRIPTION_MAX);
    }

    private static List<String> optionValues(BusinessFieldEntity field) {
        BusinessFieldType type = BusinessFieldType.of(field.getFieldType());
        // Only SELECT fields with non-blank options JSON get an enum; all other fields get an
        // empty list and no enum key.
        if (type != BusinessFieldType.SELECT || StrUtil.isBlank(field.getOptionsJson())) {
            return List.of();
        }
        List<String> values = new ArrayList<>();
        try {
            JSONArray options = JSONUtil.parseArray(field.getOptionsJson());
            for (Object item : options) {
                // Non-object items and options with a blank value are skipped and do not count
                // toward the cap of 30.
                if (item instanceof JSONObject option) {
                    String value = StrUtil.trimToNull(option.getStr("value"));
                    if (value != null) {
                        values.add(value);
                    }
                }
                // 枚举最多取 OPTION_ENUM_MAX 个
                if (values.size() >= OPTION_ENUM_MAX) {
                    break;
                }
            }
        } catch (Exception ignored) {
            // 选项 JSON 解析失败就不写枚举
            return List.of();
        }
        return values;
    }

    private static String requiredNames(List<BusinessFieldEntity> fields) {
        List<String> names = new ArrayList<>();
        for (BusinessFieldEntity field : safeFields(fields)) {
            if (BusinessMetaValidator.isOn(field.getRequired())) {
                names.add(StrUtil.blankToDefault(field.getFieldName(), field.getFieldCode()));
            }
        }
        // Returns "无" when nothing is required; otherwise names joined with "、", each falling back
        // to its field code.
        return names.isEmpty() ? "无" : String.join("、", names);
    }

    /**
     * A null field list behaves as empty, so the schema then holds only tool-level parameters and
     * nothing is required except filePath or content.
     */
    private static List<BusinessFieldEntity> safeFields(List<BusinessFieldEntity> fields) {
        return fields == null ? List.of() : fields;
    }
}
