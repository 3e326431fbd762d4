/*
 * Describes one round of a copilot task: its input, blocks, plan items, context usage, final
 * answer, status, trace state and note, sequence range, payload version and timing.
 */
package com.telletro.infra.harness.copilot.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class CopilotRoundDto {

    public static final String CONTENT_FULL = "full";
    public static final String CONTENT_SUMMARY = "summary";

    private String taskId;
    private int roundNo;
    private String roundId;
    private String input;
    private List<Map<String, Object>> blocks;
    private List<Map<String, Object>> planItems;
    private Map<String, Object> contextUsage;
    private String finalAnswer;
    private String status;
    private String traceState;
    private String traceNote;
    private long seqFrom;
    private long seqTo;
    private int payloadVersion;
    private Long createdAt;
    private Long endedAt;
    private Long elapsedSeconds;
    /**
     * Defaults to CONTENT_FULL; CONTENT_SUMMARY is the other declared value.
     */
    private String contentState = CONTENT_FULL;
}
