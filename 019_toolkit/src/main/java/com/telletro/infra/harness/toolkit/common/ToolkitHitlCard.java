/*
 * Builds the plain-text body of a human-in-the-loop approval card from a tool name and its raw
 * call arguments, plus texts for confirmations not bound to a tool and a risk level. hitlDetails
 * sorts each argument into key slots, batch lists or others, renders them through appendParams and
 * the recursive appendCollection, appends an injection warning checked by ToolkitContentTrust over
 * argsText, and clips the whole body. Every shown value passes through oneLine, so each parameter
 * stays on one line with a length cap. All methods are static and keep no state between calls.
 */
package com.telletro.infra.harness.toolkit.common;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 人在环审批卡片的文案构造：标题、参数详情（关键参数 / 批量清单 / 其它参数）以及注入特征警示。
 * 参数值由服务端从调用参数原样取出拼接，不经模型改写。
 */
public final class ToolkitHitlCard {

    /** 关键槽位参数名：命中者归入"关键参数"优先显示。匹配时键名转小写并去掉 _ 后比对。 */
    private static final List<String> KEY_SLOTS = List.of(
            "purpose", "to", "recipients", "recipient", "cc",
            "addr", "address", "host", "hostname", "port", "user", "username",
            "url", "bucket", "path", "filepath", "file", "directory",
            "sql", "command", "script", "statement",
            "connector_id", "connectorid", "datasource_id", "datasourceid",
            "jobid", "job_id", "id", "name");

    /** 单个参数值渲染上限（字符数，截断后提示原长度）。 */
    private static final int VALUE_MAX_CHARS = 300;
    /**
     * Per-item character cap that oneLine applies to each batch row, including the summary of an
     * item whose sub-lists were replaced by count placeholders.
     */
    private static final int ELEMENT_MAX_CHARS = 300;
    /** 批量参数每层最多逐项列出的项数。 */
    private static final int ELEMENTS_MAX = 20;
    /** 批量下钻深度：0 = 顶层批量参数逐项；1 = 逐项内部第一层结构化子数组。再深的不下钻。 */
    private static final int COLLECTION_DEPTH_MAX = 1;
    /** 卡片正文总字数上限，超出部分截断并标明未展示的字数。 */
    private static final int TOTAL_MAX_CHARS = 8_000;

    private ToolkitHitlCard() {
    }

    /**
     * 人审卡片首行：有描述时显示单行化的描述，否则显示工具名，后跟括号中的工具名。
     */
    public static String hitlActionTitle(String toolName, String description) {
        // A null or blank description falls back to the tool name, so the title then shows the
        // name twice, e.g. 执行工具「query」（query）; a real description is flattened and capped at 120
        // characters.
        String desc = description == null || description.isBlank() ? toolName : oneLine(description, 120);
        return "执行工具「" + desc + "」（" + toolName + "）";
    }

