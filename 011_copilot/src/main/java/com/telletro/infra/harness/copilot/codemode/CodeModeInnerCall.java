/*
 * Immutable record of one inner tool call made during a CodeMode run, with helpers that shorten
 * long output and turn records into ordered map payloads for events. The list overload is what
 * CodeModeResult.callsEventData uses.
 */
package com.telletro.infra.harness.copilot.codemode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * CodeMode 单次内层等效调用记录。
 *
 * <p>记录内层调用顺序（{@code seq}）、被调用的等效工具名、入参、成功/失败、输出摘要与
 * 调用耗时（{@code elapsedMillis}）。过长的输出可经 {@link #digest(String)} 截断。</p>
 */
public record CodeModeInnerCall(
        int seq,
        String toolName,
        Map<String, Object> args,
        boolean success,
        String outputDigest,
        long elapsedMillis
) {

    /** 单条输出摘要最大字符数（超出部分截断）。 */
    static final int DIGEST_LIMIT = 500;

    /** 过长输出摘要截断。 */
    static String digest(String output) {
        if (output == null) {
            return null;
        }
        // Output of exactly 500 characters is kept whole. A 1200-character output keeps its first
        // 500 characters and gets a note giving the total of 1200.
        if (output.length() <= DIGEST_LIMIT) {
            return output;
        }
        return output.substring(0, DIGEST_LIMIT) + "…（共 " + output.length() + " 字符，已截断）";
    }

    /** 转为事件 data 载荷。 */
    public Map<String, Object> toEventData() {
        // LinkedHashMap keeps the fields in insertion order, so every payload lists its keys in
        // the same sequence.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("seq", seq);
        data.put("toolName", toolName);
        // Null args become an empty map, but a null outputDigest is put in as null.
        data.put("args", args == null ? Map.of() : args);
        data.put("success", success);
        data.put("outputDigest", outputDigest);
        data.put("elapsedMillis", elapsedMillis);
        return data;
    }

    /** 批量转事件 data，保持列表顺序；null 或空列表返回空集合。 */
    public static List<Map<String, Object>> toEventData(List<CodeModeInnerCall> calls) {
        if (calls == null || calls.isEmpty()) {
            return List.of();
        }
        // The stream's toList returns an unmodifiable list in the same order as the input calls.
        return calls.stream().map(CodeModeInnerCall::toEventData).toList();
    }
}
