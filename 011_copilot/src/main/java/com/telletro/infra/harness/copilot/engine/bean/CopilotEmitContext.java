/*
 * Turns engine callbacks for one task into typed events and hands each one to the SSE service
 * under that task's id. Streaming deltas for answer text, thinking, plan thinking and plan tokens
 * are appended to separate buffers, and every push carries the whole text gathered so far, not
 * just the new piece. Calling resetForNewLlmCall before each model call clears the buffers and
 * start flags, so the next call begins its stream with fresh boundary events. Every event goes
 * through push, which logs and swallows send failures so a broken stream never interrupts the
 * caller.
 */
package com.telletro.infra.harness.copilot.engine.bean;

import com.telletro.infra.harness.copilot.codemode.CodeModeInnerCall;
import com.telletro.infra.harness.copilot.dto.CopilotEventDto;
import com.telletro.infra.harness.copilot.dto.CopilotPlanItemDto;
import com.telletro.infra.harness.copilot.dto.CopilotScheduleConfigDto;
import com.telletro.infra.harness.copilot.enums.CopilotEventType;
import com.telletro.infra.harness.copilot.stream.ICopilotSSEService;
import com.telletro.infra.harness.toolkit.ToolDefinition;
import com.telletro.infra.harness.toolkit.ToolPurpose;
import com.telletro.infra.harness.toolkit.ToolReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 事件发射上下文。
 */
@Slf4j
public class CopilotEmitContext {

    /**
     * Used both as the routing key for sse.pushEvent and as the task id written into each event.
     */
    private final String taskId;
    private final ICopilotSSEService sse;
    /**
     * Each stream has its own buffer so answer text, thinking text, plan thinking and plan tokens
     * never mix; textBuffer is also what getLastText returns.
     */
    private final StringBuffer textBuffer = new StringBuffer();
    private final StringBuffer thinkingBuffer = new StringBuffer();
    private final StringBuffer planThinkingBuffer = new StringBuffer();
    private final StringBuffer planTokenBuffer = new StringBuffer();

    /**
     * These flags make TEXT_START and THINKING_START go out at most once between two resets.
     */
    private boolean textStarted = false;
    private boolean thinkingStarted = false;

    /**
     * Caps the script sent in CODEMODE_START: for example, a 25000-character script is sent as its
     * first 20000 characters with scriptTruncated true.
     */
    static final int SCRIPT_SNIPPET_MAX_CHARS = 20000;

    public CopilotEmitContext(String taskId, ICopilotSSEService sse) {
        this.taskId = taskId;
        this.sse = sse;
    }

    /**
     * Without this reset, the next call's TOKEN events would still contain the previous answer,
     * and no new TEXT_START or THINKING_START would be sent.
     */
    public void resetForNewLlmCall() {
        textBuffer.setLength(0);
        thinkingBuffer.setLength(0);
        planThinkingBuffer.setLength(0);
        planTokenBuffer.setLength(0);
        textStarted = false;
        thinkingStarted = false;
    }

    /**
     * Null or empty deltas are dropped before the flag check, so they never open a text stream.
     * For example, deltas "Hel" then "lo" push TEXT_START, then TOKEN "Hel", then TOKEN "Hello".
     */
    public void emitTextDelta(String delta) {
        if (delta == null || delta.isEmpty()) {
            return;
        }
        if (!textStarted) {
            textStarted = true;
            push(CopilotEventType.TEXT_START, Map.of());
        }
        textBuffer.append(delta);
        push(CopilotEventType.TOKEN, new CopilotEventDto.TokenData(textBuffer.toString()));
    }

    /**
     * Works like emitTextDelta but on the thinking buffer: the first non-empty delta after a reset
     * sends THINKING_START, and later ones send the growing thinking text.
     */
    public void emitThinkingDelta(String delta) {
        if (delta == null || delta.isEmpty()) {
            return;
        }
        emitThinkingBoundaryOnce();
        thinkingBuffer.append(delta);
        push(CopilotEventType.THINKING, new CopilotEventDto.TokenData(thinkingBuffer.toString()));
    }

    /**
     * Called by both thinking deltas and tool call starts, so a tool call also opens the thinking
     * section even when no thinking text came first.
     */
    private void emitThinkingBoundaryOnce() {
        if (thinkingStarted) {
            return;
        }
        thinkingStarted = true;
        push(CopilotEventType.THINKING_START, Map.of());
    }