    /**
     * 人审卡片详情体：依次为关键参数、批量参数、其它参数，最后视情况追加注入特征警示。
     */
    public static String hitlDetails(String toolName, Map<String, Object> args) {
        // A null map is treated as empty, which gives the "no parameters submitted" line below and
        // an empty text for the injection check.
        Map<String, Object> safe = args == null ? Map.of() : args;
        StringBuilder sb = new StringBuilder();
        sb.append("工具（注册名）：").append(oneLine(toolName, 120)).append('\n');
        sb.append("参数（以下内容由服务端从本次调用参数原样取出，未经模型改写）：\n");
        Map<String, Object> keySlots = new LinkedHashMap<>();
        Map<String, Object> batches = new LinkedHashMap<>();
        Map<String, Object> others = new LinkedHashMap<>();
        // The batch test runs first, so a list under a key-slot name such as to=[a,b] goes to the
        // batch section; within each section entries keep the source map's iteration order.
        for (Map.Entry<String, Object> e : safe.entrySet()) {
            if (isBatch(e.getValue())) {
                // 数组/集合参数一律按批量清单逐项列出，即使键名命中关键槽位。
                batches.put(e.getKey(), e.getValue());
            } else if (isKeySlot(e.getKey())) {
                keySlots.put(e.getKey(), e.getValue());
            } else {
                others.put(e.getKey(), e.getValue());
            }
        }
        // Sections are emitted as key slots, batches, then others; the callees skip empty
        // sections, so an empty argument map yields only the header lines and the notice.
        appendParams(sb, "关键参数（决定这次操作落到哪里）", keySlots);
        appendBatches(sb, batches);
        appendParams(sb, "其它参数", others);
        if (safe.isEmpty()) {
            sb.append("（本次调用未提交任何参数）\n");
        }
        // The warning check runs on argsText, which holds the full untruncated values including
        // nested list contents, so text past a 300-character cut is still checked.
        // The warning is added after clipping so that a long body cannot cut it off.
        StringBuilder warn = new StringBuilder();
        appendInjectionWarning(warn, argsText(safe));
        String body = clip(sb.toString());
        return warn.isEmpty() || body.endsWith("\n") ? body + warn : body + "\n" + warn;
    }

    /**
     * 参数文本：每参数一行 {@code key=值}，值按原样拼接（null 输出为 "null"）。
     */
    public static String argsText(Map<String, Object> args) {
        // Values go through StringBuilder.append(Object), so null prints as "null" and collections
        // or maps use their toString; no flattening or truncation is applied.
        StringBuilder sb = new StringBuilder();
        (args == null ? Map.<String, Object>of() : args).forEach(
                (k, v) -> sb.append(k).append('=').append(v).append('\n'));
        return sb.toString();
    }

    /**
     * 确认动作的文本：{@code action} 与 {@code details} 以换行拼接，null 视为空串。
     */
    public static String confirmActionText(String action, String details) {
        return (action == null ? "" : action) + "\n" + (details == null ? "" : details);
    }

    /**
     * 未绑定工具的确认卡片正文：明确标注内容为模型自述、服务端无法核验。
     */
    public static String confirmActionDetails(String action, String details) {
        StringBuilder sb = new StringBuilder();
        sb.append("以下为模型自述内容，服务端无法核对其真实性：\n");
        sb.append("模型描述的操作：").append(oneLine(action, VALUE_MAX_CHARS)).append('\n');
        if (details != null && !details.isBlank()) {
            sb.append("模型提供的详情：").append(oneLine(details, VALUE_MAX_CHARS)).append('\n');
        }
        sb.append("注意：本次确认没有绑定具体工具，确认后模型仍会自行选择下一步调用哪个工具，"
                + "请以随后实际出现的工具名与参数为准。\n");
        // The check covers the raw joined action and details, not the truncated lines shown above.
        appendInjectionWarning(sb, confirmActionText(action, details));
        return clip(sb.toString());
    }

    /**
     * 动作风险等级：声明值缺省/非法归 medium；文本命中注入特征一律升为 high。
     */
    public static String resolveRiskLevel(String declared, String text) {
        // Normalization example: " HIGH " becomes "high", while null, "" or "critical" fall back
        // to "medium".
        String level = declared == null ? "" : declared.trim().toLowerCase();
        if (!"low".equals(level) && !"medium".equals(level) && !"high".equals(level)) {
            level = "medium";
        }
        // An injection signal overrides any declared level, so a declared "low" still returns
        // "high".
        if (ToolkitContentTrust.containsInjectionSignal(text)) {
            return "high";
        }
        return level;
    }

    /**
     * Writes one "- key = value" line per entry; String.valueOf turns null into "null" before
     * oneLine caps the value at 300 characters.
     */
    private static void appendParams(StringBuilder sb, String title, Map<String, Object> params) {
        if (params.isEmpty()) {
            return;
        }
        sb.append(title).append("：\n");
        for (var e : params.entrySet()) {
            sb.append("- ").append(displayKey(e.getKey())).append(" = ")
                    .append(oneLine(String.valueOf(e.getValue()), VALUE_MAX_CHARS)).append('\n');
        }
    }

