/*
 * Holds everything needed to rebuild one round: its input, content blocks, plan items, artifacts,
 * status, trace quality, frame sequence range, timing and diagnostic counters. Lombok @Data
 * generates the accessors. toPayload flattens a subset of these fields into a map for the
 * frontend.
 */
package com.telletro.infra.harness.copilot.round;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 单轮完整还原（toPayload 直出前端）。
 *
 * <p><b>payloadVersion</b>：= 当前 {@link #PAYLOAD_VERSION}；前端据此加载。
 */
@Data
public class RoundSnapshot {

    /** 当前 RoundSnapshot payload 语义版本号。 */
    public static final int PAYLOAD_VERSION = 1;

    /** 还原质量枚举值。 */
    public static final String TRACE_FULL = "full";
    public static final String TRACE_PARTIAL = "partial";
    public static final String TRACE_BACKFILLED = "backfilled";
    public static final String TRACE_INTERRUPTED = "interrupted";

    /** 任务 ID。 */
    private String taskId;
    private String roundId;

    /* — 轮属性 */
    private int roundNo;
    private String input;
    /**
     * The list fields start empty rather than null, so toPayload emits empty lists unless a setter
     * replaces them with null.
     */
    private List<RoundBlock> blocks = new ArrayList<>();

    /* — 伴生 */
    private List<Map<String, Object>> planItems = new ArrayList<>();
    /** 原样透传。 */
    private Map<String, Object> contextUsage;
    private List<RoundArtifact> artifacts = new ArrayList<>();

    /* — 状态 / 还原 */
    /** 轮状态，默认 running。 */
    private String status = "running";
    /** full / partial / backfilled / interrupted —— 见类常量 TRACE_*。 */
    private String traceState = TRACE_FULL;
    private String finalAnswer;
    private String traceNote;
    /** 轮来源，默认 live。 */
    private String origin = "live";

    /** 该轮首帧 seq。 */
    private long seqFrom;
    /** 该轮末帧 seq。 */
    private long seqTo;

    /** 该轮起始时间戳。 */
    private Long createdAt;
    /** 该轮结束时间戳。 */
    private Long endedAt;
    /** 该轮耗时（秒）。 */
    private Long elapsedSeconds;

    /** 拥有方节点标识。 */
    private String ownerNode;
    /** payload 版本（前端可据此加载）。 */
    private int payloadVersion = PAYLOAD_VERSION;

    /* — 诊断 */
    /** 触发此 snapshot 的累积帧数。 */
    private int frameCount;
    /** 当前 snapshot 的粗略字节体量。 */
    private int approxContentBytes;

    /**
     * 从 snapshot 直接拼成前端约定 map。
     *
     * <p>字段集：payloadVersion / roundId / roundNo / input / status /
     * traceState / traceNote / finalAnswer / blocks / planItems / contextUsage / createdAt / endedAt /
     * elapsedSeconds / seqFrom / seqTo / frameCount。</p>
     */
    public Map<String, Object> toPayload() {
        // LinkedHashMap keeps keys in insertion order, so the payload's field order matches the
        // order of the put calls below.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("payloadVersion", this.payloadVersion);
        m.put("roundId", this.roundId);
        m.put("roundNo", this.roundNo);
        m.put("input", this.input);
        m.put("status", this.status);
        m.put("traceState", this.traceState);
        m.put("traceNote", this.traceNote);
        m.put("finalAnswer", this.finalAnswer);
        // The stored list is the snapshot's own instance, not a copy, so later changes to blocks
        // or planItems show up in an already built payload.
        m.put("blocks", this.blocks);
        m.put("planItems", this.planItems);
        m.put("contextUsage", this.contextUsage);
        m.put("createdAt", this.createdAt);
        m.put("endedAt", this.endedAt);
        m.put("elapsedSeconds", this.elapsedSeconds);
        // seqFrom and seqTo are primitives, so they default to 0, while the boxed createdAt,
        // endedAt and elapsedSeconds may be null.
        m.put("seqFrom", this.seqFrom);
        m.put("seqTo", this.seqTo);
        // taskId, artifacts, origin, ownerNode and approxContentBytes are never written to the
        // payload.
        m.put("frameCount", this.frameCount);
        return m;
    }
}
