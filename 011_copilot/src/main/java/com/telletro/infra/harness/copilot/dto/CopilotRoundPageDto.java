/*
 * Holds one page of a task's rounds with paging counts, a hasMore flag and a rounds list that
 * starts empty.
 */
package com.telletro.infra.harness.copilot.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class CopilotRoundPageDto {
    private String taskId;
    private long total;
    private int page;
    private int size;
    private boolean hasMore;
    private List<CopilotRoundDto> rounds = new ArrayList<>();
    /** 触发压缩的轮次数 */
    private int summarized;
}
