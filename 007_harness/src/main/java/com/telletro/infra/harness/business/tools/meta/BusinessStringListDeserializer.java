/*
 * Turns a JSON value bound to a List<String> field into that list. It accepts a real JSON array of
 * scalars, or a string whose text is such an array, and rejects everything else with a mapping
 * exception. deserialize dispatches on the current token: string tokens go to fromText, which
 * trims, treats blank as empty and parses the text with Hutool, while array tokens are walked
 * element by element. Both paths send failures through reject, so every message starts with the
 * same EXPECTED description of the wanted shape.
 */
package com.telletro.infra.harness.business.tools.meta;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONException;
import cn.hutool.json.JSONUtil;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 业务扩展：容忍"把 List 字段序列化进字符串"的形态，
 * 让它能按数组真值处理。
 *
 * <h3>认可的输入</h3>
 * <ul>
 *   <li>真的 JSON 数组：{@code ["draft","published"]} → 直通（数字/布尔转文本）</li>
 *   <li>空白字符串 → 空数组</li>
 *   <li>字符串里套数组：{@code "[\"draft\",\"published\"]"} → 还原</li>
 * </ul>
 *
 * <h3>不接受</h3>
 * <ul>
 *   <li>数组里出现对象或嵌套数组</li>
 *   <li>不以 {@code [} 开头的文本（如 {@code "draft"}）</li>
 *   <li>其他类型（如 {"status":"draft"} ）→ 走 reject，message 里列出
 *       收到的是什么便于 LLM 下次自纠</li>
 * </ul>
 *
 * <h3>使用</h3>
 *
 * <pre>{@code
 * @JsonDeserialize(using = BusinessStringListDeserializer.class)
 * private List<String> contentStatuses;
 * }</pre>
 */
public class BusinessStringListDeserializer extends JsonDeserializer<List<String>> {

    /**
     * Shared prefix of every rejection message; reject appends the specific detail after a Chinese
     * comma.
     */
    private static final String EXPECTED = "要的是字符串数组，形如 [\"draft\",\"published\"]";

    @Override
    public List<String> deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
        JsonToken token = p.currentToken();

        // 字符串形态：交给 fromText 解析
        if (token == JsonToken.VALUE_STRING) {
            return fromText(p.getText(), p);
        }
        // 常规路径：真的 JSON 数组
        if (token == JsonToken.START_ARRAY) {
            List<String> out = new ArrayList<>();
            // The loop consumes tokens up to and including END_ARRAY, so the parser ends on the
            // array's closing token when the list is returned.
            while (p.nextToken() != JsonToken.END_ARRAY) {
                // 数组里的每个元素必须是标量
                if (!p.currentToken().isScalarValue()) {
                    // The index is one-based: out.size() items were already accepted, so a nested
                    // object as the first element is reported as item 1.
                    throw reject(p, "数组里不能放对象或嵌套数组（第 "
                            + (out.size() + 1) + " 项不是）");
                }
                out.add(p.getValueAsString()); // 数字/bool 也转文本，String 直出
            }
            return out;
        }

        // Any other token, such as START_OBJECT or a bare number, is rejected with the token's
        // name in the message.
        throw reject(p, "收到的却是 " + token);
    }

    private List<String> fromText(String raw, JsonParser p) throws IOException {
        // trimToEmpty maps null and whitespace-only text to "", so both give an empty list, and
        // surrounding spaces before a "[" do not fail the first-character check.
        String text = StrUtil.trimToEmpty(raw);
        if (text.isEmpty()) {
            // 空字符串视为空数组
            return new ArrayList<>();
        }
        char first = text.charAt(0);

        // 非数组字符串：拒绝，并提示要的是数组而非文本
        if (first != '[') {
            // The echoed text is cut to 80 characters so a long value does not bloat the message.
            throw reject(p, "收到的是文本「" + StrUtil.maxLength(text, 80) + "」");
        }

        // 数组字符串：用 Hutool 解析成 JSONArray，转 List<String>
        JSONArray arr;
        try {
            // Both exception types are caught so malformed text such as "[draft" surfaces as a
            // mapping error carrying the parser location, not as a Hutool or runtime exception.
            arr = JSONUtil.parseArray(text);
        } catch (JSONException | IllegalArgumentException parseErr) {
            throw reject(p, "收到的字符串不是合法 JSON 数组（"
                    + StrUtil.maxLength(text, 80) + "）");
        }
        List<String> out = new ArrayList<>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            Object item = arr.get(i);
            // 排除对象和嵌套数组
            if (item == null || item instanceof String
                    || item instanceof Number || item instanceof Boolean) {
                // A Java null element is kept as a null entry, while numbers and booleans become
                // their String.valueOf text, e.g. a true element becomes "true".
                out.add(item == null ? null : String.valueOf(item));
                continue;
            }
            // Anything else, such as a nested JSONObject or JSONArray, stops parsing at the first
            // offending element, reported with a one-based index.
            throw reject(p, "字符串里的第 " + (i + 1) + " 项不是取值");
        }
        return out;
    }

    private static JsonMappingException reject(JsonParser p, String detail) {
        // 基本报错 + 细节，便于 LLM 纠错
        String msg = EXPECTED + "，" + detail;
        // JsonMappingException.from attaches the parser's current location; the exception is
        // returned rather than thrown so callers write throw reject(...) and the compiler sees
        // that path end.
        return JsonMappingException.from(p, msg);
    }
}
