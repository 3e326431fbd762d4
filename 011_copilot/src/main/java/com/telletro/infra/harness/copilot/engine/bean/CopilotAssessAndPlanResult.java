package com.telletro.infra.harness.copilot.engine.bean;

import com.telletro.infra.harness.copilot.dto.CopilotPlanItemDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 规划评估与生成的合并结果。
 */
@Data
@AllArgsConstructor
public class CopilotAssessAndPlanResult {

    /** 是否需要规划 */
    private boolean needsPlan;

    /** 评估原因 */
    private String reason;

    /** 已生成的规划项 */
    private List<CopilotPlanItemDto> planItems;

}
