/*
 * Reads a list of objects from either a real JSON array or a string that holds JSON array text,
 * and rejects every other shape. Subclasses supply the item type, the "what was expected" wording
 * and the item label. This base class builds every shape error from those parts.
 */
package com.telletro.infra.harness.business.tools.meta;

import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 把"一个对象数组"读成 {@code List<T>} 的反序列化基类。
 *
 * <p>两种输入都接受：真正的 JSON 数组，以及装着 JSON 数组文本的字符串。其余形状一律拒绝，
 * 错误信息由基类统一拼装（子类只提供期望说明和单条目的称呼）。
 *
 * @param <T> 数组里单条目的类型
 */
public abstract class BusinessItemListDeserializer<T> extends JsonDeserializer<List<T>> {

    /** 单条目的类型。 */
    protected abstract Class<T> itemType();

    /** 形状错误信息里"需要什么"的那一半，两种输入共用。 */
    protected abstract String expected();

    /** 错误信息里对单条目的称呼。 */
    protected abstract String itemLabel();

    /**
     * Dispatches on the current token. For example, a START_OBJECT token goes to reject and
     * produces an error message that names that token.
     */
    @Override
    public List<T> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonToken token = p.currentToken();
        if (token == JsonToken.START_ARRAY) {
            return fromArray(p, ctxt);
        }
        if (token == JsonToken.VALUE_STRING) {
            return fromText(p.getText(), p, ctxt);
        }
        throw reject(p, "收到的却是 " + token);
    }

    /**
     * 真数组：逐条目走 {@link DeserializationContext#readValue readValue}，每一项都必须是对象。
     */
    private List<T> fromArray(JsonParser p, DeserializationContext ctxt) throws IOException {
        List<T> items = new ArrayList<>();
        // Each readValue consumes one whole object, so nextToken lands on the next element or on
        // END_ARRAY.
        while (p.nextToken() != JsonToken.END_ARRAY) {
            if (p.currentToken() != JsonToken.START_OBJECT) {
                // Positions in the message are 1-based. If the third element is a number, two
                // items have already been read, so the message says item 3.
                throw reject(p, "数组里的第 " + (items.size() + 1) + " 项不是一个" + itemLabel());
            }
            items.add(ctxt.<T>readValue(p, itemType()));
        }
        return items;
    }

    /**
     * 字符串里装的数组：空白文本得到空列表；否则必须以 {@code [} 开头，用解析器自带的
     * {@link ObjectMapper} 读成树后逐条转换，每一项都必须是对象。
     */
    private List<T> fromText(String raw, JsonParser p, DeserializationContext ctxt) throws IOException {
        // Null and whitespace-only strings both become empty, so they yield an empty list rather
        // than an error.
        String text = StrUtil.trimToEmpty(raw);
        if (text.isEmpty()) {
            return new ArrayList<>();
        }
        // A cheap first-character check rejects plain text before any parsing. Quoted text in
        // every error is cut to 80 characters.
        if (text.charAt(0) != '[') {
            throw reject(p, "收到的是文本「" + StrUtil.maxLength(text, 80) + "」");
        }
        // Only an ObjectMapper codec can read the tree. Any other codec, including null, ends in
        // the rejection after this block.
        ObjectCodec codec = p.getCodec();
        if (codec instanceof ObjectMapper mapper) {
            JsonNode node;
            try {
                node = mapper.readTree(text);
            } catch (IOException | IllegalArgumentException e) {
                throw reject(p, "收到的字符串不是合法 JSON 数组（" + StrUtil.maxLength(text, 80) + "）");
            }
            if (!node.isArray()) {
                throw reject(p, "收到的字符串不是一个数组（" + StrUtil.maxLength(text, 80) + "）");
            }
            List<T> items = new ArrayList<>(node.size());
            for (JsonNode child : node) {
                if (!child.isObject()) {
                    throw reject(p, "字符串里的第 " + (items.size() + 1) + " 项不是一个" + itemLabel());
                }
                // Converts each object node through the context, so the current deserialization
                // settings also apply to items read from text.
                items.add(ctxt.readTreeAsValue(child, itemType()));
            }
            return items;
        }
        throw reject(p, "当前编解码器是 "
                + (codec == null ? "null" : codec.getClass().getName())
                + "，本类只会用 ObjectMapper 读这段 JSON");
    }

    /** 形状错误统一走这里：期望说明 + 实际收到内容的描述。 */
    private JsonMappingException reject(JsonParser p, String detail) {
        // Builds the exception but does not throw it; callers write "throw reject(...)" so that
        // control flow stays explicit.
        return JsonMappingException.from(p, expected() + "，" + detail);
    }
}
