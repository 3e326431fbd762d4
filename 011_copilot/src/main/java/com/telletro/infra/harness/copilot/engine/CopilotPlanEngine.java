/*
 * Decides, through one streamed LLM call, whether a task needs a step plan, and turns the model's
 * submit_plan tool arguments into pending plan items; it also renders plan lists as prompt
 * sections for later turns. assessAndPlan delegates to callWithFunctionCalling, which offers a
 * single tool schema, forwards text, thinking and argument deltas to the emitter, records token
 * usage under the taskId, and collects tool calls when the stream finishes. Parsing tries each
 * submit_plan call first, then falls back to JSON dug out of the plain text. Any failure becomes
 * null, which assessAndPlan turns into a no-plan result. Collected data is read right after
 * streamChat returns, so all callbacks are expected to have run by then.
 */
package com.telletro.infra.harness.copilot.engine;

import com.telletro.infra.harness.copilot.dto.CopilotPlanItemDto;
import com.telletro.infra.harness.copilot.engine.bean.CopilotAssessAndPlanResult;
import com.telletro.infra.harness.copilot.engine.bean.CopilotEmitContext;
import com.telletro.infra.harness.copilot.llm.CopilotLlmMessage;
import com.telletro.infra.harness.copilot.llm.CopilotLlmStreamClient;
import com.telletro.infra.harness.copilot.session.CopilotContextUsageStore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 任务复杂度评估 + 执行计划生成引擎
 *
 * 通过 Function Calling 在同一次 LLM 调用中完成评估和规划。
 */
@Slf4j
@Component
public class CopilotPlanEngine {

    /**
     * Shared, stateless use only: it is called solely for readTree when parsing plan arguments.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Default prompt, chosen when forcePlan is false, lets the model decide needsPlan itself. The
     * 3~10 step range is only requested; tryParsePlanResult accepts any count.
     */
    private static final String PLAN_SYSTEM_PROMPT = """
            你是一个任务规划专家。根据用户的任务描述，你需要：
            1. 判断任务是否需要先进行详细规划
            2. 如果需要规划，将任务分解为可执行的步骤

            【判断标准】
            需要规划的任务：涉及多个步骤或阶段、需要操作多个文件或系统、有复杂依赖关系、需要多轮决策
            不需要规划的任务：单一明确的操作、简单的信息查询、直接的工具调用

            【计划要求（仅当 needsPlan 为 true 时）】
            - 分解为 3~10 个可执行步骤
            - 每个步骤清晰、具体、可验证
            - 步骤之间有明确的顺序和依赖关系
            - 计划完整覆盖任务的所有方面

            你必须调用 submit_plan 工具来提交你的分析结果。""";

    /**
     * Used when forcePlan is true. needsPlan=true is only asked of the model, so a reply with
     * false still parses as a no-plan result.
     */
    private static final String PLAN_SYSTEM_PROMPT_FORCE = """
            你是一个任务规划专家。用户已选择任务模式，请始终将任务分解为可执行的步骤。

            【计划要求】
            - needsPlan 必须设为 true
            - 分解为 3~10 个可执行步骤
            - 每个步骤清晰、具体、可验证
            - 步骤之间有明确的顺序和依赖关系
            - 计划完整覆盖任务的所有方面

            你必须调用 submit_plan 工具来提交你的分析结果。""";

    @Autowired
    private CopilotLlmStreamClient llmClient;

    @Autowired
    private CopilotContextUsageStore contextUsageStore;

    /**
     * 评估任务复杂度并生成执行计划
     */
    public CopilotAssessAndPlanResult assessAndPlan(String taskId, String userMessage,
                                                     String baseUrl, String apiKey, String model,
                                                     CopilotEmitContext emitter,
                                                     boolean forcePlan) {
        // 方案 A：Function Calling 一次调用返回
        CopilotAssessAndPlanResult result = callWithFunctionCalling(
                taskId, userMessage, baseUrl, apiKey, model, emitter, forcePlan);
        // Non-null means a parse succeeded, which includes a valid needsPlan=false answer; only
        // errors and unparseable replies reach the fallback.
        if (result != null) {
            log.info("[CopilotPlanEngine] FC 规划成功: taskId={}, needsPlan={}", taskId, result.isNeedsPlan());
            return result;
        }

        // 方案 A 彻底失败，降级为纯 ReAct
        log.warn("[CopilotPlanEngine] FC 规划未获有效结果，降级为纯 ReAct: taskId={}", taskId);

        // The fallback always reports needsPlan=false with an empty plan, even when forcePlan was
        // requested.
        return new CopilotAssessAndPlanResult(false, "规划失败", Collections.emptyList());
    }

