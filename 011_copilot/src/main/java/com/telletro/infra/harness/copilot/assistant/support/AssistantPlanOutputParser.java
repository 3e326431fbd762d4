/*
 * Turns the free-text report of a daily-plan run into an AssistantPlanOutput. parse rejects a
 * blank report, extractFirstJsonArray finds the first bracket-balanced array, hutool parses it,
 * and toDraft checks each element's title, urgency and confidence before adding a draft to the
 * builder. Problems with the whole report return a failure output. A bad item only adds a note and
 * is skipped. The builder is the only shared state: its rawCount after raw() is the 1-based
 * position that every note refers to.
 */
package com.telletro.infra.harness.copilot.assistant.support;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.copilot.assistant.enums.AssistantUrgency;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析副驾“今日规划”任务的产出，产出是 JSON **数组字符串**。
 *
 * <p><b>容错优先于严格</b>：正文里数组前后可能夹杂别的文字，
 * 这里只认第一个完整的 JSON 数组（{@code [...]}）并用括号配对扫描提取，其余全部丢弃。
 * 单条不合法就记进 note 后跳过，全数组解析不出来才整体返回失败。
 *
 * <p>本类是无状态的纯解析器（只靠 {@code hutool JSONUtil}），可在并发线程间共享。
 */
public final class AssistantPlanOutputParser {

    private static final Logger log = LoggerFactory.getLogger(AssistantPlanOutputParser.class);

    /** title 的最大长度，超长截断而不是拒收 */
    static final int TITLE_MAX_LENGTH = 200;

    private AssistantPlanOutputParser() {
    }

    /**
     * @param report 正文最终文本，可能为空或夹杂非 JSON 文字
     */
    public static AssistantPlanOutput parse(String report) {
        if (StrUtil.isBlank(report)) {
            return AssistantPlanOutput.failure("本次任务没有产出正文");
        }
        String jsonArray = extractFirstJsonArray(report);
        if (jsonArray == null) {
            return AssistantPlanOutput.failure("产出中找不到 JSON 数组（提示词要求只回一个数组）");
        }

        JSONArray array;
        try {
            array = JSONUtil.parseArray(jsonArray);
        } catch (Exception e) {
            log.debug("[Assistant] 产出 JSON 数组解析失败: {}", e.getMessage());
            // The exception message is capped at 120 characters so the failure reason stays short.
            return AssistantPlanOutput.failure("产出中的 JSON 数组无法解析：" + StrUtil.maxLength(e.getMessage(), 120));
        }

        AssistantPlanOutput.Builder builder = AssistantPlanOutput.builder();
        for (Object element : array) {
            // raw() runs before the type check so that every element counts, valid or not; for the
            // third element rawCount is 3, giving "第 3 条".
            builder.raw();
            if (!(element instanceof JSONObject obj)) {
                builder.note("第 " + builder.rawCount() + " 条不是对象，已丢弃");
                continue;
            }
            toDraft(obj, builder);
        }

        return builder.build();
    }

    private static void toDraft(JSONObject obj, AssistantPlanOutput.Builder builder) {
        // This position is the count raw() just raised in parse, so toDraft must only be called
        // after raw().
        int position = builder.rawCount();

        String title = StrUtil.trim(obj.getStr("title"));
        if (StrUtil.isBlank(title)) {
            builder.note("第 " + position + " 条缺少标题（无法参与判重），已丢弃");
            return;
        }
        // Titles are truncated, not rejected: a 250-character title keeps its first 200
        // characters.
        if (title.length() > TITLE_MAX_LENGTH) {
            title = title.substring(0, TITLE_MAX_LENGTH);
        }

        // A null from normalize means the value is outside the contract; the note echoes the raw
        // value so the bad input is visible.
        String urgency = AssistantUrgency.normalize(obj.getStr("urgency"));
        if (urgency == null) {
            builder.note("第 " + position + " 条的紧急度不合契约（" + obj.getStr("urgency")
                    + "），必须是 urgent / important / notice 之一，已丢弃");
            return;
        }

        Integer confidence = readConfidence(obj);
        // The sentinel is compared with equals because null is a legal result meaning the field
        // was not given.
        if (CONFIDENCE_INVALID.equals(confidence)) {
            builder.note("第 " + position + " 条的置信度越界（" + obj.get("confidence") + "），必须落在 0-100，已丢弃");
            return;
        }

        // detail, evidence and dataSource are trimmed; dataSource falls back to the snake_case key
        // when the camelCase one is blank.
        builder.draft(new AssistantPlanDraft(
                title,
                StrUtil.trim(obj.getStr("detail")),
                urgency,
                StrUtil.trim(obj.getStr("evidence")),
                StrUtil.trim(firstNonBlank(obj.getStr("dataSource"), obj.getStr("data_source"))),
                confidence,
                readSuggestedAction(obj)));
    }

