/*
 * Turns task outcomes and user replies into events pushed through the SSE service to the stream
 * for a taskId. Each method builds one CopilotEventDto and pushes it once: completion and error
 * use dedicated factories, while answer events use of with an event type and a data map.
 */
package com.telletro.infra.harness.copilot.service.impl;

import com.telletro.infra.harness.copilot.dto.CopilotAnswerDto;
import com.telletro.infra.harness.copilot.dto.CopilotEventDto;
import com.telletro.infra.harness.copilot.engine.bean.CopilotReActResult;
import com.telletro.infra.harness.copilot.enums.CopilotEventType;
import com.telletro.infra.harness.copilot.stream.ICopilotSSEService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Copilot 任务事件推送工具。
 */
@Component
public class CopilotTaskEvents {

    /**
     * Required dependency; every method below pushes through it.
     */
    @Autowired
    private ICopilotSSEService agentSSEService;

    /**
     * 推送终止事件（完成或错误）。
     */
    public void pushTerminalEvent(String taskId, CopilotReActResult result) {
        // Cancellation is checked first, so a cancelled result pushes no terminal event even if it
        // also reports success.
        if (result.isCancelled()) {
            return;
        }
        if (result.isSuccess()) {
            agentSSEService.pushEvent(taskId, CopilotEventDto.complete(taskId, "任务执行完成", 0));
        } else {
            // Any result that is neither cancelled nor successful becomes an error event carrying
            // the result's error text.
            agentSSEService.pushEvent(taskId, CopilotEventDto.error(taskId, result.getError()));
        }
    }

    /**
     * 推送澄清回答事件。
     */
    public void pushClarificationAnsweredEvent(String taskId, List<CopilotAnswerDto.ClarificationAnswerItem> answers) {
        // A null answer list still pushes an event, with an empty answers array.
        List<Map<String, Object>> answerDataList = new java.util.ArrayList<>();
        if (answers != null) {
            for (CopilotAnswerDto.ClarificationAnswerItem a : answers) {
                // Each answer becomes a map holding its question id and selected values.
                Map<String, Object> item = new java.util.HashMap<>();
                item.put("questionId", a.getQuestionId());
                item.put("values", a.getValues());
                answerDataList.add(item);
            }
        }
        agentSSEService.pushEvent(taskId, CopilotEventDto.of(taskId, CopilotEventType.CLARIFICATION_ANSWERED, Map.of("answers", answerDataList)));
    }

    /**
     * 推送敏感操作确认回答事件。
     */
    public void pushSensitiveConfirmAnsweredEvent(String taskId, boolean confirmed, Long operatorId) {
        // A HashMap is used because operatorId may be null, which Map.of would reject with a
        // NullPointerException.
        Map<String, Object> data = new java.util.HashMap<>();
        data.put("confirmed", confirmed);
        data.put("operatorId", operatorId);
        agentSSEService.pushEvent(taskId, CopilotEventDto.of(taskId, CopilotEventType.SENSITIVE_CONFIRM_ANSWERED, data));
    }

    /**
     * 推送定时任务配置回答事件。
     */
    public void pushScheduleConfigAnsweredEvent(String taskId, boolean confirmed, String jobId, Long operatorId) {
        // Same HashMap choice, so a null jobId or operatorId can still be sent.
        Map<String, Object> data = new java.util.HashMap<>();
        data.put("confirmed", confirmed);
        data.put("jobId", jobId);
        data.put("operatorId", operatorId);
        agentSSEService.pushEvent(taskId, CopilotEventDto.of(taskId, CopilotEventType.SCHEDULE_CONFIG_ANSWERED, data));
    }
}