    private CopilotAssessAndPlanResult callWithFunctionCalling(String taskId, String userMessage,
                                                               String baseUrl, String apiKey, String model,
                                                               CopilotEmitContext emitter,
                                                               boolean forcePlan) {
        // Picks the forced or the default prompt. Only this system prompt and the user message are
        // sent, with no earlier conversation.
        String systemPrompt = forcePlan ? PLAN_SYSTEM_PROMPT_FORCE : PLAN_SYSTEM_PROMPT;

        List<CopilotLlmMessage> messages = List.of(
                CopilotLlmMessage.system(systemPrompt),
                CopilotLlmMessage.user(userMessage)
        );

        // submit_plan is the only tool offered, so any other tool name in the reply is ignored
        // below.
        List<Map<String, Object>> tools = List.of(buildSubmitPlanSchema());

        // 新建 LLM 调用前重置发射状态
        emitter.resetForNewLlmCall();

        // These holders are final so the anonymous callback can mutate them; the one-element array
        // is the writable flag set from onError.
        final List<CopilotLlmMessage.ToolCall> toolCalls = new ArrayList<>();
        final StringBuilder textBuffer = new StringBuilder();
        final boolean[] hasError = {false}; // 区分 LLM 异常和空回复

        llmClient.streamChat(
                baseUrl, apiKey, model, messages, tools,
                0.3, 2000, null, null, null,
                new CopilotLlmStreamClient.StreamCallbacks() {
                    @Override
                    public void onTextDelta(String delta) {
                        // Text deltas are both streamed to the client and buffered, because the
                        // buffer feeds the JSON text fallback when no usable tool call arrives.
                        emitter.emitPlanToken(delta);
                        textBuffer.append(delta);
                    }

                    @Override
                    public void onThinkingDelta(String delta) {
                        emitter.emitPlanThinking(delta);
                    }

                    @Override
                    public void onToolCallArgsDelta(int index, String argsDelta) {
                        // Argument fragments are only streamed for display; the index is ignored
                        // and parsing uses the complete arguments delivered in onFinish.
                        emitter.emitPlanToken(argsDelta);
                    }

                    @Override
                    public void onUsage(int promptTokens, int completionTokens, int totalTokens) {
                        // 阶段1 辅助用量计账
                        contextUsageStore.recordAuxUsage(taskId, promptTokens, completionTokens, totalTokens);
                    }

                    @Override
                    public void onFinish(String finishReason, String fullText,
                                         List<CopilotLlmMessage.ToolCall> tcs) {
                        log.info("[CopilotPlanEngine] 阶段1 LLM 返回: finishReason={}, toolCalls={}, textLength={}",
                                finishReason, tcs != null ? tcs.size() : 0,
                                fullText != null ? fullText.length() : 0);
                        // tcs may be null when the model answered with text only; toolCalls then
                        // stays empty and the text fallback decides.
                        if (tcs != null) {
                            toolCalls.addAll(tcs);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Marks a real failure so it can be told apart from an empty reply, which
                        // goes through the parsing fallbacks instead.
                        hasError[0] = true;
                        log.error("[CopilotPlanEngine] 阶段1 LLM 调用异常: taskId={}", taskId, e);
                    }
                }
        );

        // LLM 真正异常（非空回复），直接降级为纯 ReAct
        if (hasError[0]) {
            // An error discards everything, even tool calls or text gathered before it.
            log.warn("[CopilotPlanEngine] 阶段1失败（LLM 异常）: taskId={}", taskId);
            return null;
        }

        // 优先解析工具调用结果
        for (CopilotLlmMessage.ToolCall tc : toolCalls) {
            // The first submit_plan call whose arguments parse wins; a malformed call is skipped
            // in favour of later ones.
            if ("submit_plan".equals(tc.getFunction().getName())) {
                CopilotAssessAndPlanResult result = tryParsePlanResult(tc.getFunction().getArguments());
                if (result != null) {
                    log.info("[CopilotPlanEngine] 通过 FC 工具调用解析成功");
                    return result;
                }
            }
        }

        // 文本兜底：从 textBuffer 提取 JSON
        String jsonStr = extractJsonObject(textBuffer.toString());
        if (jsonStr != null) {
            CopilotAssessAndPlanResult result = tryParsePlanResult(jsonStr);
            if (result != null) {
                log.info("[CopilotPlanEngine] 从文本提取 JSON 解析成功");
                return result;
            }
        }

        // FC 未产出有效计划（非系统错误）
        log.info("[CopilotPlanEngine] FC 未返回有效 submit_plan 工具调用且文本无有效 JSON: taskId={}", taskId);
        return null;
    }

    // ========== 计划状态上下文构建 ==========

    /**
     * 构建携带计划状态的系统提示注入段
     * 告诉 LLM 有哪些步骤、各自状态，以及必须调用 update_plan_item 来同步进度。
     */
    public String buildPlanAwarePrompt(List<CopilotPlanItemDto> items) {
        // An empty string lets callers append the result unconditionally.
        if (items == null || items.isEmpty()) return "";
        StringBuilder sb = new StringBuilder("\n\n# 执行计划\n");
        sb.append("请按以下计划执行任务。每完成一个步骤后，调用 update_plan_item 将该步骤状态更新为 \"completed\"（只需调用一次，无需先设为 in_progress）：\n\n");
        for (CopilotPlanItemDto item : items) {
            // For status "done", title "Init" and id "plan-1-0", a line reads "- [completed]
            // Init（itemId: plan-1-0）", followed by the description if it is not blank. The itemId
            // is what update_plan_item needs.
            sb.append("- [").append(statusLabel(item.getStatus())).append("] ")
                    .append(item.getTitle());
            sb.append("（itemId: ").append(item.getId()).append("）");
            if (item.getDescription() != null && !item.getDescription().isBlank()) {
                sb.append(" ").append(item.getDescription());
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * 构建携带计划状态的系统提示注入段（只读的信息提示，非工作指令）
     * 仅告诉 LLM 之前已经有哪些进度，本轮不执行也不修改。
     */
    public String buildPlanStatePrompt(List<CopilotPlanItemDto> items) {
        if (items == null || items.isEmpty()) return "";
        // This read-only variant omits ids and descriptions, so the model gets no itemId to target
        // with update_plan_item.
        StringBuilder sb = new StringBuilder("\n\n# 此前轮次的计划状态（只读，本轮不要求继续执行）\n");
        sb.append("下列步骤已由更早的轮次产生，本轮无需调用 update_plan_item 修改它们，已完成的部分请勿重做：\n\n");
        for (CopilotPlanItemDto item : items) {
            sb.append("- [").append(statusLabel(item.getStatus())).append("] ")
                    .append(item.getTitle()).append("\n");
        }
        return sb.toString();
    }

    private String statusLabel(String status) {
        // Null or blank becomes "pending"; "done" and "success" map to "completed"; anything else,
        // such as "in_progress", passes through unchanged.
        if (status == null || status.isBlank()) return "pending";
        return switch (status) {
            case "done", "success" -> "completed";
            default -> status;
        };
    }

    // ========== 工具定义 ==========

    private Map<String, Object> buildSubmitPlanSchema() {
        // LinkedHashMap keeps keys in insertion order, so type comes before function and the
        // properties stay in the listed order.
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "function");

        Map<String, Object> function = new LinkedHashMap<>();
        function.put("name", "submit_plan");
        function.put("description", "提交任务复杂度评估结果和执行计划。必须调用此工具来返回你的分析结果。");

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("type", "object");

        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("needsPlan", Map.of(
                "type", "boolean",
                "description", "任务是否需要先进行详细规划"
        ));
        properties.put("reason", Map.of(
                "type", "string",
                "description", "评估理由（简短说明为什么需要或不需要规划）"
        ));
        properties.put("plan", Map.of(
                "type", "array",
                "description", "当 needsPlan 为 true 时，填写执行计划步骤（3~10 个）",
                "items", Map.of(
                        "type", "object",
                        "properties", Map.of(
                                "title", Map.of("type", "string", "description", "步骤标题（简短描述）"),
                                "description", Map.of("type", "string", "description", "步骤详细描述（具体、可验证）")
                        ),
                        "required", List.of("title")
                )
        ));

        params.put("properties", properties);
        // Only needsPlan and reason are required, so a reply may omit plan entirely; the parser
        // then yields an empty item list.
        params.put("required", List.of("needsPlan", "reason"));
        function.put("parameters", params);
        schema.put("function", function);
        return schema;
    }

    // ========== 解析 ==========

    private CopilotAssessAndPlanResult tryParsePlanResult(String argsJson) {
        if (argsJson == null || argsJson.isBlank()) return null;
        try {
            JsonNode root = MAPPER.readTree(argsJson);
            // Without needsPlan the JSON is not treated as a plan answer, and the caller moves on
            // to the next candidate.
            if (!root.has("needsPlan")) return null;

            boolean needsPlan = root.get("needsPlan").asBoolean();
            String reason = root.has("reason") ? root.get("reason").asText() : "";

            // A no-plan answer drops any plan array the model may still have sent.
            if (!needsPlan) {
                return new CopilotAssessAndPlanResult(false, reason, Collections.emptyList());
            }

            List<CopilotPlanItemDto> items = new ArrayList<>();
            JsonNode planNode = root.get("plan");
            if (planNode != null && planNode.isArray()) {
                // One timestamp serves the whole batch, so ids differ only by index, e.g.
                // "plan-<ms>-0" and "plan-<ms>-1".
                long timestamp = System.currentTimeMillis();
                for (int i = 0; i < planNode.size(); i++) {
                    JsonNode itemNode = planNode.get(i);
                    CopilotPlanItemDto item = new CopilotPlanItemDto();
                    item.setId("plan-" + timestamp + "-" + i);
                    // A step without a title is numbered from one, so the item at i=2 becomes "步骤
                    // 3".
                    item.setTitle(itemNode.has("title") ? itemNode.get("title").asText() : "步骤 " + (i + 1));
                    item.setDescription(itemNode.has("description") ? itemNode.get("description").asText() : null);
                    item.setStatus("pending");
                    items.add(item);
                }
            }
            // needsPlan=true with a missing or non-array plan still returns true with an empty
            // list.
            return new CopilotAssessAndPlanResult(true, reason, items);
        } catch (Exception e) {
            log.warn("[CopilotPlanEngine] 解析计划结果失败: {}", argsJson, e);
            // Invalid JSON, or any exception while reading nodes, yields null so the next
            // candidate or the fallback is tried.
            return null;
        }
    }

    /**
     * 从 LLM 文本输出中提取 JSON 对象。
     * 支持纯 JSON、包裹在 markdown 代码块中、以及混在文本里的 JSON 对象。
     */
    private String extractJsonObject(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }

        String trimmed = text.trim();

        // 情况 1：纯 JSON（以 { 开头）
        if (trimmed.startsWith("{")) {
            // The text starts with "{", so any closing brace lies at index > 0; trailing text
            // after the last "}" is cut off. With no "}" at all, the later cases are tried.
            int lastBrace = trimmed.lastIndexOf('}');
            if (lastBrace > 0) {
                return trimmed.substring(0, lastBrace + 1);
            }
        }

        // 情况 2：markdown 代码块包裹
        java.util.regex.Matcher codeBlockMatcher = java.util.regex.Pattern
                .compile("```(?:json)?\\s*\\n?([\\s\\S]*?)\\n?\\s*```")
                .matcher(text);
        if (codeBlockMatcher.find()) {
            String inner = codeBlockMatcher.group(1).trim();
            if (inner.startsWith("{")) {
                return inner;
            }
        }

        // 情况 3：搜索文本中从第一个 { 到最后一个 } 的块
        java.util.regex.Matcher jsonMatcher = java.util.regex.Pattern
                .compile("\\{[\\s\\S]*\\}")
                .matcher(text);
        if (jsonMatcher.find()) {
            return jsonMatcher.group();
        }

        return null;
    }
}