    /** 非法置信度的哨兵值：null 保留给“未给”，所以单独用一个不可能合法的值 */
    private static final Integer CONFIDENCE_INVALID = Integer.MIN_VALUE;

    /**
     * @return null=未给（合法），{@link #CONFIDENCE_INVALID}=给了但非法，否则合法取值
     */
    private static Integer readConfidence(JSONObject obj) {
        Object raw = obj.get("confidence");
        // A missing key and a blank string both count as not given.
        if (raw == null || (raw instanceof String s && s.isBlank())) {
            return null;
        }
        // 数字直接取整数部分；其它按整数文本解析，解析不了视为非法
        int value;
        if (raw instanceof Number n) {
            // A numeric value keeps only its integer part, so 87.9 becomes 87.
            value = n.intValue();
        } else {
            try {
                // Text such as "85" parses, but "85%", "high" or "85.5" throws here and yields the
                // sentinel.
                value = Integer.parseInt(raw.toString().trim());
            } catch (NumberFormatException e) {
                return CONFIDENCE_INVALID;
            }
        }
        // The range is inclusive: 0 and 100 pass, while -1 and 101 become the sentinel.
        return (value < 0 || value > 100) ? CONFIDENCE_INVALID : value;
    }

    /**
     * 读取 suggestedAction（兼容 suggested_action）。字符串（包括 JSON 字符串）原样收下并去掉首尾空白，
     * 对象形态序列化成串，其它一律 toString；空白视为未给。
     */
    private static String readSuggestedAction(JSONObject obj) {
        // The camelCase key wins whenever it is non-null; the snake_case key is read only when it
        // is absent.
        Object raw = obj.get("suggestedAction") != null ? obj.get("suggestedAction") : obj.get("suggested_action");
        if (raw == null) {
            return null;
        }
        // An object value is serialized as-is; every other value is trimmed, and an empty result
        // is treated as not given.
        if (raw instanceof JSONObject action) {
            return action.toString();
        }
        String text = raw.toString().trim();
        return text.isEmpty() ? null : text;
    }

    private static String firstNonBlank(String first, String second) {
        // The second value is returned unchecked and may itself be blank or null; StrUtil.trim in
        // the caller passes null through.
        return StrUtil.isNotBlank(first) ? first : second;
    }

    /**
     * 用括号配对找出第一个完整的 JSON 数组。不能简单 indexOf('[') 到边界 indexOf(']')——
     * evidence 里完全可能带 {@code [3天]} 这样的中括号。这里只做字符串/转义感知的深度配对，
     * 不做完整 JSON 校验，校验交给 hutool。
     */
    static String extractFirstJsonArray(String text) {
        // depth counts open brackets seen outside strings; start records the position of the first
        // '[' opened at depth 0.
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        int start = -1;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Inside a string a backslash marks the next character as escaped, so \" does not end
            // the string and brackets are ignored.
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == '[') {
                if (depth == 0) {
                    start = i;
                }
                depth++;
            } else if (c == ']' && depth != 0) {
                depth--;
                if (depth == 0 && start >= 0) {
                    // For 结论 [{"e":"[3天]"}] 完, the inner [3天] sits inside a string, so the result
                    // is [{"e":"[3天]"}].
                    return text.substring(start, i + 1);
                }
            }
        }
        // Null is returned when there is no '[' or the array never closes, for example in
        // truncated output.
        return null;
    }

}
