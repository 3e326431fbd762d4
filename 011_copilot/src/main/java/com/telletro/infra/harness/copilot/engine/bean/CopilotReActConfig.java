/*
 * Settings of one ReAct run, built per round by CopilotModelConfig: the endpoint, key and model,
 * the system prompt, sampling, the iteration and model-call budgets, the work directory and
 * attached files, and who runs the task (org, operator, user, entry source).
 */
package com.telletro.infra.harness.copilot.engine.bean;

import com.telletro.infra.harness.copilot.dto.CopilotAttachedFileDto;
import com.telletro.infra.harness.llm.sampling.ChatParams;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CopilotReActConfig {

    private String taskId;
    private String baseUrl;
    private String apiKey;
    private String model;
    private String systemPrompt;
    private int maxIterations;
    private Double temperature;
    private Integer maxTokens;
    private ChatParams chatParams;
    private String workDir;
    private int maxModelCalls;
    /** The round that owns the current plan; the engine moves it on when it replans. */
    private String planRoundId;
    private List<CopilotAttachedFileDto> attachedFiles;
    private Long orgId;
    private Long operatorId;
    private String userId;
    /** Entry source code (CopilotTaskSource). */
    private String source;
    /** The model id as requested (or the default), next to the provider's real model name. */
    private String modelAlias;
    private String providerCode;
}
