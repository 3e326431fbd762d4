/*
 * Folds the ordered event stream of one round into display blocks and round-level fields: input,
 * status, plan items, context usage, artifacts, seq range and an approximate content size. apply
 * is the single entry point. It drops repeated seq values using a bounded ring, records the seq
 * range and the current seq, then routes the event through dispatch to one handler per event type.
 * Last, it stamps the touched block's id onto the event. Handlers locate or create blocks through
 * find, upsert and ensure, and streamed text fields must pass a per-key seq high-water check
 * before they are written. Terminal events close running blocks and set status, endedAt and
 * elapsedSeconds, while snapshot hands out deep copies that later folding cannot alter.
 */
package com.telletro.infra.harness.copilot.round;

import com.telletro.infra.harness.copilot.dto.CopilotEventDto;
import com.telletro.infra.harness.copilot.enums.CopilotBlockType;
import com.telletro.infra.harness.copilot.enums.CopilotEventType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

/**
 * 单轮事件折叠器。
 *
 * <p>每轮一个实例，按顺序把事件折叠为分块状态（blocks / genFiles / contextUsage / planItems）。
 * 已见 seq 的重复帧直接丢弃；易失内容片段按 seq 高水位丢弃乱序旧内容；单条事件折叠异常时
 * 降级为 {@code partial}，不影响后续事件；无匹配开始事件的工具结束事件计数并记日志后丢弃。</p>
 */
@Slf4j
public class CopilotRoundFolder {

    /**
     * One shared mapper is used in three places: deepCopy converts non-container values with it,
     * clipArgs measures serialized args with it, and normalizeArgs parses string args with it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** 工具结果摘要截断上限。 */
    static final int OUTPUT_SNIPPET_MAX_CHARS = 500;
    /**
     * 工具入参快照截断上限（按 JSON 序列化长度计），超长时由 {@link #clipArgs} 整体包裹为单键 raw。
     */
    static final int ARGS_SNIPPET_MAX_CHARS = 2000;
    /**
     * 代码执行模式单次调用参数与终止输出摘要的截断上限。
     */
    static final int CODEMODE_ARG_MAX_CHARS = 500;
    /** 已见 seq 去重环容量：仅记录最近 N 条 seq。 */
    private static final int APPLIED_SEQ_RING = 1024;

    /**
     * These identity fields are fixed at construction. roundId is written into every applied
     * event, roundNo also forms part of generated block ids, and taskId appears only in logs and
     * the snapshot.
     */
    private final String taskId;
    private final String roundId;
    private final int roundNo;

    // 分块状态：折叠目标
    private final List<RoundBlock> blocks = new ArrayList<>();
    private final List<RoundArtifact> artifacts = new ArrayList<>();
    /**
     * PLAN_CREATED replaces this list wholesale, and PLAN_ITEM_UPDATE edits its entries in place.
     * An update that arrives before any PLAN_CREATED therefore finds no item and changes nothing.
     */
    private List<Map<String, Object>> planItems = new ArrayList<>();
    /**
     * Stays null until the first CONTEXT_USAGE event. Each such event replaces it with a shallow
     * copy of the payload map, and snapshot keeps null as null.
     */
    private Map<String, Object> contextUsage;
    private String input;
    /**
     * Starts as running. Only closeRound and markInterrupted change it, and isTerminal treats any
     * other value as closed.
     */
    private String status = "running";
    /**
     * Takes one of full, partial, interrupted or backfilled. The transitions are governed by
     * markPartial, markInterrupted and markBackfilled, which also decide whether traceNote is
     * overwritten.
     */
    private String traceState = "full";
    private String traceNote;
    private String finalAnswer;
    private String ownerNode;
    /**
     * Smallest and largest positive seq applied so far. Zero means none has been seen yet, which
     * is why apply treats a zero seqFrom as unset rather than as a real minimum.
     */
    private long seqFrom;
    private long seqTo;
    private Long createdAt;
    private Long endedAt;
    private Long elapsedSeconds;
    /**
     * Counts every event that passed the null and duplicate checks. This includes events whose
     * handler threw and events whose type folds into no block.
     */
    private int frameCount;
    /**
     * Suffix counter for ids produced by newBlock. Steer blocks build their own ids and never
     * advance it.
     */
    private int blockOrdinal;
    /** 当前正在折叠的事件 seq（每次 apply 入口维护），供分块 {@code seq} 与新块的 {@code blockSeq} 取值。 */
    private long currentSeq;
    /** 本轮已折叠入内存镜像的内容体量（按字符计）。 */
    private int contentChars;
    /** 无匹配开始事件的孤立工具结束事件计数。 */
    private int unmatchedStepEnds;

    /** 最近已见 seq 的有界去重环（见 {@link #isDuplicate}）。 */
    private final long[] appliedSeqRing = new long[APPLIED_SEQ_RING];
    /**
     * appliedSeqCursor is the next ring slot to overwrite. appliedSeqCount counts every write and
     * may exceed the ring size, so isDuplicate caps it before scanning.
     */
    private int appliedSeqCursor;
    private int appliedSeqCount;
    /**
     * 易失内容片段的 seq 高水位（按块/字段一个 key）：乱序到达的旧内容直接忽略，避免回退已折叠内容。
     */
    private final Map<String, Long> contentHighWater = new LinkedHashMap<>();

    /** 上一次 apply 触达的分块（供 stampEvent 戳 blockId/blockSeq；折叠异常时为 null）。 */
    private RoundBlock lastTouched;

    /**
     * A new folder starts with no blocks, status running and traceState full. The caller supplies
     * the identity of the round it folds.
     */
    public CopilotRoundFolder(String taskId, String roundId, int roundNo) {
        this.taskId = taskId;
        this.roundId = roundId;
        this.roundNo = roundNo;
    }

    // ==================== 折叠入口 ====================

