/*
 * Handles scheduled jobs whose jobType is assistant_plan: execute rejects a null job, then hands
 * the job to AssistantPlanRunner.fireFromJob and returns the runner's task id unchanged.
 */
package com.telletro.infra.harness.copilot.assistant.executor;

import com.telletro.infra.harness.scheduler.dto.ScheduledJobInstanceDto;
import com.telletro.infra.harness.scheduler.executor.ScheduledJobExecutor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 副驾主动规划任务执行器——它就是 {@code assistant_plan} 这个 {@code jobType} 的执行器。
 *
 * <p>它自身不含业务逻辑，只把到点的任务交给 {@link AssistantPlanRunner} 干。</p>
 */
@Slf4j
@Component
public class AssistantPlanExecutor implements ScheduledJobExecutor {

    /** 主动规划任务的 jobType。 */
    public static final String JOB_TYPE = "assistant_plan";

    @Autowired
    private AssistantPlanRunner runner;

    @Override
    public String jobType() {
        return JOB_TYPE;
    }

    @Override
    public String execute(ScheduledJobInstanceDto job) {
        if (job == null) {
            throw new IllegalArgumentException("副驾影子任务没有传入执行上下文");
        }
        String taskId = runner.fireFromJob(job);
        // A null task id is an expected outcome; it is logged at info level and returned as null.
        if (taskId == null) {
            log.info("[Assistant] 影子任务触发已按规则结束，没有交出新的 Agent 规划任务: jobId={}", job.getJobId());
        }
        return taskId;
    }
}
