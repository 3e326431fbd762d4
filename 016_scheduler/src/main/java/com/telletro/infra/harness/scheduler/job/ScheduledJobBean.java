/*
 * Quartz job that runs one stored scheduled job per fire. It reads the job id from the merged
 * JobDataMap and loads the definition through the service. It then picks the executor whose
 * jobType matches, hands it a snapshot of the definition and the fire time, and reports the
 * outcome back through markRun. DisallowConcurrentExecution stops the same JobDetail from running
 * twice at once, so executors see serial runs. The service and the executor list are filled in by
 * Spring autowiring.
 */
package com.telletro.infra.harness.scheduler.job;

import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.scheduler.dto.ScheduledJobDto;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobInstanceDto;
import com.telletro.infra.harness.scheduler.executor.ScheduledJobExecutor;
import com.telletro.infra.harness.scheduler.service.IScheduledJobService;

import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * 统一定时任务触发作业。
 *
 * <p>Quartz 触发后，本作业只负责：
 * <ol>
 *   <li>读取并校验任务定义（{@link IScheduledJobService#getJob(String)}）；</li>
 *   <li>按 jobType 路由执行器（{@link ScheduledJobExecutor}），封装任务快照交付执行；</li>
 *   <li>回写执行结果, 并在执行异常时记录失败。</li>
 * </ol>
 *
 * <p>各业务向 Spring 容器注册 {@link ScheduledJobExecutor} 实现，由本作业在运行期按 jobType 分发。
 */
@Slf4j
@DisallowConcurrentExecution
public class ScheduledJobBean extends QuartzJobBean {

    /** JobDataMap 中业务主键（任务ID）的键名。 */
    public static final String SCHEDULED_JOB_ID = "scheduledJobId";

    /** JobDataMap 中手动触发标记的键名。 */
    public static final String MANUAL_FIRED = "manualFired";

    @Autowired
    private IScheduledJobService scheduledJobService;

    /** 按 jobType 路由的执行器 SPI 集合，由 Spring 自动注入。 */
    @Autowired(required = false)
    private List<ScheduledJobExecutor> executors;

    /**
     * 每次定时触发时调用。
     *
     * @param context 触发上下文
     * @throws JobExecutionException 执行异常
     */
    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        // The merged map holds trigger data as well as JobDetail data, so values set on the firing
        // trigger are visible here.
        String jobId = context.getMergedJobDataMap().getString(SCHEDULED_JOB_ID);
        if (StringUtils.isBlank(jobId)) {
            log.error("定时任务缺少业务ID, jobKey={}", context.getJobDetail().getKey());
            return;
        }
        // Only the exact string "true" marks a manual fire. A missing key or any other value
        // counts as a scheduled fire.
        boolean manualFired = "true".equals(context.getMergedJobDataMap().getString(MANUAL_FIRED));

        ScheduledJobDto job = scheduledJobService.getJob(jobId);
        // A missing definition means the Quartz job outlived its record. It is unregistered so it
        // stops firing, rather than being skipped on every fire.
        if (job == null) {
            log.warn("定时任务定义不存在，移除调度残留, jobId={}", jobId);
            scheduledJobService.unregister(jobId);
            return;
        }
        // Only an explicit FALSE skips the run, so a null enabled flag still runs. A skipped run
        // does not call markRun.
        if (Boolean.FALSE.equals(job.getEnabled())) {
            log.info("定时任务已停用，跳过本次触发, jobId={}", jobId);
            return;
        }

        ScheduledJobExecutor executor = resolveExecutor(job.getJobType());
        if (executor == null) {
            log.warn("定时任务无匹配执行器，跳过触发, jobId={}, jobType={}", jobId, job.getJobType());
            // An unmatched type is recorded as a failed run with no result id.
            scheduledJobService.markRun(jobId, null, false);
            return;
        }

        log.info("触发定时任务, jobId={}, jobType={}, trigger={}",
                jobId, job.getJobType(), manualFired ? "manual" : "scheduled");
        long start = System.currentTimeMillis();
        try {
            // Any exception from building the snapshot or from the executor is caught and recorded
            // as a failure, not rethrown. Quartz therefore never receives a JobExecutionException
            // from this path.
            String resultId = executor.execute(toInstance(job, context, manualFired));
            log.info("定时任务已交付执行, jobId={}, instanceId={}, costMs={}",
                    jobId, resultId, System.currentTimeMillis() - start);
            scheduledJobService.markRun(jobId, resultId, true);
        } catch (Exception e) {
            log.error("定时任务执行失败, jobId={}, costMs={}, err={}",
                    jobId, System.currentTimeMillis() - start, e.getMessage(), e);
            scheduledJobService.markRun(jobId, null, false);
        }
    }

    /**
     * 按任务类型查找匹配的执行器。
     */
    private ScheduledJobExecutor resolveExecutor(String jobType) {
        // The list may be null when no executor is registered, because the injection is optional.
        if (executors == null || StringUtils.isBlank(jobType)) {
            return null;
        }
        for (ScheduledJobExecutor executor : executors) {
            // The first exact, case-sensitive match wins, so a second executor registered for the
            // same type is never used.
            if (jobType.equals(executor.jobType())) {
                return executor;
            }
        }
        return null;
    }

    /**
     * 将任务定义快照化为本次触发的执行实例。
     */
    private ScheduledJobInstanceDto toInstance(ScheduledJobDto job, JobExecutionContext context, boolean manualFired) {
        ScheduledJobInstanceDto instance = new ScheduledJobInstanceDto();
        instance.setJobId(job.getJobId());
        instance.setJobType(job.getJobType());
        instance.setJobName(job.getJobName());
        instance.setDescription(job.getDescription());
        instance.setInput(job.getInput());
        instance.setPayloadJson(JSONUtil.toJsonStr(job.getPayload()));
        instance.setCreatorUserId(job.getCreatorUserId());
        instance.setOrgId(job.getOrgId());
        instance.setOperatorId(job.getOperatorId());
        // The fire time is copied into a new Date, and the current time is used when the context
        // has none.
        instance.setFireTime(context.getFireTime() != null ? new Date(context.getFireTime().getTime()) : new Date());
        instance.setManualFired(manualFired);
        return instance;
    }
}