    private static void appendBatches(StringBuilder sb, Map<String, Object> batches) {
        if (batches.isEmpty()) {
            return;
        }
        for (var e : batches.entrySet()) {
            // Each top-level batch starts the recursion at depth 0, with the collection or array
            // first copied into a list.
            appendCollection(sb, e.getKey(), asList(e.getValue()), 0);
        }
    }

    /**
     * 批量集合逐项渲染：
     * <ul>
     *   <li>每项一行，先写表头（总项数）再逐项列出；</li>
     *   <li>元素为 Map 且含由 Map 组成的子数组、深度未到上限时，行内以
     *       {@code 【共 N 项，逐条列在下方】} 占位，子数组在下方逐条展开；</li>
     *   <li>每层最多列出 {@link #ELEMENTS_MAX} 项，未列出的项显式计数。</li>
     * </ul>
     */
    private static void appendCollection(StringBuilder sb, String key, List<?> items, int depth) {
        // Indentation grows two spaces per level; depth 0 writes a section header while deeper
        // lists write an indented bullet line.
        String indent = "  ".repeat(depth);
        if (depth == 0) {
            sb.append("批量清单（").append(displayKey(key)).append("：共 ").append(items.size())
                    .append(" 项，逐项列出）：\n");
        } else {
            sb.append(indent).append(bullet(depth)).append(key)
                    .append("（共 ").append(items.size()).append(" 项，逐项列出）：\n");
        }
        // At most ELEMENTS_MAX items are listed per level: for 25 items, rows [1] to [20] are
        // shown and a trailer reports 5 not listed.
        int shown = Math.min(items.size(), ELEMENTS_MAX);
        for (int i = 0; i < shown; i++) {
            Object item = items.get(i);
            // Sub-lists are only looked up below COLLECTION_DEPTH_MAX, so with a limit of 1 a
            // top-level item expands its sub-lists once, while items at depth 1 print them inline
            // through toString.
            Map<String, List<?>> nested = depth < COLLECTION_DEPTH_MAX ? objectCollectionsOf(item) : Map.of();
            // Indices are one-based; the summary swaps each expanded sub-list for a count
            // placeholder before flattening.
            sb.append(indent).append(bullet(depth)).append(key).append('[').append(i + 1).append("] = ")
                    .append(oneLine(String.valueOf(inlineWithPlaceholders(item, nested)), ELEMENT_MAX_CHARS))
                    .append('\n');
            for (Map.Entry<String, List<?>> c : nested.entrySet()) {
                // The child key carries the full path, e.g. items[3].rows, so a nested row reads
                // items[3].rows[1] = {...}.
                appendCollection(sb, key + "[" + (i + 1) + "]." + c.getKey(), c.getValue(), depth + 1);
            }
        }
        if (items.size() > shown) {
            sb.append(indent).append(bullet(depth)).append("…").append(key)
                    .append(" 还有 ").append(items.size() - shown).append(" 项未列出（共 ").append(items.size())
                    .append(" 项，本卡每层只列前 ").append(ELEMENTS_MAX).append(" 项）\n");
        }
    }

    private static String bullet(int depth) {
        return depth == 0 ? "- " : "· ";
    }

    /** 元素里的结构化子列表（Map 值为集合/数组且含 Map 元素）。 */
    private static Map<String, List<?>> objectCollectionsOf(Object item) {
        // Only Map elements can contribute sub-lists; any other element yields no nesting.
        if (!(item instanceof Map<?, ?> m)) {
            return Map.of();
        }
        Map<String, List<?>> nested = new LinkedHashMap<>();
        for (var e : m.entrySet()) {
            Object v = e.getValue();
            // A value qualifies when it is a collection or array holding at least one Map; a list
            // of plain strings such as tags=[a,b] stays inline.
            if (isBatch(v) && asList(v).stream().anyMatch(Map.class::isInstance)) {
                nested.put(String.valueOf(e.getKey()), asList(v));
            }
        }
        return nested;
    }