    /**
     * The definition is optional: without it the display name and category fields are sent as
     * null, and the args map is forwarded unchanged.
     */
    public void emitToolCallStart(String toolCallId, String toolName,
                                  Map<String, Object> args,
                                  ToolDefinition definition) {
        emitThinkingBoundaryOnce();
        String displayName = null;
        String category = null;
        String categoryLabel = null;
        if (definition != null) {
            displayName = definition.getDisplayName();
            category = definition.getCategory();
            categoryLabel = definition.getCategoryLabel();
        }

        // Extract and normalize purpose from args if present
        Object rawPurpose = args == null ? null : args.get("purpose");
        // A purpose of any type is turned into a string with String.valueOf before
        // ToolPurpose.normalize; a missing key or null args passes null to normalize.
        String purpose = ToolPurpose.normalize(rawPurpose == null ? null : String.valueOf(rawPurpose));

        push(CopilotEventType.TOOL_CALL_START,
            new CopilotEventDto.ToolCallData(toolCallId, toolName, args,
                displayName, category, categoryLabel,
                purpose));
    }

    public void emitToolCallEnd(String toolCallId, String toolName,
                                 boolean success, String output,
                                 List<ToolReference> references) {
        // The short overload always marks the result's trust as "internal".
        emitToolCallEnd(toolCallId, toolName, success, output, references, "internal");
    }

    public void emitToolCallEnd(String toolCallId, String toolName,
                                 boolean success, String output,
                                 List<ToolReference> references,
                                 String trust) {
        push(CopilotEventType.TOOL_CALL_END,
            new CopilotEventDto.ToolCallResultData(
                toolCallId, toolName, success, output, references, trust));
    }

    public void emitToolNotice(String toolCallId, String toolName,
                                String level, String message) {
        // A HashMap is used here and in the other builders because it accepts null values, which
        // Map.of would reject.
        Map<String, Object> data = new HashMap<>();
        data.put("toolCallId", toolCallId);
        data.put("toolName", toolName);
        data.put("level", level);
        data.put("message", message);
        push(CopilotEventType.TOOL_NOTICE, data);
    }

    public void emitPlanStart() {
        push(CopilotEventType.PLAN_START, Map.of());
    }

    public void emitPlanThinking(String delta) {
        if (delta == null || delta.isEmpty()) {
            return;
        }
        // Plan thinking and plan tokens send no start event and are not tied to the text or
        // thinking flags; only their buffers grow until the next reset.
        planThinkingBuffer.append(delta);
        push(CopilotEventType.PLAN_THINKING, new CopilotEventDto.TokenData(planThinkingBuffer.toString()));
    }

    public void emitPlanToken(String delta) {
        if (delta == null || delta.isEmpty()) {
            return;
        }
        planTokenBuffer.append(delta);
        push(CopilotEventType.PLAN_TOKEN, new CopilotEventDto.TokenData(planTokenBuffer.toString()));
    }

    public void emitPlanCreated(String text, List<CopilotPlanItemDto> items) {
        Map<String, Object> data = new HashMap<>();
        data.put("text", text);
        data.put("items", items);
        push(CopilotEventType.PLAN_CREATED, data);
    }

