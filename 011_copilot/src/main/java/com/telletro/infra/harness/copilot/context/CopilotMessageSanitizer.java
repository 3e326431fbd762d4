/*
 * Removes mismatches between assistant tool calls and tool responses from an LLM message history,
 * working in passes over the list. It first gathers every id declared by assistant tool calls and
 * drops tool messages that answer none of them. It then gathers the ids actually answered by the
 * surviving tool messages and trims assistant tool calls that got no answer. Tool messages must be
 * filtered first so that the answered set holds only ids that some assistant declared. The input
 * list is only read, and a new list is returned.
 */
package com.telletro.infra.harness.copilot.context;

import com.telletro.infra.harness.copilot.llm.CopilotLlmMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * LLM 消息历史清洗器。
 * <p>
 * 修复两类常见问题导致的 LLM API 报错：
 * <ol>
 *   <li><b>孤立 tool_call</b>：assistant 的 toolCalls 中有 id，但后续没有对应 tool 消息</li>
 *   <li><b>孤立 tool 消息</b>：tool 消息的 toolCallId 在前面的 assistant toolCalls 中找不到</li>
 * </ol>
 */
@Component
public class CopilotMessageSanitizer {

    private static final Logger log = LoggerFactory.getLogger(CopilotMessageSanitizer.class);

    /**
     * 清洗消息列表，移除孤立的 tool_call 和 tool 消息。
     *
     * @param messages 原始消息列表
     * @return 清洗后的消息列表
     */
    public List<CopilotLlmMessage> sanitize(List<CopilotLlmMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            // Null or empty input is returned as the same reference, so a null list stays null.
            return messages;
        }

        // ① 收集所有有效的 tool_call id（来自历史中的 assistant 消息）
        Set<String> validToolCallIds = new HashSet<>();
        for (CopilotLlmMessage msg : messages) {
            if ("assistant".equals(msg.getRole()) && msg.getToolCalls() != null) {
                for (CopilotLlmMessage.ToolCall tc : msg.getToolCalls()) {
                    if (tc.getId() != null) {
                        // Matching is by id only, not position: a tool message placed before its
                        // assistant message still counts as valid, and a duplicate id is stored
                        // once.
                        validToolCallIds.add(tc.getId());
                    }
                }
            }
        }

        // ② 第一轮过滤：移除孤立的 tool 消息（toolCallId 在 validToolCallIds 中找不到）
        List<CopilotLlmMessage> firstPass = new ArrayList<>();
        for (CopilotLlmMessage msg : messages) {
            if ("tool".equals(msg.getRole())) {
                // A tool message with a null toolCallId is always dropped.
                if (msg.getToolCallId() != null && validToolCallIds.contains(msg.getToolCallId())) {
                    firstPass.add(msg);
                } else {
                    log.debug("移除孤立 tool 消息: toolCallId={}", msg.getToolCallId());
                }
            } else {
                firstPass.add(msg);
            }
        }

        // ③ 收集被 tool 消息响应的 tool_call id
        Set<String> answeredToolCallIds = new HashSet<>();
        for (CopilotLlmMessage msg : firstPass) {
            if ("tool".equals(msg.getRole()) && msg.getToolCallId() != null) {
                answeredToolCallIds.add(msg.getToolCallId());
            }
        }

        // ④ 第二轮过滤：移除没有 tool 响应的 assistant.toolCalls
        //    如果全部 toolCalls 都被移除且 assistant 有 content，只保留文本
        List<CopilotLlmMessage> secondPass = new ArrayList<>();
        for (CopilotLlmMessage msg : firstPass) {
            if ("assistant".equals(msg.getRole())
                    && msg.getToolCalls() != null
                    && !msg.getToolCalls().isEmpty()) {

                List<CopilotLlmMessage.ToolCall> validCalls = new ArrayList<>();
                for (CopilotLlmMessage.ToolCall tc : msg.getToolCalls()) {
                    // Example: an assistant declares calls a and b, and only a tool message for a
                    // survived the first pass, so the message is rebuilt with just a and b is
                    // logged and dropped.
                    if (tc.getId() != null && answeredToolCallIds.contains(tc.getId())) {
                        validCalls.add(tc);
                    } else {
                        log.debug("移除孤立 tool_call: id={}, name={}", tc.getId(),
                                tc.getFunction() != null ? tc.getFunction().getName() : null);
                    }
                }

                if (validCalls.isEmpty()) {
                    // 没有有效 toolCall，只保留 content
                    if (msg.getContent() != null) {
                        // When no call is answered and content is null, the assistant message
                        // disappears entirely; otherwise the content is turned into a string.
                        secondPass.add(CopilotLlmMessage.assistant(String.valueOf(msg.getContent())));
                    }
                } else {
                    // 仍有有效 toolCall，重建消息并只保留有效的 toolCalls
                    CopilotLlmMessage cleaned = CopilotLlmMessage.builder()
                            .role("assistant")
                            .content(msg.getContent())
                            .toolCalls(validCalls)
                            .build();
                    // The rebuilt message carries only role, content and the kept calls, so no
                    // other field of the original is copied.
                    secondPass.add(cleaned);
                }
            } else {
                // All other messages pass through as the same objects, in their original order.
                secondPass.add(msg);
            }
        }

        return secondPass;
    }
}
