/*
 * Converts context values to and from Jackson JSON trees, so that a source's value can be stored
 * in a snapshot and later turned back into a value for comparison. The two built-in codecs cover
 * String and Integer.
 */
package com.telletro.infra.harness.toolkit.context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 用于编码和解码上下文源的值的接口，支持 JSON 序列化和反序列化。
 * 该接口定义了将值转换为 JSON 树和从 JSON 树反序列化为值的能力。
 * @param <T> 要编码/解码的值的类型
 */
public interface Codec<T> {

    /**
     * 将value编码为JSON Tree
     *
     * @param value 要编码的值
     * @return JSON Tree
     */
    JsonNode encode(T value);

    /**
     * 从jsonNode解码
     *
     * @param jsonNode 源JSON
     * @return value
     */
    T decode(JsonNode jsonNode);

    /**
     * 字符串编解码器
     */
    Codec<String> STRING_CODEC = new Codec<>() {
        @Override
        public JsonNode encode(String value) {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.valueToTree(value);
        }

        @Override
        public String decode(JsonNode jsonNode) {
            // asText returns the text form of any node kind, so a number node decodes to its
            // digits as a string.
            return jsonNode.asText();
        }
    };

    /**
     * 整数编解码器
     */
    Codec<Integer> INTEGER_CODEC = new Codec<>() {
        @Override
        public JsonNode encode(Integer value) {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.valueToTree(value);
        }

        @Override
        public Integer decode(JsonNode jsonNode) {
            // asInt yields 0 for a node that cannot be read as an integer.
            return jsonNode.asInt();
        }
    };

}
