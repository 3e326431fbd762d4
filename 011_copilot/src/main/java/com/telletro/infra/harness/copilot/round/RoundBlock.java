/*
 * Holds the mutable state of one block in a round, merged key by key as events arrive. Every
 * output field, including id, type, collapsed and expanded seeded at construction, lives in one
 * insertion-ordered map that Jackson flattens into the JSON object; blockSeq is written as its own
 * property. Typed helpers read status and startTime from that map. The list and map accessors
 * create their container on first call and store it, so callers append in place.
 */
package com.telletro.infra.harness.copilot.round;

import com.telletro.infra.harness.copilot.enums.CopilotBlockType;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * round 内单个 block 的可变累加态 = 随事件流持续合并直至终态。
 * 基线字段（id/type/collapsed/expanded）在构造时写入且可被覆盖；其余字段经 @JsonAnyGetter 平铺输出，另输出 blockSeq。
 */
public final class RoundBlock {

    /**
     * blockId and type are fixed at construction; overwriting "id" or "type" in the map changes
     * the output but not getBlockId, isType or blockType.
     */
    private final String blockId;
    private final long blockSeq;
    private final String type;
    /** 块的全部字段（含基线字段），序列化时平铺输出。 */
    private final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();

    public RoundBlock(String blockId, long blockSeq, String type) {
        this.blockId = blockId;
        this.blockSeq = blockSeq;
        this.type = type;
        fields.put("id", blockId);
        fields.put("type", type);
        fields.put("collapsed", false);
        fields.put("expanded", true);
    }

    /**
     * Returns the live map, not a copy, and Jackson writes each entry as a top-level property.
     */
    @JsonAnyGetter public Map<String, Object> anyFields() { return fields; }
    @JsonIgnore public String getBlockId() { return blockId; }
    /**
     * Not ignored, so blockSeq is serialized next to the flattened fields.
     */
    public long getBlockSeq() { return blockSeq; }
    @JsonIgnore public String getType() { return type; }

    /** 块类型保护：判断是否为指定类型，避免码串比较散落调用侧。 */
    @JsonIgnore
    public boolean isType(CopilotBlockType expected) {
        // A null expected gives false; the check compares against the constructor type, not the
        // map's "type".
        return expected != null && expected.getCode().equals(type);
    }

    /** 块类型保护：枚举视图。 */
    @JsonIgnore
    public CopilotBlockType blockType() {
        return CopilotBlockType.fromCode(type);
    }

    /** 批量合并字段；patch 为 null 时忽略。 */
    public RoundBlock assign(Map<String, Object> patch) {
        // putAll overwrites existing keys, baseline ones included, so the last write wins.
        if (patch != null) fields.putAll(patch);
        return this;
    }

    /** 单字段写入。 */
    public RoundBlock put(String key, Object value) {
        fields.put(key, value);
        return this;
    }

    public Object get(String key) { return fields.get(key); }
    public boolean has(String key) { return fields.containsKey(key); }

    @JsonIgnore
    public String status() {
        Object v = fields.get("status");
        // Non-string values go through String.valueOf, so a stored number 1 reads as "1".
        return v == null ? null : String.valueOf(v);
    }

    /** 判断当前状态是否为指定值，避免状态字面量散落。 */
    public boolean isStatus(String expected) {
        // A missing status gives false; a null expected throws NullPointerException.
        return expected.equals(status());
    }

    @JsonIgnore
    public Long startTime() {
        Object v = fields.get("startTime");
        // Any non-numeric value, such as a numeric string, yields null.
        return v instanceof Number n ? n.longValue() : null;
    }

    /** 步骤列表：按需创建。 */
    @JsonIgnore
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> steps() {
        Object v = fields.get("steps");
        // An existing list is returned without checking its element types. Any other value under
        // "steps" is replaced by a new empty list.
        if (v instanceof List<?> list) return (List<Map<String, Object>>) list;
        List<Map<String, Object>> created = new ArrayList<>();
        // Stored before returning, so appends by the caller land in the serialized map.
        fields.put("steps", created);
        return created;
    }

    /** 本轮产物列表：按需创建。 */
    @JsonIgnore
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> genFiles() {
        Object v = fields.get("genFiles");
        if (v instanceof List<?> list) return (List<Map<String, Object>>) list;
        List<Map<String, Object>> created = new ArrayList<>();
        fields.put("genFiles", created);
        return created;
    }

    /** 子 agent 步骤列表（按需创建）。 */
    @JsonIgnore
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> subAgentSteps() {
        Object v = fields.get("subAgentSteps");
        if (v instanceof List<?> list) return (List<Map<String, Object>>) list;
        List<Map<String, Object>> created = new ArrayList<>();
        fields.put("subAgentSteps", created);
        return created;
    }

    /** 调用账本项列表（按需创建）。 */
    @JsonIgnore
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> calls() {
        Object v = fields.get("calls");
        if (v instanceof List<?> list) return (List<Map<String, Object>>) list;
        List<Map<String, Object>> created = new ArrayList<>();
        fields.put("calls", created);
        return created;
    }

    /** 嵌套对象字段，按需创建。 */
    @JsonIgnore
    @SuppressWarnings("unchecked")
    public Map<String, Object> nested(String key) {
        Object v = fields.get(key);
        // A non-map value under the key is replaced by a new empty map.
        if (v instanceof Map<?, ?> map) return (Map<String, Object>) map;
        Map<String, Object> created = new LinkedHashMap<>();
        fields.put(key, created);
        return created;
    }
}