    /**
     * 折叠一条事件：已见 seq 的重复帧丢弃；单条异常仅降级 partial，不影响后续。
     * 折叠后由 {@link #stampEvent} 戳入触达块的 blockId/blockSeq。
     *
     * @param event 事件
     */
    public void apply(CopilotEventDto event) {
        // Events with no type are ignored completely: they are not counted, get no roundId and are
        // not stamped.
        if (event == null || event.getEventType() == null) {
            return;
        }
        // A missing or non-positive timestamp falls back to the local clock. Durations for such
        // events are then measured against this machine's time instead of the sender's.
        long ts = event.getTimestamp() > 0 ? event.getTimestamp() : System.currentTimeMillis();
        long seq = event.getSeq();
        // roundId is written before the duplicate check, so even a dropped duplicate leaves
        // carrying this round's id.
        event.setRoundId(roundId);

        // 幂等：同 seq 重复帧静默丢弃
        if (isDuplicate(seq)) {
            return;
        }

        frameCount++;
        // Events with seq ≤ 0 are still folded, but they never widen the seq range, are never
        // deduplicated and always pass the content high-water check. For example, seqs 5, 3 and 9
        // arriving in that order leave seqFrom at 3 and seqTo at 9.
        if (seq > 0) {
            if (seqFrom == 0 || seq < seqFrom) {
                seqFrom = seq;
            }
            if (seq > seqTo) {
                seqTo = seq;
            }
        }
        // currentSeq has to be set before dispatch. newBlock, acceptContent and the step and steer
        // bookkeeping all read it as the seq of the event being folded.
        currentSeq = seq;
        // createdAt comes from the first accepted event of any type, not necessarily from
        // USER_MESSAGE.
        if (createdAt == null) {
            createdAt = ts;
        }

        // Cleared before dispatch so that a handler which throws leaves it null. stampEvent then
        // writes nothing, instead of stamping the previous event's block onto this one.
        lastTouched = null;
        try {
            lastTouched = dispatch(event, ts);
        } catch (Exception e) {
            // 逐事件隔离：单条事件异常不中断整轮折叠
            markPartial("折叠 " + event.getEventType() + " 失败: " + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()));
            log.warn("[CopilotRoundFolder] 折叠异常，本轮降级为 partial: taskId={}, roundNo={}, eventType={}",
                    taskId, roundNo, event.getEventType(), e);
        }
        // Runs after both success and failure; after a failure, or for a type that touches no
        // block, it does nothing.
        stampEvent(event);
    }

    /** 按事件类型分发到各折叠方法；返回本事件触达的分块（用于戳 blockId）。 */
    private RoundBlock dispatch(CopilotEventDto event, long ts) {
        // Handlers that return void yield null here, so events such as USER_MESSAGE, COMPLETE,
        // ABORT and CONTEXT_USAGE are never stamped with a block id.
        CopilotEventType type = event.getEventType();
        // The payload is turned into a map once, and every handler reads its fields from this map
        // through the CopilotEventPayloads helpers.
        Map<String, Object> data = CopilotEventPayloads.asMap(event.getData());
        return switch (type) {
            // ---- 1. 轮次输入与助手消息组 ----
            case USER_MESSAGE -> { onUserMessage(data, ts); yield null; }
            case THINKING_START -> onThinkingStart(ts);
            case TEXT_START -> onTextStart(ts);
            case THINKING -> onThinking(data, ts);
            case TOKEN -> onToken(data, ts);
            case PLAN_THINKING -> onPlanThinking(data, ts);
            case PLAN_TOKEN -> onPlanToken(data, ts);
            case TOOL_CALL_START -> onToolCallStart(data, ts);
            case TOOL_CALL_END -> onToolCallEnd(data, ts);
            case PLAN_START -> onPlanStart(ts);
            case PLAN_CREATED -> onPlanCreated(data, ts);
            case PLAN_ITEM_UPDATE -> { onPlanItemUpdate(data); yield null; }
            case PLAN_ITEM_REMOVE -> null; // 不改动计划项
            case ENV_PREPARE_START -> onEnvPrepareStart(data, ts);
            case ENV_PREPARE_READY -> onEnvPrepareReady(data, ts);
            // ---- 2. 子智能体组 ----
            case SUBAGENT_START -> onSubagentStart(data, ts);
            case SUBAGENT_END -> onSubagentEnd(data, ts);
            case SUBAGENT_TOKEN -> onSubagentToken(data);
            case SUBAGENT_ITERATION -> onSubagentIteration(data);
            // ---- 3. 代码执行模式 ----
            case CODEMODE_START -> onCodeModeStart(data, ts);
            case CODEMODE_CALL -> onCodeModeCall(data, ts);
            case CODEMODE_END -> onCodeModeEnd(data, ts);
            // ---- 4. 产物与记忆 ----
            case FILE_ARTIFACT -> onFileArtifact(data, ts);
            case MEMORY_CONSOLIDATING -> onMemoryConsolidating(data, ts);
            case PAGE_NAVIGATE -> onPageNavigate(data, ts);
            // ---- 5. 引导与交互 ----
            case STEER -> onSteer(data, ts);
            case STEER_APPLIED -> onSteerApplied(data, ts);
            case CLARIFICATION -> onClarification(data, ts);
            case CLARIFICATION_ANSWERED -> onClarificationAnswered(data);
            case SENSITIVE_CONFIRM -> onSensitiveConfirm(data, ts);
            case SENSITIVE_CONFIRM_ANSWERED -> onSensitiveConfirmAnswered(data, ts);
            case SCHEDULE_CONFIG -> onScheduleConfig(data, ts);
            case SCHEDULE_CONFIG_ANSWERED -> onScheduleConfigAnswered(data, ts);
            case BUSINESS_INTERACTION -> onBusinessInteraction(data, ts);
            // ---- 6. 完成态 / 错误 / 中止 ----
            case COMPLETE -> { onComplete(data, ts); yield null; }
            case ERROR -> onError(data, ts);
            case ABORT -> { onAbort(ts); yield null; }
            case CONTEXT_USAGE -> { contextUsage = new LinkedHashMap<>(data); yield null; }
            // ---- 7. 不折叠的事件 ----
            case STEP, BROWSER_EMBED -> null;
            default -> null;
        };
    }

    // ==================== 1. 轮次输入与助手消息组 ====================

    private void onUserMessage(Map<String, Object> data, long ts) {
        // Only the first non-empty message becomes the round input, and its length is added to
        // contentChars once. A null message leaves input null, so a later message or setInput can
        // still fill it.
        String msg = CopilotEventPayloads.str(data, "message");
        if (input == null || input.isEmpty()) {
            input = msg;
            contentChars += msg == null ? 0 : msg.length();
        }
        if (createdAt == null) {
            createdAt = ts;
        }
    }

    /**
     * Closes the previous thinking and plan blocks but creates nothing. The next THINKING or
     * TOOL_CALL_START then gets a fresh thinking block, because ensure's running matcher no longer
     * matches the closed one.
     */
    private RoundBlock onThinkingStart(long ts) {
        return completeThinkingAndPlan(ts);
    }

    /**
     * Closes thinking, plan and any running markdown, so the next TOKEN opens a new markdown
     * block. The closed markdown block is preferred as the return value, and the thinking or plan
     * block is used only when no markdown was running.
     */
    private RoundBlock onTextStart(long ts) {
        RoundBlock b = completeThinkingAndPlan(ts);
        RoundBlock m = completeRunning(CopilotBlockType.MARKDOWN, ts, false);
        return m != null ? m : b;
    }

    /**
     * 将所有运行中的指定类型块标记完成并写 durationMs；{@code closeRunningSteps} 为真时同步关闭
     * 其 steps 中仍运行的条目。
     *
     * @return 命中的第一个块
     */
    private RoundBlock completeRunning(CopilotBlockType type, long ts, boolean closeRunningSteps) {
        // Visits every block rather than only the newest, so several running blocks of one type
        // are all closed at once. durationMs stays null when a block has no startTime.
        RoundBlock first = null;
        for (RoundBlock b : blocks) {
            if (b.isType(type) && b.isStatus("running")) {
                b.put("status", "completed");
                b.put("durationMs", durationMs(b.startTime(), ts));
                // Only thinking blocks carry tool steps; passing true closes those steps with the
                // same end time as their block.
                if (closeRunningSteps && b.has("steps")) {
                    for (Map<String, Object> s : b.steps()) {
                        if ("running".equals(s.get("status"))) {
                            s.put("status", "completed");
                            s.put("durationMs", durationMs(asLong(s.get("startTime")), ts));
                        }
                    }
                }
                if (first == null) {
                    first = b;
                }
            }
        }
        return first;
    }

    /** 收口仍运行的环境准备块。 */
    private void completeRunningEnv(long ts) {
        completeRunning(CopilotBlockType.ENV_PREPARING, ts, false);
    }

    /**
     * 以 {@code newStatus} 关闭所有仍运行的代码执行块并写耗时；终态块不动。
     */
    private void closeUnfinishedCodeMode(long ts, String newStatus) {
        // Blocks already in a terminal state keep their status. Only running ones take newStatus,
        // which is completed on COMPLETE and failed on ERROR or ABORT.
        for (RoundBlock b : blocks) {
            if (b.isType(CopilotBlockType.CODE_MODE) && b.isStatus("running")) {
                b.put("status", newStatus);
                b.put("durationMs", durationMs(b.startTime(), ts));
            }
        }
    }

    /** 收口运行中的 thinking（含其步骤）与 plan 块，优先返回 thinking 块。 */
    private RoundBlock completeThinkingAndPlan(long ts) {
        // Both kinds are always closed, and thinking is returned first. A caller that stamps the
        // result therefore points at the thinking block whenever one was running.
        RoundBlock thinking = completeRunning(CopilotBlockType.THINKING, ts, true);
        RoundBlock plan = completeRunning(CopilotBlockType.PLAN_OUTPUT, ts, false);
        return thinking != null ? thinking : plan;
    }

    /**
     * Builds a new map and a new steps list on every call, so two thinking blocks never share one
     * steps list.
     */
    private static Map<String, Object> thinkingDefaults() {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("text", "");
        defaults.put("expanded", true);
        defaults.put("textExpanded", false);
        defaults.put("status", "running");
        defaults.put("steps", new ArrayList<Map<String, Object>>());
        return defaults;
    }

    private RoundBlock onThinking(Map<String, Object> data, long ts) {
        // Each THINKING payload is treated as the full text so far, not as an increment: the
        // block's text is replaced, and contentChars moves by the difference. For example, going
        // from "ab" to "abcd" adds 2.
        RoundBlock b = ensure(CopilotBlockType.THINKING, x -> x.isStatus("running"), thinkingDefaults(), ts);
        // The watermark key combines block id and field, so the thinking text of each block keeps
        // its own high-water seq.
        if (!acceptContent(b.getBlockId() + "#text")) {
            return b;
        }
        String text = CopilotEventPayloads.strOr(data, "content", "");
        contentChars += text.length() - len(b.get("text"));
        b.put("text", text);
        return b;
    }

    /**
     * Same replace-and-adjust pattern as thinking, applied to the running markdown block's content
     * field.
     */
    private RoundBlock onToken(Map<String, Object> data, long ts) {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("content", "");
        defaults.put("status", "running");
        RoundBlock b = ensure(CopilotBlockType.MARKDOWN, x -> x.isStatus("running"), defaults, ts);
        if (!acceptContent(b.getBlockId() + "#content")) {
            return b;
        }
        String content = CopilotEventPayloads.strOr(data, "content", "");
        contentChars += content.length() - len(b.get("content"));
        b.put("content", content);
        return b;
    }

    private RoundBlock onPlanThinking(Map<String, Object> data, long ts) {
        // Plan thinking and plan tokens share the running plan block but use separate watermark
        // keys, so each field is ordered on its own.
        RoundBlock b = ensure(CopilotBlockType.PLAN_OUTPUT, x -> x.isStatus("running"), planDefaults(), ts);
        if (!acceptContent(b.getBlockId() + "#planThinking")) {
            return b;
        }
        String thinking = CopilotEventPayloads.strOr(data, "content", "");
        contentChars += thinking.length() - len(b.get("planThinking"));
        b.put("planThinking", thinking);
        return b;
    }

    private RoundBlock onPlanToken(Map<String, Object> data, long ts) {
        RoundBlock b = ensure(CopilotBlockType.PLAN_OUTPUT, x -> x.isStatus("running"), planDefaults(), ts);
        if (!acceptContent(b.getBlockId() + "#extraText")) {
            return b;
        }
        String extra = CopilotEventPayloads.strOr(data, "content", "");
        contentChars += extra.length() - len(b.get("extraText"));
        b.put("extraText", extra);
        // 规划 token 到达时把占位 text「正在分析任务...」替换为「正在生成执行计划...」
        if ("正在分析任务...".equals(b.get("text"))) {
            b.put("text", "正在生成执行计划...");
        }
        return b;
    }

    private static Map<String, Object> planDefaults() {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("text", "");
        defaults.put("planThinking", "");
        defaults.put("extraText", "");
        defaults.put("status", "running");
        return defaults;
    }

    /** 工具调用开始：在运行中的 thinking 块上追加一个运行中步骤（按 toolCallId 幂等）。 */
    private RoundBlock onToolCallStart(Map<String, Object> data, long ts) {
        // A tool call always attaches to a thinking block. If none is running, for example after
        // TEXT_START closed it, ensure creates a new one to hold the step.
        String toolCallId = CopilotEventPayloads.str(data, "toolCallId");
        // toolCallId 已存在于任一 thinking 块则视为重复开始事件，保持原状
        RoundBlock owner = findStepOwner(toolCallId);
        if (owner != null) {
            return owner;
        }
        RoundBlock thinking = ensure(CopilotBlockType.THINKING, b -> b.isStatus("running"), thinkingDefaults(), ts);
        String toolName = CopilotEventPayloads.str(data, "toolName");
        Map<String, Object> step = new LinkedHashMap<>();
        // With toolCallId abc the step id is step-abc. With no id, timestamp 1000 and two existing
        // steps it is step-1000-2. A blank id also skips findStepOwner, so repeated starts without
        // an id each add a new step.
        step.put("id", toolCallId != null && !toolCallId.isBlank() ? "step-" + toolCallId
                : "step-" + ts + "-" + thinking.steps().size());
        step.put("toolCallId", toolCallId);
        // The label prefers displayName, then toolName, then the literal unknown.
        step.put("label", firstNonBlank(CopilotEventPayloads.str(data, "displayName"), toolName, "unknown"));
        step.put("category", blankToNull(CopilotEventPayloads.str(data, "category")));
        step.put("categoryLabel", blankToNull(CopilotEventPayloads.str(data, "categoryLabel")));
        step.put("target", toolName);
        step.put("purpose", blankToNull(CopilotEventPayloads.str(data, "purpose")));
        step.put("status", "running");
        step.put("result", null);
        step.put("resultExpanded", false);
        // Args are normalized first, then clipped at ARGS_SNIPPET_MAX_CHARS; clipArgs also adds
        // their serialized size to contentChars.
        step.put("args", clipArgs(normalizeArgs(data.get("args"))));
        step.put("startTime", ts);
        step.put("durationMs", null);
        // seq and at record where the step began. onToolCallEnd adds endSeq and endAt so that both
        // ends of the call can be located in the stream.
        step.put("seq", currentSeq);
        step.put("at", ts);
        thinking.steps().add(step);
        return thinking;
    }

    /** 按 toolCallId 找到已持有对应步骤的 thinking 块。 */
    private RoundBlock findStepOwner(String toolCallId) {
        // Without a usable id no duplicate can be detected, so null means the caller adds a new
        // step.
        if (toolCallId == null || toolCallId.isBlank()) {
            return null;
        }
        for (RoundBlock b : blocks) {
            if (b.isType(CopilotBlockType.THINKING) && b.has("steps")) {
                for (Map<String, Object> s : b.steps()) {
                    if (toolCallId.equals(s.get("toolCallId"))) {
                        return b;
                    }
                }
            }
        }
        return null;
    }

    /** 工具调用结束：按 toolCallId 命中步骤写入结果、状态与耗时。 */
    private RoundBlock onToolCallEnd(Map<String, Object> data, long ts) {
        String toolCallId = CopilotEventPayloads.str(data, "toolCallId");
        // A missing success flag counts as success here, unlike code mode end events, where it
        // defaults to false.
        boolean success = CopilotEventPayloads.bool(data, "success", true);
        String output = CopilotEventPayloads.str(data, "output");
        boolean external = "external".equals(CopilotEventPayloads.str(data, "trust"));
        // Searches every thinking block, including completed ones. An end event that arrives after
        // its thinking block was closed still finds its step and overwrites the status
        // completeRunning gave it.
        for (RoundBlock b : blocks) {
            if (!b.isType(CopilotBlockType.THINKING) || !b.has("steps")) {
                continue;
            }
            for (Map<String, Object> s : b.steps()) {
                if (toolCallId != null && toolCallId.equals(s.get("toolCallId"))) {
                    s.put("status", success ? "success" : "failed");
                    // Output over 500 characters is cut. A 700-character output keeps its first
                    // 500 characters plus a suffix that reports the total of 700.
                    s.put("result", clip(output, OUTPUT_SNIPPET_MAX_CHARS));
                    s.put("external", external);
                    s.put("resultExpanded", false);
                    s.put("durationMs", durationMs(asLong(s.get("startTime")), ts));
                    s.put("endSeq", currentSeq);
                    s.put("endAt", ts);
                    // 非空的结构化引用随步骤留存
                    Object references = data.get("references");
                    if (references instanceof List<?> refList && !refList.isEmpty()) {
                        s.put("references", references);
                    }
                    // contentChars grows by at most OUTPUT_SNIPPET_MAX_CHARS, whatever the length
                    // of the truncation suffix.
                    contentChars += Math.min(output == null ? 0 : output.length(), OUTPUT_SNIPPET_MAX_CHARS);
                    return b;
                }
            }
        }
        // 无匹配开始事件的孤立结束事件：计数并记日志后丢弃
        unmatchedStepEnds++;
        log.debug("[CopilotRoundFolder] tool_call_end 未匹配到步骤: taskId={}, roundNo={}, toolCallId={}, toolName={}",
                taskId, roundNo, toolCallId, CopilotEventPayloads.str(data, "toolName"));
        return null;
    }

    // ==================== 1. 规划块 ====================

    private RoundBlock onPlanStart(long ts) {
        // Resets the fields of the running plan block if there is one, or else creates one. Its
        // placeholder text is later swapped by onPlanToken when plan tokens begin.
        Map<String, Object> patch = new LinkedHashMap<>();
        patch.put("text", "正在分析任务...");
        patch.put("planThinking", "");
        patch.put("extraText", "");
        patch.put("status", "running");
        patch.put("expanded", true);
        return upsert(CopilotBlockType.PLAN_OUTPUT, b -> b.isStatus("running"), patch, ts);
    }

    private RoundBlock onPlanCreated(Map<String, Object> data, long ts) {
        // 先收口运行中的 thinking/plan，再以 completed 状态合并计划块
        completeThinkingAndPlan(ts);
        // The whole payload is copied into the patch, so items and any other payload fields also
        // land on the plan block.
        Map<String, Object> patch = new LinkedHashMap<>(data);
        patch.put("expanded", true);
        patch.put("status", "completed");
        // This matcher accepts any status, so the plan is merged into the round's first plan block
        // even if it is already completed, rather than into a new block.
        RoundBlock b = upsert(CopilotBlockType.PLAN_OUTPUT, x -> true, patch, ts);
        Object items = data.get("items");
        // planItems is replaced by the payload's items. toMapList keeps map entries by reference,
        // so later item updates edit those same maps.
        planItems = toMapList(items);
        return b;
    }

    private void onPlanItemUpdate(Map<String, Object> data) {
        // Ids are compared through String.valueOf, so an item id 3 matches an event id "3". Only
        // the first matching item is updated.
        String id = CopilotEventPayloads.str(data, "id");
        if (id == null) {
            return;
        }
        for (Map<String, Object> item : planItems) {
            if (id.equals(String.valueOf(item.get("id")))) {
                // 部分更新：仅非空 status/title 覆盖
                String st = CopilotEventPayloads.str(data, "status");
                String title = CopilotEventPayloads.str(data, "title");
                if (st != null && !st.isEmpty()) {
                    item.put("status", st);
                }
                if (title != null && !title.isEmpty()) {
                    item.put("title", title);
                }
                return;
            }
        }
    }

    // ==================== 1. 环境准备块 ====================

    private RoundBlock onEnvPrepareStart(Map<String, Object> data, long ts) {
        Map<String, Object> patch = new LinkedHashMap<>();
        patch.put("text", CopilotEventPayloads.strOr(data, "message", "正在准备云电脑环境..."));
        patch.put("status", "running");
        return upsert(CopilotBlockType.ENV_PREPARING, b -> b.isStatus("running"), patch, ts);
    }

    private RoundBlock onEnvPrepareReady(Map<String, Object> data, long ts) {
        // details is copied into a new list, so the block does not hold the payload's own list.
        List<Object> details = data.get("details") instanceof List<?> l ? new ArrayList<>(l)
                : new ArrayList<>();
        // 有运行中的环境准备块则收口，无则直接建完成块
        RoundBlock running = find(CopilotBlockType.ENV_PREPARING, b -> b.isStatus("running"));
        if (running == null) {
            Map<String, Object> patch = new LinkedHashMap<>();
            patch.put("text", "云电脑环境准备完成");
            patch.put("status", "completed");
            patch.put("details", details);
            // Without a running block, a READY event merges into the first completed environment
            // block, or creates one. Repeated READY events without a START therefore do not
            // duplicate the block.
            return upsert(CopilotBlockType.ENV_PREPARING, b -> b.isStatus("completed"), patch, ts);
        }
        running.put("status", "completed");
        running.put("details", details);
        running.put("durationMs", durationMs(running.startTime(), ts));
        return running;
    }

    // ==================== 2. 子智能体组 ====================

    private RoundBlock onSubagentStart(Map<String, Object> data, long ts) {
        completeThinkingAndPlan(ts); // 关闭运行中的 thinking/plan
        String subagentId = CopilotEventPayloads.str(data, "subagentId");
        Map<String, Object> patch = new LinkedHashMap<>(data);
        patch.put("status", "running");
        patch.put("subagentStatus", "generating");
        patch.put("expanded", true);
        // Keyed by subagentId. A repeated start merges into the same block and resets it to
        // running and generating, with the whole payload merged over the old fields.
        return upsert(CopilotBlockType.SUB_AGENT, b -> eq(b.get("subagentId"), subagentId), patch, ts);
    }

    private RoundBlock onSubagentEnd(Map<String, Object> data, long ts) {
        String subagentId = CopilotEventPayloads.str(data, "subagentId");
        RoundBlock b = findBySubagent(subagentId);
        if (b == null) {
            return null; // 孤立 end 帧不建块
        }
        String name = CopilotEventPayloads.strOr(data, "subagentName", "");
        // The whole payload is merged first and the fixed status fields are written afterwards, so
        // payload values for status, subagentStatus and text are always overridden.
        b.assign(new LinkedHashMap<>(data));
        b.put("status", "completed");
        b.put("subagentStatus", "done");
        b.put("text", name.isEmpty() ? "子代理已完成" : "子代理 [" + name + "] 已完成");
        // Measured from the block's startTime, which is set when the SUBAGENT_START created the
        // block.
        b.put("generationDurationMs", durationMs(b.startTime(), ts));
        return b;
    }

    private RoundBlock onSubagentToken(Map<String, Object> data) {
        RoundBlock b = findBySubagent(CopilotEventPayloads.str(data, "subagentId"));
        if (b == null) {
            return null;
        }
        // The extraText field of the payload holds the accumulated text, so it replaces the stored
        // value, guarded by the block's own watermark.
        if (!acceptContent(b.getBlockId() + "#extraText")) {
            return b;
        }
        String extra = CopilotEventPayloads.strOr(data, "extraText", "");
        contentChars += extra.length() - len(b.get("extraText"));
        b.put("extraText", extra);
        return b;
    }

    private RoundBlock onSubagentIteration(Map<String, Object> data) {
        RoundBlock b = findBySubagent(CopilotEventPayloads.str(data, "subagentId"));
        if (b == null) {
            return null;
        }
        List<Map<String, Object>> steps = b.subAgentSteps();
        String action = CopilotEventPayloads.str(data, "action");
        if (action == null) {
            return b;
        }
        switch (action) {
            // Iteration numbers are 1-based and taken from the list size at creation. The third
            // thinking_start, for example, creates iteration 3.
            case "thinking_start" -> steps.add(newSubStep(steps.size() + 1));
            // A thinking_delta with no step yet is dropped, whereas text_delta creates step 1
            // before writing.
            case "thinking_delta" -> {
                if (!steps.isEmpty()) {
                    int idx = steps.size() - 1;
                    // The watermark is keyed per step index, for example blockId#step2#thinking,
                    // so each new step starts with a fresh high-water seq.
                    if (acceptContent(b.getBlockId() + "#step" + idx + "#thinking")) {
                        Map<String, Object> last = steps.get(idx);
                        String thinking = CopilotEventPayloads.strOr(data, "thinking", "");
                        contentChars += thinking.length() - len(last.get("thinking"));
                        last.put("thinking", thinking);
                    }
                }
            }
            case "text_delta" -> {
                if (steps.isEmpty()) {
                    steps.add(newSubStep(1));
                }
                int idx = steps.size() - 1;
                if (acceptContent(b.getBlockId() + "#step" + idx + "#text")) {
                    Map<String, Object> last = steps.get(idx);
                    String text = CopilotEventPayloads.strOr(data, "text", "");
                    contentChars += text.length() - len(last.get("text"));
                    last.put("text", text);
                }
            }
            // Each tool call opens its own new step holding a single tool entry; it is not
            // attached to the current thinking step.
            case "tool_call_start" -> {
                String startId = CopilotEventPayloads.str(data, "toolCallId");
                if (findSubTool(steps, startId) != null) {
                    break; // 重复开始事件按 toolCallId 幂等
                }
                Map<String, Object> step = newSubStep(steps.size() + 1);
                Map<String, Object> tool = new LinkedHashMap<>();
                tool.put("toolCallId", startId);
                tool.put("name", CopilotEventPayloads.str(data, "toolName"));
                tool.put("label", firstNonBlank(CopilotEventPayloads.str(data, "displayName"),
                        CopilotEventPayloads.str(data, "toolName"), "unknown"));
                tool.put("categoryLabel", blankToNull(CopilotEventPayloads.str(data, "categoryLabel")));
                tool.put("category", blankToNull(CopilotEventPayloads.str(data, "category")));
                tool.put("purpose", blankToNull(CopilotEventPayloads.str(data, "purpose")));
                tool.put("args", clipArgs(normalizeArgs(data.get("args"))));
                tool.put("success", null);
                tool.put("summary", null);
                step.put("toolResults", listOf(tool));
                steps.add(step);
            }
            case "tool_result_end" -> {
                String toolCallId = CopilotEventPayloads.str(data, "toolCallId");
                boolean success = CopilotEventPayloads.bool(data, "success", true);
                String output = CopilotEventPayloads.str(data, "output");
                // Searches from the newest step backwards, and the first entry with a matching
                // toolCallId is updated.
                for (int i = steps.size() - 1; i >= 0; i--) {
                    List<Map<String, Object>> results = asMapList(steps.get(i).get("toolResults"));
                    for (Map<String, Object> t : results) {
                        if (toolCallId != null && toolCallId.equals(t.get("toolCallId"))) {
                            t.put("success", success);
                            t.put("summary", clip(output, OUTPUT_SNIPPET_MAX_CHARS));
                            t.put("external", "external".equals(CopilotEventPayloads.str(data, "trust")));
                            contentChars += Math.min(len(output), OUTPUT_SNIPPET_MAX_CHARS);
                            return b;
                        }
                    }
                }
                // Unmatched sub-agent results share the round-wide counter with unmatched
                // top-level tool ends.
                unmatchedStepEnds++;
            }
            default -> { /* 未知 action 忽略 */ }
        }
        return b;
    }

    /**
     * Every sub-step starts with empty thinking and text and its own toolResults list, ready for
     * the delta and tool actions to fill.
     */
    private Map<String, Object> newSubStep(int iteration) {
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("iteration", iteration);
        step.put("thinking", "");
        step.put("text", "");
        step.put("toolResults", new ArrayList<Map<String, Object>>());
        return step;
    }

    /** 按 toolCallId 找到已登记的子任务工具条目（tool_call_start 幂等去重用）。无 id 一律视为新条目。 */
    private static Map<String, Object> findSubTool(List<Map<String, Object>> steps, String toolCallId) {
        // Entries without an id are never treated as duplicates, so every id-less start adds a new
        // step.
        if (toolCallId == null || toolCallId.isBlank()) {
            return null;
        }
        for (int i = steps.size() - 1; i >= 0; i--) {
            for (Map<String, Object> t : asMapList(steps.get(i).get("toolResults"))) {
                if (toolCallId.equals(t.get("toolCallId"))) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first block of any type whose subagentId field equals the given id, and null for
     * a null id.
     */
    private RoundBlock findBySubagent(String subagentId) {
        if (subagentId == null) {
            return null;
        }
        for (RoundBlock b : blocks) {
            if (subagentId.equals(b.get("subagentId"))) {
                return b;
            }
        }
        return null;
    }

    // ==================== 3. 代码执行模式块 ====================

    private RoundBlock onCodeModeStart(Map<String, Object> data, long ts) {
        String codeModeCallId = CopilotEventPayloads.str(data, "codeModeCallId");
        Map<String, Object> patch = new LinkedHashMap<>(data); // 事件字段整体透传
        patch.put("status", "running");
        patch.put("purpose", blankToNull(CopilotEventPayloads.str(data, "purpose")));
        // Keyed by codeModeCallId. If a CALL or END arrived first and created a placeholder block,
        // the START merges into that block and passes all its payload fields through.
        RoundBlock b = upsert(CopilotBlockType.CODE_MODE,
                x -> eq(x.get("codeModeCallId"), codeModeCallId), patch, ts);
        // 确保块上存在 calls 账本
        b.calls();
        return b;
    }

    /**
     * 按 codeModeCallId 取代码执行块，无则建 {@code status=running} 块，
     * 保证 CALL/END 先于 START 到达时也有归属块。
     */
    private RoundBlock codeModeBlock(String codeModeCallId, long ts) {
        // Map.of rejects null values, which is why a missing id is stored as an empty string in
        // the placeholder.
        return upsert(CopilotBlockType.CODE_MODE,
                x -> eq(x.get("codeModeCallId"), codeModeCallId),
                Map.of("codeModeCallId", codeModeCallId == null ? "" : codeModeCallId,
                        "status", "running"), ts);
    }

    /**
     * 每次调用结果逐条记入块的 {@code calls} 账本（按 {@code callSeq} 幂等）。
     */
    private RoundBlock onCodeModeCall(Map<String, Object> data, long ts) {
        RoundBlock b = codeModeBlock(CopilotEventPayloads.str(data, "codeModeCallId"), ts);
        // Calls are deduplicated by callSeq against the seq field of entries already in the
        // ledger, so a replayed CALL adds nothing.
        int seq = CopilotEventPayloads.integer(data, "callSeq");
        for (Map<String, Object> existing : b.calls()) {
            if (asLong(existing.get("seq")) == (long) seq) {
                return b; // 同 callSeq 重复帧幂等
            }
        }
        b.calls().add(codeModeLedgerEntry(data, seq));
        return b;
    }

    /**
     * 终止汇总：写 termination/success/输出摘要/错误信息/耗时；{@code calls} 账本仍为空
     * 而结束事件自带调用列表时以其回填。
     */
    private RoundBlock onCodeModeEnd(Map<String, Object> data, long ts) {
        RoundBlock b = codeModeBlock(CopilotEventPayloads.str(data, "codeModeCallId"), ts);
        // A missing success flag counts as failure here, and it decides whether the block ends
        // completed or failed.
        boolean success = CopilotEventPayloads.bool(data, "success", false);
        String output = CopilotEventPayloads.str(data, "output");
        b.put("termination", blankToNull(CopilotEventPayloads.str(data, "termination")));
        b.put("success", success);
        b.put("output", clip(output, CODEMODE_ARG_MAX_CHARS));
        b.put("errorMessage", clip(CopilotEventPayloads.str(data, "errorMessage"),
                CODEMODE_ARG_MAX_CHARS));
        b.put("elapsedMillis", CopilotEventPayloads.lng(data, "elapsedMillis"));
        // The END event's own call list is used only while the ledger is still empty. Once any
        // CALL has been recorded, that list is ignored.
        if (b.calls().isEmpty() && data.get("calls") instanceof List<?> ledger) {
            for (Object item : ledger) {
                if (item != null) {
                    Map<String, Object> raw = CopilotEventPayloads.asMap(item);
                    // Items in the END list carry their sequence under seq, whereas CALL events
                    // use callSeq; both end up in the entry's seq field.
                    b.calls().add(codeModeLedgerEntry(raw, CopilotEventPayloads.integer(raw, "seq")));
                }
            }
        }
        b.put("status", success ? "completed" : "failed");
        b.put("durationMs", durationMs(b.startTime(), ts));
        contentChars += Math.min(len(output), CODEMODE_ARG_MAX_CHARS);
        return b;
    }

    /**
     * 规范化一条代码执行模式调用账本条目——{@link #onCodeModeCall} 与 {@link #onCodeModeEnd} 共用，
     * 保证两条路径产出的条目形态一致。
     */
    private Map<String, Object> codeModeLedgerEntry(Map<String, Object> raw, int callSeq) {
        // Entries from both paths have the same keys. Their args are clipped at
        // CODEMODE_ARG_MAX_CHARS rather than the larger default limit.
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("seq", callSeq);
        entry.put("toolName", CopilotEventPayloads.str(raw, "toolName"));
        entry.put("displayName", blankToNull(CopilotEventPayloads.str(raw, "displayName")));
        entry.put("category", blankToNull(CopilotEventPayloads.str(raw, "category")));
        entry.put("categoryLabel", blankToNull(CopilotEventPayloads.str(raw, "categoryLabel")));
        entry.put("success", CopilotEventPayloads.bool(raw, "success", false));
        entry.put("args", clipArgs(normalizeArgs(raw.get("args")), CODEMODE_ARG_MAX_CHARS));
        entry.put("outputDigest", CopilotEventPayloads.str(raw, "outputDigest"));
        entry.put("elapsedMillis", CopilotEventPayloads.lng(raw, "elapsedMillis"));
        return entry;
    }

    // ==================== 4. 产物与记忆 ====================

    private RoundBlock onFileArtifact(Map<String, Object> data, long ts) {
        // File events without a name are dropped and touch no block.
        String fileName = CopilotEventPayloads.str(data, "fileName");
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        String storageId = CopilotEventPayloads.strOr(data, "storageId", "");
        long fileSize = CopilotEventPayloads.lng(data, "fileSize");
        // 同 storageId 不重复追加
        RoundBlock block = find(CopilotBlockType.FILE_GEN, b -> true);
        if (block == null) {
            block = newBlock(CopilotBlockType.FILE_GEN, ts);
            block.put("status", "completed");
            block.put("text", "生成文件");
            block.put("genFiles", new ArrayList<Map<String, Object>>());
            blocks.add(block);
        }
        List<Map<String, Object>> files = block.genFiles();
        boolean exists = false;
        for (Map<String, Object> f : files) {
            Object sid = f.get("storageId");
            // An empty storageId never counts as a duplicate. Files without a storageId are
            // therefore always appended, and never recorded as artifacts.
            if (sid != null && String.valueOf(sid).equals(storageId) && !storageId.isEmpty()) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("name", fileName);
            file.put("type", extensionOf(fileName));
            file.put("filePath", fileName);
            file.put("content", "");
            file.put("fileSize", fileSize);
            file.put("downloadUrl", CopilotEventPayloads.strOr(data, "downloadUrl", ""));
            file.put("storageId", storageId);
            file.put("mimeType", CopilotEventPayloads.strOr(data, "mimeType", ""));
            files.add(file);
            if (!storageId.isEmpty()) {
                // Each artifact records the storage id and the id of the block that lists the
                // file, which lets a reader tie the two together.
                artifacts.add(new RoundArtifact(storageId, fileName, fileSize,
                        CopilotEventPayloads.str(data, "mimeType"),
                        CopilotEventPayloads.str(data, "downloadUrl"), block.getBlockId()));
            }
        }
        block.put("status", "completed");
        return block;
    }

    private RoundBlock onMemoryConsolidating(Map<String, Object> data, long ts) {
        completeThinkingAndPlan(ts);       // 关闭运行中的 thinking/plan 与 markdown
        completeRunning(CopilotBlockType.MARKDOWN, ts, false);
        Map<String, Object> patch = new LinkedHashMap<>();
        patch.put("text", CopilotEventPayloads.strOr(data, "text", "正在整理记忆..."));
        patch.put("status", "running");
        // This matcher accepts any block of the type, so a round has one memory block. Repeated
        // events update its text and set it back to running.
        return upsert(CopilotBlockType.MEMORY_CONSOLIDATING, b -> true, patch, ts);
    }

    private RoundBlock onPageNavigate(Map<String, Object> data, long ts) {
        // Navigation events without a path create no block.
        String path = CopilotEventPayloads.str(data, "path");
        if (path == null || path.isEmpty()) {
            return null;
        }
        String tab = CopilotEventPayloads.strOr(data, "tab", "");
        Map<String, Object> patch = new LinkedHashMap<>();
        patch.put("path", path);
        patch.put("title", CopilotEventPayloads.strOr(data, "title", ""));
        patch.put("tab", tab);
        patch.put("status", "completed");
        // Keyed by path and tab, with a missing tab on a block treated as empty. An event with
        // path p and no tab therefore matches a block at path p whose tab is null.
        return upsert(CopilotBlockType.PAGE_NAV,
                b -> path.equals(b.get("path")) && tab.equals(b.get("tab") == null ? "" : String.valueOf(b.get("tab"))),
                patch, ts);
    }

    // ==================== 5. 引导与交互 ====================

    private RoundBlock onSteer(Map<String, Object> data, long ts) {
        // Without a clientMsgId, the id is derived from the timestamp, for example steer-42. Two
        // id-less steers with the same timestamp then collapse into one block.
        String clientMsgId = CopilotEventPayloads.strOr(data, "clientMsgId", "steer-" + ts);
        RoundBlock existing = find(CopilotBlockType.STEER, b -> clientMsgId.equals(b.get("clientMsgId")));
        if (existing != null) {
            return existing;
        }
        // The id is built from clientMsgId instead of newBlock, so blockOrdinal is not used.
        // blockSeq is the seq of the creating event.
        RoundBlock b = new RoundBlock("block-steer-" + clientMsgId, currentSeq, CopilotBlockType.STEER.getCode());
        b.put("text", CopilotEventPayloads.strOr(data, "text", ""));
        b.put("clientMsgId", clientMsgId);
        b.put("source", CopilotEventPayloads.str(data, "source"));
        b.put("status", "pending");
        b.put("startTime", ts);
        blocks.add(b);
        return b;
    }

    private RoundBlock onSteerApplied(Map<String, Object> data, long ts) {
        // Since find scans in insertion order, applied events match pending steers oldest first,
        // one per event.
        RoundBlock b = find(CopilotBlockType.STEER, x -> x.isStatus("pending")); // 命中第一个待应用的引导块
        if (b == null) {
            return null;
        }
        b.put("status", "applied");
        // iteration and phase are copied from the payload as they are, without type checks.
        b.put("appliedIteration", data.get("iteration"));
        b.put("appliedPhase", data.get("phase"));
        b.put("appliedSeq", currentSeq);
        b.put("appliedAt", ts);
        return b;
    }

    private RoundBlock onClarification(Map<String, Object> data, long ts) {
        // 收口运行中的 thinking/plan 与 markdown
        completeThinkingAndPlan(ts);
        completeRunning(CopilotBlockType.MARKDOWN, ts, false);
        String replyId = CopilotEventPayloads.strOr(data, "replyId", "");
        Map<String, Object> inner = new LinkedHashMap<>();
        // A missing questions list becomes an empty list, so readers always find a list there.
        inner.put("questions", data.get("questions") == null ? new ArrayList<>() : data.get("questions"));
        inner.put("answered", false);
        inner.put("answers", new ArrayList<>());
        return upsertInteraction(CopilotBlockType.CLARIFICATION, "clarification", replyId, inner, data, ts);
    }

    private RoundBlock onClarificationAnswered(Map<String, Object> data) {
        // Answers are matched to the newest unanswered clarification block; the answer payload's
        // own ids play no part in the match.
        RoundBlock b = lastUnanswered(CopilotBlockType.CLARIFICATION, "clarification");
        if (b == null) {
            return null;
        }
        Map<String, Object> inner = b.nested("clarification");
        inner.put("answered", true);
        inner.put("answers", data.get("answers") == null ? new ArrayList<>() : data.get("answers"));
        b.put("status", "completed");
        return b;
    }

    private RoundBlock onSensitiveConfirm(Map<String, Object> data, long ts) {
        // confirmed/answeredAt 由应答事件经 lastUnanswered 补写
        completeThinkingAndPlan(ts);
        completeRunning(CopilotBlockType.MARKDOWN, ts, false);
        String replyId = CopilotEventPayloads.strOr(data, "replyId", "");
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("action", CopilotEventPayloads.strOr(data, "action", ""));
        inner.put("details", CopilotEventPayloads.strOr(data, "details", ""));
        inner.put("riskLevel", CopilotEventPayloads.strOr(data, "riskLevel", "medium"));
        inner.put("answered", false);
        // confirmed stays null until onSensitiveConfirmAnswered writes a boolean, which tells an
        // unanswered prompt apart from a declined one.
        inner.put("confirmed", null);
        return upsertInteraction(CopilotBlockType.SENSITIVE_CONFIRM, "sensitiveConfirm", replyId, inner, data, ts);
    }

    private RoundBlock onSensitiveConfirmAnswered(Map<String, Object> data, long ts) {
        RoundBlock b = lastUnanswered(CopilotBlockType.SENSITIVE_CONFIRM, "sensitiveConfirm");
        if (b == null) {
            return null;
        }
        Map<String, Object> inner = b.nested("sensitiveConfirm");
        inner.put("answered", true);
        inner.put("confirmed", CopilotEventPayloads.bool(data, "confirmed", false));
        inner.put("operatorId", data.get("operatorId"));
        inner.put("answeredAt", ts);
        b.put("status", "completed");
        return b;
    }

    private RoundBlock onScheduleConfig(Map<String, Object> data, long ts) {
        completeThinkingAndPlan(ts);
        completeRunning(CopilotBlockType.MARKDOWN, ts, false);
        String replyId = CopilotEventPayloads.strOr(data, "replyId", "");
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("name", CopilotEventPayloads.strOr(data, "name", ""));
        inner.put("description", CopilotEventPayloads.strOr(data, "description", ""));
        inner.put("input", CopilotEventPayloads.strOr(data, "input", ""));
        inner.put("scheduleType", CopilotEventPayloads.strOr(data, "scheduleType", "cron"));
        inner.put("expression", CopilotEventPayloads.strOr(data, "expression", ""));
        inner.put("confirmed", false);
        inner.put("answered", false);
        inner.put("createdTaskId", "");
        return upsertInteraction(CopilotBlockType.SCHEDULE_CONFIG, "scheduleConfig", replyId, inner, data, ts);
    }

    private RoundBlock onScheduleConfigAnswered(Map<String, Object> data, long ts) {
        RoundBlock b = lastUnanswered(CopilotBlockType.SCHEDULE_CONFIG, "scheduleConfig");
        if (b == null) {
            return null;
        }
        Map<String, Object> inner = b.nested("scheduleConfig");
        inner.put("answered", true);
        inner.put("confirmed", CopilotEventPayloads.bool(data, "confirmed", false));
        inner.put("operatorId", data.get("operatorId"));
        inner.put("answeredAt", ts);
        // createdTaskId is replaced only when the answer carries a non-empty jobId; otherwise it
        // keeps its empty default.
        String jobId = CopilotEventPayloads.str(data, "jobId");
        if (jobId != null && !jobId.isEmpty()) {
            inner.put("createdTaskId", jobId);
        }
        b.put("status", "completed");
        return b;
    }

    private RoundBlock onBusinessInteraction(Map<String, Object> data, long ts) {
        completeThinkingAndPlan(ts);
        completeRunning(CopilotBlockType.MARKDOWN, ts, false);
        // 已有业务交互块全部标记为已完成
        for (RoundBlock b : blocks) {
            if (b.isType(CopilotBlockType.BUSINESS_INTERACTION)) {
                Map<String, Object> inner = b.nested("businessInteraction");
                if (!Boolean.TRUE.equals(inner.get("completed"))) {
                    inner.put("completed", true);
                    b.put("status", "completed");
                }
            }
        }
        String replyId = CopilotEventPayloads.strOr(data, "replyId", "");
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("url", CopilotEventPayloads.strOr(data, "url", ""));
        inner.put("params", data.get("params") == null ? new LinkedHashMap<>() : data.get("params"));
        inner.put("hint", CopilotEventPayloads.strOr(data, "hint", ""));
        inner.put("completed", false);
        return upsertInteraction(CopilotBlockType.BUSINESS_INTERACTION, "businessInteraction", replyId, inner, data, ts);
    }

    /** 交互提问的幂等创建：按 replyId 命中；无 replyId 时回退为命中首个未回答且未完成的同类块。 */
    private RoundBlock upsertInteraction(CopilotBlockType type, String innerKey, String replyId,
                                         Map<String, Object> inner, Map<String, Object> data, long ts) {
        // With a replyId, the block whose replyId equals it is matched. Without one, the first
        // unanswered and uncompleted block of the type is matched, so a repeated event without an
        // id merges rather than duplicates.
        Predicate<RoundBlock> matcher = (replyId == null || replyId.isEmpty())
                ? b -> !Boolean.TRUE.equals(b.nested(innerKey).get("answered"))
                && !Boolean.TRUE.equals(b.nested(innerKey).get("completed"))
                : b -> replyId.equals(b.get("replyId"));
        Map<String, Object> patch = new LinkedHashMap<>();
        patch.put(innerKey, inner);
        patch.put("replyId", replyId);
        patch.put("toolCallIds", data.get("toolCallIds") == null ? new ArrayList<>() : data.get("toolCallIds"));
        // Every upsert sets status back to running, even when it merges into an existing block.
        patch.put("status", "running");
        return upsert(type, matcher, patch, ts);
    }

    /**
     * 回填应答的目标提问块：取最后一个未回答的同类交互块；无匹配返回 null。
     */
    private RoundBlock lastUnanswered(CopilotBlockType type, String innerKey) {
        // Walks from the end, so the newest unanswered block of the type is returned.
        for (int i = blocks.size() - 1; i >= 0; i--) {
            RoundBlock b = blocks.get(i);
            if (b.isType(type) && !Boolean.TRUE.equals(b.nested(innerKey).get("answered"))) {
                return b;
            }
        }
        return null;
    }

    // ==================== 6. 完成态 / 错误 / 中止 ====================

    private void onComplete(Map<String, Object> data, long ts) {
        completeThinkingAndPlan(ts); // 收口仍运行的 thinking 与 plan
        completeRunning(CopilotBlockType.MARKDOWN, ts, false); // 收口最后的 markdown
        completeRunningEnv(ts);
        closeUnfinishedCodeMode(ts, "completed");
        // 未完成的记忆整理块同步完成
        for (RoundBlock b : blocks) {
            if (b.isType(CopilotBlockType.MEMORY_CONSOLIDATING) && b.isStatus("running")) {
                b.put("status", "completed");
                b.put("text", "记忆整理完成");
            }
        }
        // finalAnswer becomes null if the payload has no text.
        finalAnswer = CopilotEventPayloads.str(data, "text");
        closeRound("completed", ts);
    }

    private RoundBlock onError(Map<String, Object> data, long ts) {
        // message and stepFallback read the same key and differ only in the default used when it
        // is absent.
        String message = CopilotEventPayloads.strOr(data, "message", "未知错误");
        String stepFallback = CopilotEventPayloads.strOr(data, "message", "工具执行异常");
        // 仍运行的工具步骤标记失败
        for (RoundBlock b : blocks) {
            if (b.isType(CopilotBlockType.THINKING) && b.has("steps")) {
                for (Map<String, Object> s : b.steps()) {
                    if ("running".equals(s.get("status"))) {
                        s.put("status", "failed");
                        s.put("result", stepFallback);
                        s.put("durationMs", durationMs(asLong(s.get("startTime")), ts));
                    }
                }
            }
        }
        // Running steps are marked failed before this call. completeRunning with closeRunningSteps
        // would otherwise mark them completed first, and the failure would be lost.
        completeThinkingAndPlan(ts);
        completeRunning(CopilotBlockType.MARKDOWN, ts, false);
        completeRunningEnv(ts);
        closeUnfinishedCodeMode(ts, "failed");
        // The summary is the first line of the message, trimmed. A first line of 80 characters
        // becomes its first 60 characters followed by an ellipsis.
        String firstLine = message.split("\n")[0].trim();
        Map<String, Object> patch = new LinkedHashMap<>();
        patch.put("text", firstLine.length() > 60 ? firstLine.substring(0, 60) + "…" : firstLine);
        patch.put("errorMessage", message);
        // There is one error block per round; a later error overwrites its text and errorMessage.
        RoundBlock b = upsert(CopilotBlockType.ERROR, x -> true, patch, ts);
        closeRound("failed", ts);
        return b;
    }

    private void onAbort(long ts) {
        completeThinkingAndPlan(ts);
        completeRunning(CopilotBlockType.MARKDOWN, ts, false);
        completeRunningEnv(ts);
        // An abort fails any running code mode block and closes the round as cancelled. Unlike
        // COMPLETE, it leaves memory blocks untouched.
        closeUnfinishedCodeMode(ts, "failed");
        closeRound("cancelled", ts);
    }

    private void closeRound(String newStatus, long ts) {
        this.status = newStatus;
        this.endedAt = ts;
        // elapsedSeconds is rounded to whole seconds. A round created at 1000 and closed at 3600
        // gives 2.6, which rounds to 3.
        this.elapsedSeconds = createdAt == null ? 0 : Math.round((ts - createdAt) / 1000.0);
    }

    // ==================== 去重 / 高水位 ====================

    /**
     * 重复帧判定：seq 为正且在最近 {@value #APPLIED_SEQ_RING} 条内已见即为重复；seq≤0 不去重。
     * 新 seq 写入环并覆盖最旧槽。
     */
    private boolean isDuplicate(long seq) {
        if (seq <= 0) {
            return false;
        }
        // A linear scan over at most 1024 entries. Once the ring has wrapped, every slot holds a
        // live seq, so all of them are scanned.
        int scan = Math.min(appliedSeqCount, APPLIED_SEQ_RING);
        for (int i = 0; i < scan; i++) {
            if (appliedSeqRing[i] == seq) {
                log.debug("[CopilotRoundFolder] 丢弃重复帧: taskId={}, roundNo={}, seq={}", taskId, roundNo, seq);
                return true;
            }
        }
        appliedSeqRing[appliedSeqCursor] = seq;
        // The cursor wraps to zero after the last slot. After 1030 writes, for example, slots 0 to
        // 5 hold the six newest seqs and the cursor sits at 6.
        appliedSeqCursor = (appliedSeqCursor + 1) % APPLIED_SEQ_RING;
        appliedSeqCount++;
        return false;
    }

    /**
     * 易失片段高水位判定：本事件 seq 低于该 key 既有水位视为乱序旧内容，丢弃避免回退；
     * seq≤0 直接放行。
     *
     * @param key 水位键（块 id 加字段后缀）
     */
    private boolean acceptContent(String key) {
        // Events without a positive seq are always accepted and leave the watermark unchanged.
        if (currentSeq <= 0) {
            return true;
        }
        Long highWater = contentHighWater.get(key);
        // Only strictly older seqs are rejected, so a fragment with the same seq as the watermark
        // is written again. Keys are never removed during the round.
        if (highWater != null && currentSeq < highWater) {
            log.debug("[CopilotRoundFolder] 忽略乱序旧内容: taskId={}, roundNo={}, key={}, seq={}, highWater={}",
                    taskId, roundNo, key, currentSeq, highWater);
            return false;
        }
        contentHighWater.put(key, currentSeq);
        return true;
    }

    // ==================== 分块定位原语 ====================

    /** 找第一个类型匹配且 matcher 命中的块。 */
    private RoundBlock find(CopilotBlockType type, Predicate<RoundBlock> matcher) {
        // Returns the earliest matching block in insertion order, which is why the repeated
        // lookups elsewhere favour older blocks.
        for (RoundBlock b : blocks) {
            if (b.isType(type) && matcher.test(b)) {
                return b;
            }
        }
        return null;
    }

    /** 命中则合并 patch，未命中则新建块后合并——重放不重复建块。 */
    private RoundBlock upsert(CopilotBlockType type, Predicate<RoundBlock> matcher,
                              Map<String, Object> patch, long ts) {
        // upsert writes the patch even on a hit, so it serves events that carry authoritative
        // state. ensure leaves an existing block untouched and serves streaming handlers, which
        // write their field afterwards.
        RoundBlock existing = find(type, matcher);
        if (existing != null) {
            existing.assign(patch);
            // The length of every string value in the patch is added on each merge, without
            // subtracting the value it replaced.
            recountText(patch);
            return existing;
        }
        RoundBlock created = newBlock(type, ts);
        created.assign(patch);
        blocks.add(created);
        recountText(patch);
        return created;
    }

    /** 命中则直接返回，无则新建块并写入默认字段。 */
    private RoundBlock ensure(CopilotBlockType type, Predicate<RoundBlock> matcher,
                              Map<String, Object> defaults, long ts) {
        RoundBlock existing = find(type, matcher);
        if (existing != null) {
            return existing;
        }
        RoundBlock created = newBlock(type, ts);
        created.assign(defaults);
        blocks.add(created);
        return created;
    }

    private RoundBlock newBlock(CopilotBlockType type, long ts) {
        // Ids take the form blk-<roundNo>-<ordinal>. The third block created in round 2, for
        // example, is blk-2-2.
        RoundBlock b = new RoundBlock("blk-" + roundNo + "-" + (blockOrdinal++), currentSeq, type.getCode());
        b.put("startTime", ts);
        return b;
    }

    /**
     * Counts only top-level string values; nested maps and lists in the patch add nothing.
     */
    private void recountText(Map<String, Object> patch) {
        for (Map.Entry<String, Object> e : patch.entrySet()) {
            if (e.getValue() instanceof String s) {
                contentChars += s.length();
            }
        }
    }

    // ==================== 降级标记 ====================

    /**
     * 降级标记：full 降为 partial 并记原因；已降级则仅在无原因时补记。
     */
    public void markPartial(String note) {
        // The first reason wins. Later calls keep the earlier note, and only fill it in when no
        // note exists.
        if ("full".equals(traceState)) {
            this.traceState = "partial";
            this.traceNote = note;
        } else if (traceNote == null) {
            this.traceNote = note;
        }
    }

    /**
     * 中断收口：仍运行的任务状态改为 {@code newStatus}（缺省 {@code interrupted}），
     * traceState 置为 {@code interrupted}，仍运行的块置为 {@code completed} 并写耗时。
     *
     * @param newStatus 中断后的任务状态
     * @param note      中断原因
     */
    public void markInterrupted(String newStatus, String note) {
        // Only a running or null status is replaced, so a round that already completed keeps its
        // status but still has traceState set to interrupted.
        if (this.status == null || "running".equals(this.status)) {
            this.status = newStatus == null ? "interrupted" : newStatus;
        }
        this.traceState = "interrupted";
        this.traceNote = note;
        // Uses the local clock, because no event supplies the end time.
        long ts = System.currentTimeMillis();
        for (RoundBlock b : blocks) {
            // Running blocks of every type are closed, but the tool steps inside thinking blocks
            // are left with their current status.
            if (b.isStatus("running")) {
                b.put("status", "completed");
                b.put("durationMs", durationMs(b.startTime(), ts));
            }
        }
        this.endedAt = ts;
        this.elapsedSeconds = createdAt == null ? 0 : Math.round((ts - createdAt) / 1000.0);
    }

    /**
     * 标记为回填：traceState 置为 {@code backfilled}；已为 partial/interrupted 时保留原降级态，
     * 仅在无原因时补记。
     */
    public void markBackfilled(String note) {
        // A degraded state is never upgraded to backfilled. From full or backfilled, the state and
        // note are both overwritten.
        if ("partial".equals(this.traceState) || "interrupted".equals(this.traceState)) {
            // 已降级时保留原降级态
            if (this.traceNote == null) {
                this.traceNote = note;
            }
            return;
        }
        this.traceState = "backfilled";
        this.traceNote = note;
    }

    // ==================== 查询 API ====================

    /** 本轮是否已收口（status 非 running）。 */
    public boolean isTerminal() {
        // Becomes true after COMPLETE, ERROR or ABORT, or after markInterrupted replaced a running
        // status.
        return !"running".equals(status);
    }

    /**
     * 内存快照：分块、planItems 与 contextUsage 均深拷贝，与折叠中的状态隔离。
     */
    public RoundSnapshot snapshot() {
        RoundSnapshot s = new RoundSnapshot();
        s.setTaskId(taskId);
        s.setRoundId(roundId);
        s.setRoundNo(roundNo);
        s.setInput(input);
        s.setStatus(status);
        s.setTraceState(traceState);
        s.setTraceNote(traceNote);
        s.setFinalAnswer(finalAnswer);
        s.setOwnerNode(ownerNode);
        s.setSeqFrom(seqFrom);
        s.setSeqTo(seqTo);
        s.setCreatedAt(createdAt);
        s.setEndedAt(endedAt);
        s.setElapsedSeconds(elapsedSeconds);
        s.setFrameCount(frameCount);
        // The approximate content size is the running character count kept by the handlers and
        // helpers.
        s.setApproxContentBytes(contentChars);
        // 逐块深拷贝：折叠原地修改块字段不穿透到已发布的快照
        List<RoundBlock> copied = new ArrayList<>(blocks.size());
        for (RoundBlock b : blocks) {
            copied.add(copyBlock(b));
        }
        s.setBlocks(copied);
        // planItems 与 contextUsage 深拷贝，artifacts 复制列表
        s.setPlanItems(deepCopyList(planItems));
        s.setContextUsage(contextUsage == null ? null : deepCopyMap(contextUsage));
        // The artifact list is a new list, but it holds the same RoundArtifact objects as the
        // folder.
        s.setArtifacts(new ArrayList<>(artifacts));
        return s;
    }

    /** 单块深拷贝：blockId/blockSeq/type 沿用，字段递归深拷贝。 */
    private RoundBlock copyBlock(RoundBlock src) {
        // The copy keeps blockId, blockSeq and type, so ids stamped onto events still match the
        // blocks in the snapshot.
        RoundBlock copy = new RoundBlock(src.getBlockId(), src.getBlockSeq(), src.getType());
        // 先清空再逐字段复制
        copy.anyFields().clear();
        for (Map.Entry<String, Object> e : src.anyFields().entrySet()) {
            copy.anyFields().put(e.getKey(), deepCopy(e.getValue()));
        }
        return copy;
    }

    /**
     * 值的递归深拷贝：{@code Map}/{@code List} 逐层重建为独立容器；null、String、Number、Boolean、
     * Character 直接共享；其余对象经 {@link #MAPPER} 转为树，失败则转为字符串。
     */
    @SuppressWarnings("unchecked")
    private static Object deepCopy(Object value) {
        // Nested maps are copied on the assumption that their keys are strings.
        if (value instanceof Map<?, ?> map) {
            return deepCopyMap((Map<String, Object>) map);
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object o : list) {
                copy.add(deepCopy(o));
            }
            return copy;
        }
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof Character) {
            return value; // 不可变标量直接共享
        }
        try {
            // Converting to Object.class rebuilds the value as plain maps, lists and scalars,
            // which no longer reference the source object.
            return MAPPER.convertValue(value, Object.class);
        } catch (IllegalArgumentException e) {
            // 不可转换的值兜底串化
            return String.valueOf(value);
        }
    }

    private static Map<String, Object> deepCopyMap(Map<String, Object> src) {
        // Presized to twice the entry count, and at least 8, to limit rehashing.
        Map<String, Object> copy = new LinkedHashMap<>(Math.max(8, src.size() * 2));
        for (Map.Entry<String, Object> e : src.entrySet()) {
            copy.put(e.getKey(), deepCopy(e.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> deepCopyList(List<?> src) {
        // Elements that are not maps are wrapped as a value entry, so a top-level list such as
        // ["a"] appears as [{value: a}] in copies.
        List<Map<String, Object>> copy = new ArrayList<>(src.size());
        for (Object o : src) {
            Object c = deepCopy(o);
            if (c instanceof Map<?, ?> m) {
                copy.add((Map<String, Object>) m);
            } else {
                Map<String, Object> wrap = new LinkedHashMap<>(2);
                wrap.put("value", c);
                copy.add(wrap);
            }
        }
        return copy;
    }

    // ==================== 小工具 ====================

    private static Long durationMs(Long startTs, long endTs) {
        // Returns null when the start is unknown, so readers can tell a missing duration apart
        // from a zero one.
        return startTs == null ? null : endTs - startTs;
    }

    private static long asLong(Object v) {
        // Any non-numeric value, null included, reads as 0.
        return (v instanceof Number n) ? n.longValue() : 0L;
    }

    private static int len(Object v) {
        return (v instanceof String s) ? s.length() : 0;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String blankToNull(String v) {
        return (v == null || v.isBlank()) ? null : v;
    }

    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v;
            }
        }
        return null;
    }

    /**
     * Report.PDF gives pdf, while README or a name ending in a dot gives file.
     */
    private static String extensionOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return "file";
        }
        return fileName.substring(dot + 1).toLowerCase();
    }

    /**
     * A 600-character value clipped at 500 keeps 500 characters plus a suffix stating the total of
     * 600; null passes through as null.
     */
    private static String clip(String value, int maxChars) {
        if (value == null) {
            return null;
        }
        if (value.length() <= maxChars) {
            return value;
        }
        return value.substring(0, maxChars) + "…（已截断，共 " + value.length() + " 字）";
    }

    /**
     * 工具入参快照按 {@link #ARGS_SNIPPET_MAX_CHARS} 整体截断：序列化长度在阈值内原样保留；
     * 超长降级为 {@code {"raw": 截断串}} 单键包裹。
     */
    private Object clipArgs(Object normalized) {
        // Uses the default ARGS_SNIPPET_MAX_CHARS limit, which tool steps and sub-agent tool
        // entries rely on.
        return clipArgs(normalized, ARGS_SNIPPET_MAX_CHARS);
    }

    /**
     * {@link #clipArgs(Object)} 的可指定阈值重载。
     */
    private Object clipArgs(Object normalized, int maxChars) {
        // A value that cannot be serialized is measured by its string form instead.
        String json;
        try {
            json = MAPPER.writeValueAsString(normalized);
        } catch (JsonProcessingException e) {
            json = String.valueOf(normalized);
        }
        // Args that serialize to 2500 characters against a limit of 2000 become a single raw entry
        // holding the first 2000 characters plus a suffix, and add 2000 to contentChars.
        if (json.length() <= maxChars) {
            contentChars += json.length();
            return normalized;
        }
        Map<String, Object> clipped = new LinkedHashMap<>(2);
        clipped.put("raw", clip(json, maxChars));
        contentChars += maxChars;
        return clipped;
    }

    /** null→{}；Map/List 原样；字符串按 JSON 解析，空串→{}，解析失败包 raw；其余原样。 */
    private static Object normalizeArgs(Object args) {
        // A JSON object string becomes a map, unparseable text such as oops becomes a raw entry,
        // and a JSON null or an empty string becomes an empty map.
        if (args == null) {
            return new LinkedHashMap<>();
        }
        if (args instanceof Map || args instanceof List) {
            return args;
        }
        if (args instanceof String s) {
            String trimmed = s.trim();
            if (trimmed.isEmpty()) {
                return new LinkedHashMap<>();
            }
            try {
                Object parsed = MAPPER.readValue(trimmed, Object.class);
                return parsed == null ? new LinkedHashMap<>() : parsed;
            } catch (Exception e) {
                Map<String, Object> raw = new LinkedHashMap<>(2);
                raw.put("raw", s);
                return raw;
            }
        }
        return args;
    }

    /**
     * Returns a mutable list, so later tool_call_start handling can still add to a step's
     * toolResults.
     */
    private static List<Map<String, Object>> listOf(Map<String, Object> item) {
        List<Map<String, Object>> list = new ArrayList<>(1);
        list.add(item);
        return list;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> asMapList(Object value) {
        // The returned list is new, but it holds the same map objects, so tool_result_end updates
        // made through it change the block's own steps. Elements that are not maps are left out.
        if (value instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    out.add((Map<String, Object>) m);
                }
            }
            return out;
        }
        return new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> toMapList(Object value) {
        // Elements that are not maps are converted with the mapper; those that cannot be
        // converted, and null elements, are dropped.
        if (value instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    out.add((Map<String, Object>) m);
                } else if (o != null) {
                    try {
                        out.add(MAPPER.convertValue(o, Map.class));
                    } catch (IllegalArgumentException ignored) {
                        // 不可转 Map 的条目丢弃
                    }
                }
            }
            return out;
        }
        return new ArrayList<>();
    }

    // ==================== 访问器 ====================

    public String getTaskId() { return taskId; }

    public String getRoundId() { return roundId; }

    public int getRoundNo() { return roundNo; }

    public long getSeqTo() { return seqTo; }

    public long getSeqFrom() { return seqFrom; }

    public int getFrameCount() { return frameCount; }

    public int getContentChars() { return contentChars; }

    public String getStatus() { return status; }

    public String getInput() { return input; }

    /** 无匹配开始事件的孤立工具结束事件计数。 */
    public int getUnmatchedStepEnds() { return unmatchedStepEnds; }

    /**
     * ownerNode is used only to fill the snapshot.
     */
    public void setOwnerNode(String ownerNode) { this.ownerNode = ownerNode; }

    /** 本轮输入为空时补写用户输入。 */
    public void setInput(String input) {
        // Applies the same first-non-empty rule as onUserMessage, so it never overwrites an input
        // already recorded.
        if (this.input == null || this.input.isEmpty()) {
            this.input = input;
            contentChars += input == null ? 0 : input.length();
        }
    }

    /** 分块列表的只读副本。 */
    public List<RoundBlock> blocksView() {
        // List.copyOf gives an unmodifiable list, but it holds the live blocks, unlike snapshot's
        // deep copies.
        return List.copyOf(blocks);
    }

    /**
     * Counts only files that had a non-empty storageId; files without one appear in the file block
     * only.
     */
    public int artifactCount() {
        return artifacts.size();
    }

    /** 把上一次 apply 触达的块 id/blockSeq 戳入事件。 */
    public void stampEvent(CopilotEventDto event) {
        // Uses the block recorded by the latest apply. Calling it with a different event copies
        // that block's id onto that event.
        if (event == null || lastTouched == null) {
            return;
        }
        event.setBlockId(lastTouched.getBlockId());
        event.setBlockSeq(lastTouched.getBlockSeq());
    }
}
