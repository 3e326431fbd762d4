/*
 * Runs scheduled jobs of the type copilot_task when the scheduler fires them, submitting each
 * job's input as a new SCHEDULED task through ICopilotTaskService. execute copies owner, tenant
 * and job id from the fired instance, then applyPayload copies optional execution settings from
 * the stored payload JSON. The new taskId is returned to the scheduler. A missing task id or a
 * FAILED status becomes an exception, so the scheduler sees the firing as failed.
 */
package com.telletro.infra.harness.copilot.schedule;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.copilot.dto.CopilotCreateTaskDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskStatusDto;
import com.telletro.infra.harness.copilot.enums.CopilotExecutionMode;
import com.telletro.infra.harness.copilot.enums.CopilotTaskSource;
import com.telletro.infra.harness.copilot.enums.CopilotTaskStatus;
import com.telletro.infra.harness.copilot.service.ICopilotTaskService;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobInstanceDto;
import com.telletro.infra.harness.scheduler.executor.ScheduledJobExecutor;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 智能体（Agent）类型定时任务执行器。
 * <p>
 * 到点触发时把任务的 {@code input} 作为一次自主任务提交给 {@link ICopilotTaskService#createTask}，
 * 返回创建出的 taskId。
 * </p>
 */
@Slf4j
@Component
public class CopilotScheduledJobExecutor implements ScheduledJobExecutor {

    /**
     * Shared with CopilotScheduleSupport, which stamps this value on the jobs it creates so that
     * firings come back here.
     */
    public static final String JOB_TYPE = "copilot_task";

    @Autowired
    private ICopilotTaskService taskService;

    /**
     * The scheduler matches this value against a job's type to pick this executor.
     */
    @Override
    public String jobType() {
        return JOB_TYPE;
    }

    @Override
    public String execute(ScheduledJobInstanceDto job) {
        // A blank input fails the firing at once, before any task is created.
        if (job == null || StrUtil.isBlank(job.getInput())) {
            throw new IllegalArgumentException("\u5b9a\u65f6\u4efb\u52a1\u7f3a\u5c11 AI \u6307\u4ee4(input)\uff0c\u65e0\u6cd5\u521b\u5efa Agent \u4efb\u52a1");
        }

        CopilotCreateTaskDto dto = new CopilotCreateTaskDto();
        dto.setUserMessage(job.getInput());
        // 标记为定时触发，并带上 scheduledJobId 以便关联所属定时任务
        dto.setSource(CopilotTaskSource.SCHEDULED);
        // The task runs as the job's creator, not as whoever fired it, which also holds for a
        // manual trigger (isManualFired is only logged).
        dto.setUserId(job.getCreatorUserId());
        dto.setScheduledJobId(job.getJobId());
        dto.setOrgId(job.getOrgId());
        dto.setOperatorId(job.getOperatorId());

        // Runs after the fixed fields are set, and touches only the model, work dir, mode and list
        // fields.
        applyPayload(dto, job.getPayloadJson());

        CopilotTaskStatusDto status = taskService.createTask(dto);
        // Without a task id there is nothing to hand back to the scheduler, so this counts as a
        // failure.
        if (status == null || StrUtil.isBlank(status.getTaskId())) {
            throw new IllegalStateException("\u521b\u5efa Agent \u4efb\u52a1\u65e0\u8fd4\u56de\u7ed3\u679c");
        }
        // A task that was created but came back as FAILED is still thrown, so the run is not
        // recorded as a success.
        if (status.getStatus() == CopilotTaskStatus.FAILED) {
            // 并发满 / 系统关闭：异常向上抛给调度方
            throw new IllegalStateException(
                    "Agent \u4efb\u52a1\u672a\u83b7\u51c6\u6267\u884c\uff08\u7cfb\u7edf\u5173\u95ed\u6216\u5e76\u53d1\u5df2\u6ee1\uff09: " + status.getTaskId());
        }
        log.info("[ScheduledJob] \u5b9a\u65f6\u89e6\u53d1\u5df2\u521b\u5efa Agent \u4efb\u52a1, jobId={}, taskId={}, manual={}, userId={}",
                job.getJobId(), status.getTaskId(), job.isManualFired(), status.getUserId());
        return status.getTaskId();
    }

    /**
     * 从定时任务 payload 解析触发时复用的执行配置。
     */
    private void applyPayload(CopilotCreateTaskDto dto, String payloadJson) {
        // An empty or missing payload leaves every optional setting unset.
        if (StrUtil.isBlank(payloadJson)) {
            return;
        }
        JSONObject p;
        // Malformed JSON is logged and ignored, and the task still runs with the fixed fields
        // only.
        try {
            p = JSONUtil.parseObj(payloadJson);
        } catch (Exception e) {
            log.warn("[ScheduledJob] payload_json \u89e3\u6790\u5931\u8d25\uff0c\u6309\u6700\u5c0f\u914d\u7f6e\u6267\u884c: {}", e.getMessage());
            return;
        }
        // getStr gives null for absent keys, so model and work dir stay null unless present;
        // CopilotScheduleSupport writes only modelId.
        dto.setModelId(p.getStr("modelId"));
        dto.setWorkDir(p.getStr("workDir"));

        // A blank mode keeps the DTO's default; a non-blank value goes through
        // CopilotExecutionMode.fromCode.
        String mode = p.getStr("executionMode");
        if (StrUtil.isNotBlank(mode)) {
            dto.setExecutionMode(CopilotExecutionMode.fromCode(mode));
        }
        // Each list is null when the key is absent, empty or holds only blank values.
        dto.setSkillNames(stringList(p, "skillNames"));
        dto.setSuiteNames(stringList(p, "suiteNames"));
        dto.setMcpCategoryIds(stringList(p, "mcpCategoryIds"));
        dto.setMcpServerIds(stringList(p, "mcpServerIds"));
        dto.setConnectorIds(stringList(p, "connectorIds"));
        dto.setSpecDomainCodes(stringList(p, "specDomainCodes"));
    }

    private List<String> stringList(JSONObject p, String key) {
        // A missing key or an empty array yields null rather than an empty list.
        JSONArray arr = p.getJSONArray(key);
        if (arr == null || arr.isEmpty()) {
            return null;
        }
        List<String> out = new ArrayList<>(arr.size());
        for (Object o : arr) {
            // Null and blank elements are dropped and the rest trimmed: [" a ", "", null, "b"]
            // gives ["a", "b"].
            if (o != null && StrUtil.isNotBlank(o.toString())) {
                out.add(o.toString().trim());
            }
        }
        // If every element was blank, this returns null, the same as a missing key.
        return out.isEmpty() ? null : out;
    }
}