    public void emitPlanItemUpdate(String id, String status, String title) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("status", status);
        data.put("title", title);
        push(CopilotEventType.PLAN_ITEM_UPDATE, data);
    }

    public void emitPlanItemRemove(String itemId) {
        // Map.of throws NullPointerException for a null itemId, and it does so before push, so the
        // caller gets the exception. The same holds for emitClarificationAnswered,
        // emitSensitiveConfirmAnswered, emitUserMessage and emitMemoryConsolidating.
        push(CopilotEventType.PLAN_ITEM_REMOVE, Map.of("itemId", itemId));
    }

    /**
     * Clarification, sensitive confirm, business interaction and schedule config requests all send
     * replyId and toolCallIds, which tie the user's later answer to the waiting tool calls.
     */
    public void emitClarification(List<Map<String, Object>> questions, String replyId, List<String> toolCallIds) {
        Map<String, Object> data = new HashMap<>();
        data.put("questions", questions);
        data.put("replyId", replyId);
        data.put("toolCallIds", toolCallIds);
        push(CopilotEventType.CLARIFICATION, data);
    }

    public void emitSensitiveConfirm(String action, String details, String riskLevel, String replyId, List<String> toolCallIds) {
        Map<String, Object> data = new HashMap<>();
        data.put("action", action);
        data.put("details", details);
        data.put("riskLevel", riskLevel);
        data.put("replyId", replyId);
        data.put("toolCallIds", toolCallIds);
        push(CopilotEventType.SENSITIVE_CONFIRM, data);
    }

    public void emitBusinessInteraction(String url, Map<String, Object> params, String hint, String replyId, List<String> toolCallIds) {
        Map<String, Object> data = new HashMap<>();
        data.put("url", url);
        data.put("params", params);
        data.put("hint", hint);
        data.put("replyId", replyId);
        data.put("toolCallIds", toolCallIds);
        push(CopilotEventType.BUSINESS_INTERACTION, data);
    }

    public void emitClarificationAnswered(List<Map<String, Object>> answers) {
        push(CopilotEventType.CLARIFICATION_ANSWERED, Map.of("answers", answers));
    }

    public void emitScheduleConfig(CopilotScheduleConfigDto config, String replyId, List<String> toolCallIds) {
        Map<String, Object> data = new HashMap<>();
        // With a null config, only replyId and toolCallIds are sent; the five config keys are left
        // out entirely rather than sent as null.
        if (config != null) {
            data.put("name", config.getName());
            data.put("description", config.getDescription());
            data.put("input", config.getInput());
            data.put("scheduleType", config.getScheduleType());
            data.put("expression", config.getExpression());
        }
        data.put("replyId", replyId);
        data.put("toolCallIds", toolCallIds);
        push(CopilotEventType.SCHEDULE_CONFIG, data);
    }

    public void emitScheduleConfigAnswered(boolean confirmed, String jobId) {
        Map<String, Object> data = new HashMap<>();
        data.put("confirmed", confirmed);
        data.put("jobId", jobId);
        push(CopilotEventType.SCHEDULE_CONFIG_ANSWERED, data);
    }

    public void emitSensitiveConfirmAnswered(boolean confirmed) {
        push(CopilotEventType.SENSITIVE_CONFIRM_ANSWERED, Map.of("confirmed", confirmed));
    }

    /**
     * 子代理开始执行时推送。
     *
     * @param subagentId 子代理标识
     * @param text       开始执行的提示文本
     */
    public void emitSubagentStart(String subagentId, String text) {
        Map<String, Object> data = new HashMap<>();
        data.put("subagentId", subagentId);
        data.put("text", text);
        // 初始化空的 subAgentSteps 列表
        data.put("subAgentSteps", new ArrayList<>());
        push(CopilotEventType.SUBAGENT_START, data);
    }

    /**
     * 子代理执行完毕时推送结构化结果（output + extraText + 成功标志）。
     *
     * @param subagentId   子代理标识
     * @param subagentName 子代理显示名称
     * @param output       子代理执行输出
     * @param extraText    附加文本（为空时推送空串）
     * @param success      执行是否成功
     */
    public void emitSubagentEnd(String subagentId, String subagentName, String output,
                                String extraText, boolean success) {
        Map<String, Object> data = new HashMap<>();
        data.put("subagentId", subagentId);
        data.put("subagentName", subagentName);
        data.put("output", output);
        // Null extraText becomes an empty string, while a null output is sent as null.
        data.put("extraText", extraText != null ? extraText : "");
        data.put("success", success);
        push(CopilotEventType.SUBAGENT_END, data);
    }

    /**
     * 推送子代理内部的文本。
     */
    public void emitSubagentToken(String subagentId, String extraText) {
        Map<String, Object> data = new HashMap<>();
        data.put("subagentId", subagentId);
        data.put("extraText", extraText);
        push(CopilotEventType.SUBAGENT_TOKEN, data);
    }

    /**
     * 推送子代理内部的迭代步骤事件，附加字段合并进事件数据。
     */
    public void emitSubagentIteration(String subagentId, String action,
                                       Map<String, Object> fields) {
        Map<String, Object> data = new HashMap<>();
        data.put("subagentId", subagentId);
        data.put("action", action);
        if (fields != null) {
            // Fields are merged after subagentId and action, so a field with either of those keys
            // overwrites them.
            data.putAll(fields);
        }
        push(CopilotEventType.SUBAGENT_ITERATION, data);
    }

    // ======= codemode 事件发射方法 =======

    /**
     * Code Mode 起始事件。
     */
    public void emitCodeModeStart(String codeModeCallId, int timeoutSeconds, int maxToolCalls, Map<String, Object> args) {
        // 抽取 purpose 并规范化
        Object rawPurpose = args == null ? null : args.get("purpose");
        // Same purpose normalization as emitToolCallStart, so both tool call start events report
        // purpose the same way.
        String purpose = ToolPurpose.normalize(rawPurpose == null ? null : String.valueOf(rawPurpose));

        // 处理 script 字段（可能需要截断）
        Object rawScript = args == null ? null : args.get("script");
        // A missing or null script becomes an empty string, so the length check and substring
        // below never see null.
        String script = rawScript == null ? "" : String.valueOf(rawScript);
        boolean truncated = script.length() > SCRIPT_SNIPPET_MAX_CHARS;

        // LinkedHashMap keeps the keys in the order they are put in.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("codeModeCallId", codeModeCallId);
        data.put("timeoutSeconds", timeoutSeconds);
        data.put("maxToolCalls", maxToolCalls);
        data.put("purpose", purpose);
        data.put("script", truncated ? script.substring(0, SCRIPT_SNIPPET_MAX_CHARS) : script);
        data.put("scriptTruncated", truncated);

        push(CopilotEventType.CODEMODE_START, data);
    }

    /**
     * Code Mode 内部单次工具调用事件。
     */
    public void emitCodeModeCall(String codeModeCallId, CodeModeInnerCall call, ToolDefinition definition) {
        // A null call sends nothing at all, with no log entry.
        if (call == null) return;

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("codeModeCallId", codeModeCallId);
        data.put("callSeq", call.seq());
        data.put("toolName", call.toolName());
        data.put("args", call.args());
        data.put("success", call.success());
        data.put("outputDigest", call.outputDigest());
        data.put("elapsedMillis", call.elapsedMillis());

        if (definition != null) {
            data.put("displayName", definition.getDisplayName());
            data.put("category", definition.getCategory());
            data.put("categoryLabel", definition.getCategoryLabel());
        } else {
            data.put("displayName", null);
            data.put("category", null);
            data.put("categoryLabel", null);
        }

        push(CopilotEventType.CODEMODE_CALL, data);
    }

    /**
     * Code Mode 终止事件。
     */
    public void emitCodeModeEnd(String codeModeCallId, String termination, boolean success,
                                String output, String errorMessage,
                                List<Map<String, Object>> calls, long elapsedMillis) {
        Map<String, Object> data = new HashMap<>();
        data.put("codeModeCallId", codeModeCallId);
        data.put("termination", termination);
        data.put("success", success);
        // Null output and errorMessage become empty strings and null calls become an empty list,
        // so CODEMODE_END always has concrete values for these keys.
        data.put("output", output != null ? output : "");
        data.put("errorMessage", errorMessage != null ? errorMessage : "");
        data.put("calls", calls != null ? calls : List.of());
        data.put("elapsedMillis", elapsedMillis);
        push(CopilotEventType.CODEMODE_END, data);
    }

    public void emitUserMessage(String message) {
        push(CopilotEventType.USER_MESSAGE, Map.of("message", message));
    }

    public void emitComplete(String text, int iterations) {
        push(CopilotEventType.COMPLETE,
            new CopilotEventDto.CompleteData(text, iterations));
    }

    public void emitError(String message) {
        push(CopilotEventType.ERROR, new CopilotEventDto.ErrorData(message));
    }

    public void emitAbort() {
        // ABORT is the only event here that is pushed with null data.
        push(CopilotEventType.ABORT, null);
    }

    public void emitMemoryConsolidating(String text) {
        push(CopilotEventType.MEMORY_CONSOLIDATING, Map.of("text", text));
    }

    public void emitFileArtifact(String fileName, long fileSize,
                                  String storageId, String downloadUrl, String mimeType) {
        push(CopilotEventType.FILE_ARTIFACT,
            new CopilotEventDto.FileArtifactData(fileName, fileSize, storageId, downloadUrl, mimeType));
    }

    public void emitPageNavigate(String path, String title, String tab) {
        Map<String, Object> data = new HashMap<>();
        data.put("path", path);
        data.put("title", title);
        data.put("tab", tab);
        push(CopilotEventType.PAGE_NAVIGATE, data);
    }

    /**
     * 推送上下文占用事件（为空时不推送）。
     */
    public void emitContextUsage(CopilotEventDto.ContextUsageData data) {
        // Unlike the other emitters, a null payload is skipped here instead of being sent.
        if (data == null) {
            return;
        }
        push(CopilotEventType.CONTEXT_USAGE, data);
    }

    /**
     * 推送引导已应用事件。
     *
     * @param iteration 迭代序号
     * @param phase     当时运行阶段
     */
    public void emitSteerApplied(int iteration, String phase) {
        Map<String, Object> data = new HashMap<>();
        data.put("iteration", iteration);
        data.put("phase", phase);
        push(CopilotEventType.STEER_APPLIED, data);
    }

    /**
     * Returns the answer text gathered since the last reset, which is empty if no text delta has
     * arrived.
     */
    public String getLastText() {
        return textBuffer.toString();
    }

    /**
     * Public so callers can send an event type that has no helper above. Any exception from
     * CopilotEventDto.of or from pushEvent is logged with the task id and type, then dropped, so
     * the caller never sees send failures.
     */
    public void push(CopilotEventType type, Object data) {
        try {
            sse.pushEvent(taskId, CopilotEventDto.of(taskId, type, data));
        } catch (Exception e) {
            log.warn("推送事件异常: taskId={}, type={}", taskId, type, e);
        }
    }
}
