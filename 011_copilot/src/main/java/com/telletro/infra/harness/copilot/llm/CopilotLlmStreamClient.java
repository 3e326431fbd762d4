/*
 * The engines' view of the LLM client (implemented by CopilotEventVLlmClient): a streamed chat
 * that reports through StreamCallbacks, optionally soft-stopped, and a blocking chat that returns
 * the whole reply with its token usage.
 */
package com.telletro.infra.harness.copilot.llm;

import com.telletro.infra.harness.llm.sampling.ChatParams;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public interface CopilotLlmStreamClient {

    void streamChat(String baseUrl, String apiKey, String model, List<CopilotLlmMessage> messages,
                    List<Map<String, Object>> tools, Double temperature, Integer maxTokens,
                    ChatParams chatParams, Object toolChoice, Boolean enableThinking,
                    StreamCallbacks callbacks);

    void streamChat(String baseUrl, String apiKey, String model, List<CopilotLlmMessage> messages,
                    List<Map<String, Object>> tools, Double temperature, Integer maxTokens,
                    ChatParams chatParams, Object toolChoice, Boolean enableThinking,
                    BooleanSupplier stopAsking, StreamCallbacks callbacks);

    /** Blocking chat; a failed call throws. */
    LlmResponse chat(String baseUrl, String apiKey, String model, List<CopilotLlmMessage> messages,
                     List<Map<String, Object>> tools, Double temperature, Integer maxTokens,
                     ChatParams chatParams, Object toolChoice, Boolean enableThinking);

    /** Stream callbacks; they run before streamChat returns. */
    interface StreamCallbacks {

        void onTextDelta(String delta);

        default void onThinkingDelta(String delta) {
        }

        /** A tool call at this index starts (its id and name are known). */
        default void onToolCallStart(int index, String id, String name) {
        }

        default void onToolCallArgsDelta(int index, String argsDelta) {
        }

        default void onUsage(int promptTokens, int completionTokens, int totalTokens) {
        }

        /** The stream finished normally; toolCalls holds the complete calls (may be empty). */
        void onFinish(String finishReason, String fullText, List<CopilotLlmMessage.ToolCall> toolCalls);

        void onError(Exception e);
    }

    /** A whole reply: its text, finish reason, tool calls and usage {prompt, completion, total}. */
    class LlmResponse {
        public String text;
        public String finishReason;
        public List<CopilotLlmMessage.ToolCall> toolCalls;
        public int[] usage;
    }
}