    /** 元素行内摘要：有子数组的键，其值换成项数占位，子数组另行逐条列出。 */
    private static Object inlineWithPlaceholders(Object item, Map<String, List<?>> nested) {
        // Without sub-lists the item is returned as is; otherwise a new ordered map is built,
        // leaving the argument map itself unmodified.
        if (nested.isEmpty() || !(item instanceof Map<?, ?> m)) {
            return item;
        }
        Map<Object, Object> copy = new LinkedHashMap<>();
        for (var e : m.entrySet()) {
            // Keys are looked up via String.valueOf, the same form objectCollectionsOf used when
            // filling the nested map.
            List<?> sub = nested.get(String.valueOf(e.getKey()));
            copy.put(e.getKey(), sub == null ? e.getValue()
                    : "【共 " + sub.size() + " 项，逐条列在下方】");
        }
        return copy;
    }

    private static boolean isBatch(Object v) {
        // Primitive and object arrays both count as batches; null never does.
        return v instanceof Collection || (v != null && v.getClass().isArray());
    }

    private static List<?> asList(Object v) {
        if (v instanceof Collection<?> c) {
            return new ArrayList<>(c);
        }
        // Callers only pass values that passed isBatch, so anything not a Collection here is an
        // array; Array.get boxes primitive elements.
        int n = Array.getLength(v);
        List<Object> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(Array.get(v, i));
        }
        return out;
    }

    /** 模型自报的目的参数加真实性标注。 */
    private static String displayKey(String k) {
        // Only the exact lower-case key "purpose" gets the note, unlike the case- and
        // underscore-insensitive slot match.
        return "purpose".equals(k) ? k + "（模型自述目的，服务端未核实）" : k;
    }

    /** 文本命中注入特征时追加警示行。 */
    private static void appendInjectionWarning(StringBuilder sb, String text) {
        if (ToolkitContentTrust.containsInjectionSignal(text)) {
            sb.append("⚠ 上述参数文本命中「指令劫持」特征（如要求忽略指令、外发数据、索取凭据），"
                    + "请逐项核对上面的值后再决定是否确认。\n");
        }
    }

    private static boolean isKeySlot(String k) {
        if (k == null) {
            return false;
        }
        // 大小写与下划线不敏感地比对槽位名。
        String norm = k.toLowerCase().replace("_", "");
        // Example: "Job_ID" normalizes to "jobid" and matches both "jobid" and "job_id", since
        // underscores are stripped from the slot names too.
        for (String slot : KEY_SLOTS) {
            if (norm.equals(slot.replace("_", ""))) {
                return true;
            }
        }
        return false;
    }

    /** 单行化：换行折叠为 "↵" 标记，超长截断并提示原长度。 */
    public static String oneLine(String s, int max) {
        if (s == null) {
            return "";
        }
        // Each run of line breaks together with its surrounding whitespace becomes one " ↵ "
        // marker, e.g. "a \n\n b" becomes "a ↵ b"; other whitespace is kept.
        String flat = s.replaceAll("\\s*[\\r\\n]+\\s*", " ↵ ");
        if (flat.length() <= max) {
            return flat;
        }
        // Length is counted after flattening: a 350-character flat value keeps its first 300
        // characters and reports 共 350 字.
        return flat.substring(0, max) + "…（已截断展示，共 " + flat.length() + " 字）";
    }

    private static String clip(String s) {
        if (s.length() <= TOTAL_MAX_CHARS) {
            return s;
        }
        // An 8,500-character body keeps its first 8,000 characters and reports 500 more not shown.
        return s.substring(0, TOTAL_MAX_CHARS) + "\n…（参数较多，另有 " + (s.length() - TOTAL_MAX_CHARS) + " 字未展示）";
    }
}
