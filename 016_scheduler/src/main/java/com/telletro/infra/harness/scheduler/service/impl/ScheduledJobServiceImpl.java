/*
 * Stores scheduled job definitions as database rows through MyBatis-Plus and mirrors each one into
 * the Quartz scheduler as a durable JobDetail plus a single trigger, both named by the jobId in
 * the configured group. Create and update run in a fixed order: applySchedule validates and
 * normalizes the schedule fields, the row is written, register replaces the engine's job and
 * trigger, and refreshNextFireTime reads the trigger's next fire time back so it can be written a
 * second time. Pause, resume, run-now and delete change the row and the engine together. markRun
 * records each execution result and retires successful once-jobs. At application ready every
 * enabled row is registered again so the engine matches the table.
 */
package com.telletro.infra.harness.scheduler.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.scheduler.config.SchedulerProperties;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobDto;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobQueryDto;
import com.telletro.infra.harness.scheduler.entity.ScheduledJobEntity;
import com.telletro.infra.harness.scheduler.enums.ScheduleType;
import com.telletro.infra.harness.scheduler.enums.ScheduledJobSource;
import com.telletro.infra.harness.scheduler.job.ScheduledJobBean;
import com.telletro.infra.harness.scheduler.mapper.ScheduledJobMapper;
import com.telletro.infra.harness.scheduler.service.IScheduledJobService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 定时任务服务实现
 * <p>
 * 维护任务的全部状态流转：
 * <ul>
 *     <li>创建/更新：Quartz cron | 固定间隔 | 一次性 三种调度；</li>
 *     <li>最小间隔 + 配额限制；</li>
 *     <li>删除时 unregister；</li>
 *     <li>一次性：执行成功后 updateById(enabled=0) + unregister；</li>
 *     <li>启动初始化：扫描 enabled=1 重新注册。</li>
 * </ul>
 */
@Slf4j
@Service
public class ScheduledJobServiceImpl extends IBaseServiceImpl<ScheduledJobEntity, ScheduledJobMapper>
        implements IScheduledJobService {

    /** 运行状态 — 成功 */
    private static final String RUN_SUCCESS = "success";

    /** 运行状态 — 失败 */
    private static final String RUN_FAILED = "failed";

    /**
     * Source of the Quartz Scheduler; getScheduler asserts it is non-null before any engine call.
     */
    @Autowired
    private SchedulerFactoryBean schedulerFactoryBean;

    /**
     * Supplies the default time zone, the job/trigger group name, the minimum trigger interval and
     * the global and per-user job quotas.
     */
    @Autowired
    private SchedulerProperties schedulerProperties;

    // 查询
    @Override
    public IPage<ScheduledJobDto> pageJobs(ScheduledJobQueryDto query) {
        // pageNum and pageSize clamp the paging input: missing or below 1 gives page 1, and size
        // defaults to 20 with a cap of 200.
        Page<ScheduledJobEntity> page = new Page<>(pageNum(query), pageSize(query));
        IPage<ScheduledJobEntity> result = mapper.selectPage(page, buildWrapper(query));
        // convert maps each row through toDto and keeps the page's total and size values.
        return result.convert(this::toDto);
    }

    /**
     * Same filters and newest-first ordering as pageJobs, but returns every matching row in one
     * list.
     */
    @Override
    public List<ScheduledJobDto> listJobs(ScheduledJobQueryDto query) {
        List<ScheduledJobEntity> list = mapper.selectList(buildWrapper(query));
        // A null result from the mapper becomes an empty immutable list instead of null.
        return list == null ? List.of() : list.stream().map(this::toDto).toList();
    }

    /**
     * Returns null for a blank or unknown jobId; requireJob is the throwing variant used by the
     * write methods.
     */
    @Override
    public ScheduledJobDto getJob(String jobId) {
        ScheduledJobEntity entity = findByJobId(jobId);
        return entity == null ? null : toDto(entity);
    }

    // 写入
    @Override
    public ScheduledJobDto createJob(ScheduledJobDto dto) {
        // Spring Assert throws IllegalArgumentException, so missing required fields are rejected
        // before anything is read or written.
        Assert.notNull(dto, "定时任务参数不能为空");
        Assert.hasText(dto.getJobType(), "任务类型(jobType)不能为空");
        Assert.hasText(dto.getJobName(), "任务名称不能为空");
        Assert.hasText(dto.getInput(), "任务指令(input)不能为空");
        Assert.hasText(dto.getCreatorUserId(), "缺少归属用户，无法创建定时任务");

        // The schedule type is resolved first so an unknown type fails before an entity is built.
        ScheduleType scheduleType = requireScheduleType(dto.getScheduleType());

        ScheduledJobEntity entity = new ScheduledJobEntity();
        // The "sched_"-prefixed snowflake string is also the Quartz job name and trigger name,
        // which is why no duplicate check is made.
        entity.setJobId("sched_" + IdUtil.getSnowflakeNextIdStr());
        entity.setJobType(dto.getJobType().trim());
        entity.setJobName(dto.getJobName().trim());
        entity.setDescription(dto.getDescription());
        entity.setInput(dto.getInput());
        // Payload is kept as a JSON string; toDto parses it back into an object.
        entity.setPayloadJson(dto.getPayload() == null ? null : JSONUtil.toJsonStr(dto.getPayload()));
        entity.setScheduleType(scheduleType.getCode());
        ScheduledJobSource src = ScheduledJobSource.of(dto.getSource());
        // A missing or unrecognized source falls back to HUMAN.
        entity.setSource((src == null ? ScheduledJobSource.HUMAN : src).getCode());
        entity.setCreatorUserId(dto.getCreatorUserId());
        // A null enabled flag means enabled; only an explicit false stores 0.
        entity.setEnabled(dto.getEnabled() == null || dto.getEnabled() ? 1 : 0);
        // A blank zone falls back to the configured default; buildTrigger applies the same
        // fallback when it reads the value.
        entity.setTimeZone(StrUtil.blankToDefault(dto.getTimeZone(), schedulerProperties.getTimeZone()));
        entity.setOrgId(dto.getOrgId() == null ? 0L : dto.getOrgId());
        // parseOperatorId prefers the DTO value and otherwise tries to read creatorUserId as a
        // number.
        entity.setOperatorId(parseOperatorId(dto));

        // Schedule validation runs before the quota check and the insert, so an invalid expression
        // never leaves a row behind.
        applySchedule(entity, scheduleType, dto.getExpression(), dto.getRunAt());

        // 创建前做配额校验（jobId 是雪花 ID 天然唯一，无需先查冲突）
        checkQuota(entity.getCreatorUserId());

        // The row is inserted before register runs, which register's contract assumes.
        save(entity);

        // 把任务注册到调度引擎 + 计算 nextFireTime
        register(entity);
        // The next fire time only exists once the trigger is scheduled, so a second updateById is
        // needed to persist it.
        refreshNextFireTime(entity);
        updateById(entity);

        log.info("定时任务已创建, jobId={}, jobType={}, scheduleType={}, enabled={}",
                entity.getJobId(), entity.getJobType(), entity.getScheduleType(), entity.getEnabled());
        return toDto(entity);
    }

    /**
     * Partial update: only fields present in the DTO overwrite the stored row, then the engine job
     * and trigger are rebuilt from the merged row.
     */
    @Override
    public ScheduledJobDto updateJob(ScheduledJobDto dto) {
        Assert.notNull(dto, "定时任务参数不能为空");
        // Throws IllegalArgumentException when the jobId is blank or has no row.
        ScheduledJobEntity entity = requireJob(dto.getJobId());

        // A blank scheduleType keeps the stored type, so switching type is optional.
        ScheduleType scheduleType = requireScheduleType(StrUtil.blankToDefault(dto.getScheduleType(), entity.getScheduleType()));

        // Blank name and input are ignored, but description is checked only for null, so an empty
        // string does clear it.
        if (StrUtil.isNotBlank(dto.getJobName())) entity.setJobName(dto.getJobName().trim());
        if (dto.getDescription() != null) entity.setDescription(dto.getDescription());
        if (StrUtil.isNotBlank(dto.getInput())) entity.setInput(dto.getInput());
        if (dto.getPayload() != null) entity.setPayloadJson(JSONUtil.toJsonStr(dto.getPayload()));
        if (dto.getEnabled() != null) entity.setEnabled(dto.getEnabled() ? 1 : 0);
        if (StrUtil.isNotBlank(dto.getTimeZone())) entity.setTimeZone(dto.getTimeZone());

        // Expression and runAt fall back to stored values; applySchedule clears the cron, interval
        // and runAt columns first, so switching type drops the old type's fields. For a once-job
        // the stored runAt must still lie in the future or the assertion fails.
        entity.setScheduleType(scheduleType.getCode());
        applySchedule(entity, scheduleType,
                StrUtil.blankToDefault(dto.getExpression(), entity.getExpression()),
                dto.getRunAt() != null ? dto.getRunAt() : entity.getRunAt());

        // Persists the merged fields before register rebuilds the trigger from them.
        updateById(entity);

        // 重新注册
        register(entity);
        // register keeps a trigger paused if it was already paused, even when this update set
        // enabled to true; resumeJob is the path that lifts a pause.
        refreshNextFireTime(entity);
        updateById(entity);

        log.info("定时任务已更新, jobId={}, scheduleType={}, expression={}",
                entity.getJobId(), entity.getScheduleType(), entity.getExpression());
        return toDto(entity);
    }

    /**
     * The engine entry is deleted before the row, so unregister can still find the row to build
     * its key.
     */
    @Override
    public void removeJob(String jobId) {
        ScheduledJobEntity entity = requireJob(jobId);
        unregister(jobId);
        removeById(entity.getId());
        log.info("定时任务已删除, jobId={}", jobId);
    }

    /**
     * Row is disabled and its next fire time cleared first; the engine is then paused only if the
     * job is registered there.
     */
    @Override
    public void pauseJob(String jobId) {
        ScheduledJobEntity entity = requireJob(jobId);
        entity.setEnabled(0);
        entity.setNextFireTime(null);
        updateById(entity);

        Scheduler scheduler = getScheduler();
        try {
            if (scheduler.checkExists(jobKey(entity))) {
                // Quartz pauseJob pauses every trigger of the job, here the single trigger named
                // by the jobId.
                scheduler.pauseJob(jobKey(entity));
            }
            log.info("定时任务已暂停, jobId={}", jobId);
        } catch (SchedulerException e) {
            log.error("暂停定时任务失败, jobId={}", jobId, e);
            throw new IllegalStateException("暂停定时任务失败: " + e.getMessage(), e);
        }
    }

    /**
     * Enables the row, then either resumes an existing paused job or registers it from scratch.
     */
    @Override
    public void resumeJob(String jobId) {
        ScheduledJobEntity entity = requireJob(jobId);
        entity.setEnabled(1);
        updateById(entity);

        Scheduler scheduler = getScheduler();
        try {
            // Both the job and its trigger must exist to resume in place; otherwise register
            // rebuilds them, and because enabled is already 1 and an absent trigger is not PAUSED,
            // the new trigger stays active.
            if (scheduler.checkExists(jobKey(entity)) && scheduler.checkExists(triggerKey(entity))) {
                scheduler.resumeJob(jobKey(entity));
            } else {
                register(entity);
            }
            // Resuming moves the trigger's next fire time, so it is read back and saved again.
            refreshNextFireTime(entity);
            updateById(entity);
            log.info("定时任务已启用, jobId={}, nextFireTime={}", jobId, entity.getNextFireTime());
        } catch (SchedulerException e) {
            log.error("启用定时任务失败, jobId={}", jobId, e);
            throw new IllegalStateException("启用定时任务失败: " + e.getMessage(), e);
        }
    }

    /**
     * Fires the job once immediately without changing the row, the enabled flag or the regular
     * trigger.
     */
    @Override
    public void runNow(String jobId) {
        ScheduledJobEntity entity = requireJob(jobId);
        Scheduler scheduler = getScheduler();
        JobKey jobKey = jobKey(entity);
        try {
            if (!scheduler.checkExists(jobKey)) {
                // Adding a JobDetail with no trigger is allowed only because buildJobDetail marks
                // it durable.
                scheduler.addJob(buildJobDetail(entity), false);
            }
            JobDataMap data = new JobDataMap();
            data.put("manualFired", "true");
            // triggerJob creates a one-shot trigger; the extra map entry manualFired="true"
            // travels with that single execution alongside the stored scheduledJobId.
            scheduler.triggerJob(jobKey, data);
            log.info("定时任务已触发执行一次, jobId={}, jobType={}", jobId, entity.getJobType());
        } catch (SchedulerException e) {
            log.error("触发定时任务失败, jobId={}", jobId, e);
            throw new IllegalStateException("触发定时任务失败: " + e.getMessage(), e);
        }
    }

    // 引擎操作
    @Override
    public void unregister(String jobId) {
        ScheduledJobEntity entity = findByJobId(jobId);
        // When the row is already gone the key is built from the raw jobId and configured group,
        // which gives the same key jobKey(entity) would, so engine cleanup works without a row.
        JobKey jobKey = entity != null ? jobKey(entity) : JobKey.jobKey(jobId, schedulerProperties.getJobGroup());
        Scheduler scheduler = getScheduler();
        try {
            if (scheduler.checkExists(jobKey)) {
                // Quartz deleteJob removes the job together with its triggers.
                scheduler.deleteJob(jobKey);
                log.info("定时任务调度已移除, jobId={}", jobId);
            }
        } catch (SchedulerException e) {
            log.error("移除定时任务调度失败, jobId={}", jobId, e);
            throw new IllegalStateException("移除定时任务调度失败: " + e.getMessage(), e);
        }
    }

    /**
     * Callback for a finished execution: records time, instance and status, and for a successful
     * once-job disables the row and removes it from the engine.
     */
    @Override
    public void markRun(String jobId, String instanceId, boolean success) {
        ScheduledJobEntity entity = findByJobId(jobId);
        // An unknown jobId is ignored without error.
        if (entity == null) {
            return;
        }
        entity.setLastRunTime(new Date());
        entity.setLastInstanceId(instanceId);
        entity.setLastStatus(success ? RUN_SUCCESS : RUN_FAILED);

        // 一次性任务：执行成功后自动停用，避免重复触发
        boolean oneOffOnce = success && ScheduleType.ONCE.getCode().equals(entity.getScheduleType());
        // Only a successful once-job is retired; a failed once-job stays enabled and keeps
        // whatever trigger state Quartz has.
        if (oneOffOnce) {
            entity.setEnabled(0);
            entity.setNextFireTime(null);
        } else {
            // 周期任务或一次性失败：刷新下次触发时间
            refreshNextFireTime(entity);
        }
        // The row is saved before unregister, which looks the row up again by jobId.
        updateById(entity);

        // 一次性任务完成后，从调度引擎中移除，防止残留
        if (oneOffOnce) {
            unregister(jobId);
        }
    }

    // 启动初始化
    @EventListener(ApplicationReadyEvent.class)
    public void registerScheduledJobsOnStartup() {
        // The outer catch keeps a scheduler or database failure from propagating out of the
        // ApplicationReadyEvent listener.
        try {
            // enabled=1 的任务在引擎重新注册一次
            List<ScheduledJobEntity> jobs = mapper.selectList(Wrappers.lambdaQuery(ScheduledJobEntity.class)
                    .eq(ScheduledJobEntity::getEnabled, 1));
            if (jobs == null || jobs.isEmpty()) {
                log.info("定时任务调度初始化完成：没有启用中的定时任务");
                return;
            }
            int registered = 0;
            // Each job has its own try so one bad expression or zone is logged and skipped while
            // the rest still register; registered counts only successes.
            for (ScheduledJobEntity job : jobs) {
                try {
                    // For a trigger that survived in the engine, register reschedules it and keeps
                    // a paused state; otherwise it schedules fresh.
                    register(job);
                    refreshNextFireTime(job);
                    updateById(job);
                    registered++;
                } catch (Exception e) {
                    log.error("定时任务初始化失败, jobId={}, scheduleType={}, expression={}",
                            job.getJobId(), job.getScheduleType(), job.getExpression(), e);
                }
            }
            log.info("定时任务调度初始化完成：共 {} 个启用中的定时任务，成功对账 {} 个", jobs.size(), registered);
        } catch (Exception e) {
            log.error("定时任务调度初始化异常", e);
        }
    }

    // 引擎注册（内部）

    /**
     * 把任务注册到 Quartz 调度引擎
     * <p>
     * 引擎侧操作的只是 Job + Trigger：
     * <ul>
     *     <li>addJob（已存在则覆盖）</li>
     *     <li>trigger 已存在则 reschedule，否则 scheduleJob</li>
     *     <li>之前已暂停或任务未启用时，保持暂停</li>
     * </ul>
     * 该方法 <b>不修改任务实体</b>。
     *
     * @param entity 任务实体（假定已存在于 DB）
     */
    private void register(ScheduledJobEntity entity) {
        // Engine-only: reads the entity but never modifies or saves it.
        Scheduler scheduler = getScheduler();
        JobKey jobKey = jobKey(entity);
        TriggerKey triggerKey = triggerKey(entity);
        try {
            // 记录注册前 trigger 是否处于暂停状态
            Trigger.TriggerState state = scheduler.getTriggerState(triggerKey);
            boolean wasPaused = (state == Trigger.TriggerState.PAUSED);

            // 重新创建 JobDetail
            JobDetail jobDetail = buildJobDetail(entity);
            // addJob with replace=false throws if the key exists, hence the existence check
            // choosing the replace flag.
            if (scheduler.checkExists(jobKey)) {
                // replace=true 覆盖已有的 JobDetail
                scheduler.addJob(jobDetail, true);
            } else {
                scheduler.addJob(jobDetail, false);
            }

            // 重新创建 Trigger
            Trigger trigger = buildTrigger(entity, jobKey, triggerKey);
            // Both rescheduleJob and scheduleJob return the trigger's first fire time, used only
            // for logging.
            Date next;
            if (scheduler.checkExists(triggerKey)) {
                // 已存在：重新调度
                next = scheduler.rescheduleJob(triggerKey, trigger);
            } else {
                // 不存在：直接注册
                next = scheduler.scheduleJob(trigger);
            }

            // 之前已暂停或任务未启用时，保持暂停状态
            if (!wasPaused && isEnabled(entity)) {
                log.info("定时任务调度已注册, jobId={}, trigger={}, nextFireTime={}",
                        entity.getJobId(), entity.getExpression(), next);
            } else {
                scheduler.pauseTrigger(triggerKey);
                log.info("定时任务调度已注册（保持暂停）, jobId={}", entity.getJobId());
            }
        } catch (SchedulerException e) {
            log.error("注册定时任务调度失败, jobId={}, expression={}", entity.getJobId(), entity.getExpression(), e);
            // SchedulerException is rethrown as IllegalStateException so callers see one unchecked
            // type.
            throw new IllegalStateException("注册定时任务调度失败: " + e.getMessage(), e);
        }
    }

    /**
     * 构建 JobDetail（给 ScheduledJobBean，传递 jobId）
     *
     * @param entity 任务实体
     * @return JobDetail
     */
    private JobDetail buildJobDetail(ScheduledJobEntity entity) {
        // The jobId under key "scheduledJobId" is the only job data; durability keeps the
        // JobDetail when no trigger exists, as runNow relies on, and requestRecovery asks Quartz
        // to re-run an execution interrupted by a scheduler crash.
        return JobBuilder.newJob(ScheduledJobBean.class)
                .withIdentity(jobKey(entity))
                .usingJobData("scheduledJobId", entity.getJobId())  // 传递 jobId 到 Job
                .storeDurably(true)    // 即使暂时无触发器，JobDetail 也保留
                .requestRecovery()     // 调度器宕机时正在执行的任务，重启后重新执行
                .build();
    }

    /**
     * 按调度类型构建 Trigger
     * <p>
     * 策略：
     * <ul>
     *     <li>CRON：cronSchedule + DoNothing 错过策略 + 按 timeZone 解析；</li>
     *     <li>INTERVAL：repeatSecondlyForever(seconds) + 错过后等待下一次；</li>
     *     <li>ONCE：startAt + repeatCount(0)；</li>
     * </ul>
     *
     * @param entity    任务实体
     * @param jobKey    JobKey
     * @param triggerKey TriggerKey
     * @return Trigger
     */
    private Trigger buildTrigger(ScheduledJobEntity entity, JobKey jobKey, TriggerKey triggerKey) {
        // The type is re-resolved from the stored code, so a row with an unknown code fails here
        // with IllegalArgumentException.
        ScheduleType scheduleType = requireScheduleType(entity.getScheduleType());
        // Java's TimeZone.getTimeZone returns GMT for an unrecognized ID instead of failing.
        TimeZone timeZone = TimeZone.getTimeZone(StrUtil.blankToDefault(entity.getTimeZone(), schedulerProperties.getTimeZone()));

        // Uses the normalized cronExpression column, not the raw expression.
        if (scheduleType == ScheduleType.CRON) {
            // cron 定时（支持时区）
            return TriggerBuilder.newTrigger()
                    .withIdentity(triggerKey)
                    .forJob(jobKey)
                    .withSchedule(CronScheduleBuilder.cronSchedule(entity.getCronExpression())
                            .withMisfireHandlingInstructionDoNothing()  // 错过后不补跑，等待下次触发
                            .inTimeZone(timeZone))
                    .build();
        }
        // applySchedule normally guarantees a positive interval; the null-to-0 guard covers rows
        // without one.
        if (scheduleType == ScheduleType.INTERVAL) {
            // 固定间隔：每 N 秒触发一次
            int seconds = entity.getIntervalSeconds() == null ? 0 : entity.getIntervalSeconds().intValue();
            // startNow sets the phase at registration time, so every re-register (update, startup)
            // restarts the cycle: a 3600-second job registered at 10:17 next fires at 10:17,
            // 11:17, and so on.
            return TriggerBuilder.newTrigger()
                    .withIdentity(triggerKey)
                    .forJob(jobKey)
                    .startNow()
                    .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(seconds)
                            .withMisfireHandlingInstructionNextWithRemainingCount()) // 错过后不补跑，等待下一次
                    .build();
        }
        // 一次性任务：指定时间点触发一次后自动停止
        Date runAt = entity.getRunAt();
        // A once-job with no runAt fires immediately.
        if (runAt == null) {
            runAt = new Date();
        }
        // repeatCount 0 gives exactly one firing at runAt.
        return TriggerBuilder.newTrigger()
                .withIdentity(triggerKey)
                .forJob(jobKey)
                .startAt(runAt)
                .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                        .withRepeatCount(0)  // 只执行一次
                        .withMisfireHandlingInstructionFireNow())
                .build();
    }

    /**
     * 按调度类型把调度字段落盘到实体
     * <p>
     * cron 与 interval 统一校验「最小触发间隔」：cron 按下次与下下次差值、
     * interval 按秒数，过于频繁抛异常。
     *
     * @param entity       任务实体
     * @param scheduleType 调度类型
     * @param expression   cron 表达式 / interval 秒数
     * @param runAt        一次性任务执行时间
     */
    private void applySchedule(ScheduledJobEntity entity, ScheduleType scheduleType, String expression, Date runAt) {
        // Blank input becomes null; each branch below then overwrites expression with its
        // normalized form.
        entity.setExpression(StringUtils.trimToNull(expression));
        // 清空旧字段以防覆盖问题
        entity.setCronExpression(null);
        entity.setIntervalSeconds(null);
        // All type-specific columns are cleared so a switch from, say, interval to cron leaves no
        // stale intervalSeconds behind.
        entity.setRunAt(null);

        if (scheduleType == ScheduleType.CRON) {
            String normalized = normalizeCron(expression);
            Assert.isTrue(CronExpression.isValidExpression(normalized), "cron 表达式非法: " + expression);
            entity.setExpression(normalized);
            entity.setCronExpression(normalized);
            // cron 表达式本身可能触发过于频繁，拿前两次触发时间差算最小间隔
            checkMinInterval(nextInterval(normalized, new Date()));
        } else if (scheduleType == ScheduleType.INTERVAL) {
            // Example: "90s" parses to 90 and is stored back as plain "90".
            long seconds = parseIntervalSeconds(entity, expression);
            // Rejects "0" and signed negatives such as "-5", which Long.parseLong accepts.
            Assert.isTrue(seconds > 0, "间隔秒数必须大于 0，当前: " + expression);
            checkMinInterval(seconds);
            entity.setIntervalSeconds(seconds);
            entity.setExpression(String.valueOf(seconds));
        } else {
            // 一次性任务
            Assert.notNull(runAt, "一次性任务必须指定执行时间(runAt)");
            // The time must be in the future at the moment of the call; the expression column
            // stores it as epoch milliseconds.
            Assert.isTrue(runAt.after(new Date()), "一次性任务的执行时间必须晚于当前时间，当前: " + runAt);
            entity.setRunAt(runAt);
            entity.setExpression(String.valueOf(runAt.getTime()));
        }
    }

    /**
     * 解析固定间隔（秒）
     * <p>
     * 支持纯数字、或带 {@code s} 后缀的格式（如 "60" / "60s"）。
     *
     * @param entity     任务实体（兼容只传 intervalSeconds 字段的场景）
     * @param expression 表达式/数字
     * @return 间隔秒数
     */
    private long parseIntervalSeconds(ScheduledJobEntity entity, String expression) {
        // Stored seconds are reused only when the caller gave no expression.
        if (entity.getIntervalSeconds() != null && StrUtil.isBlank(expression)) {
            return entity.getIntervalSeconds();
        }
        Assert.hasText(expression, "固定间隔任务必须指定间隔秒数(expression)");
        String num = expression.trim();
        // One trailing s or S is stripped: "60s" gives 60, while "60ss" or "1m" fails parsing and
        // is reported as an illegal interval.
        if (num.endsWith("s") || num.endsWith("S")) {
            num = num.substring(0, num.length() - 1);
        }
        try {
            return Long.parseLong(num);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("间隔秒数非法（应为正整数秒）: " + expression, e);
        }
    }

    /**
     * 校验最小触发间隔（防高频雪崩）
     *
     * @param intervalSeconds 触发间隔秒数
     */
    private void checkMinInterval(long intervalSeconds) {
        long min = schedulerProperties.getMinIntervalSeconds();
        // A minimum of 0 or less disables the check, and an interval of 0 (a cron gap that could
        // not be estimated) always passes; with a minimum of 60, an interval of 10 is rejected.
        if (min > 0 && intervalSeconds > 0 && intervalSeconds < min) {
            throw new IllegalArgumentException(
                    "触发间隔过小（" + intervalSeconds + " 秒），最小间隔 " + min + " 秒");
        }
    }

    /**
     * 估算 cron 的触发间隔（两次相邻触发时间差）
     * <p>
     * 用于 {@link #checkMinInterval(long)}：表达式过于频繁直接拒绝创建，防雪崩。
     *
     * @param cron cron 表达式
     * @param from 起算时刻
     * @return 两次触发间隔秒数（返回 0 表示无法估算）
     */
    private long nextInterval(String cron, Date from) {
        try {
            // Only the gap between the next two fire times is measured: "0 0 9 * * ?" gives 86400,
            // and "0 0,1 9 * * ?" gives 60.
            CronExpression expression = new CronExpression(cron);
            Date first = expression.getNextValidTimeAfter(from);
            Date second = expression.getNextValidTimeAfter(first);
            // A cron with no future fire time yields null and is treated as unknown (0); parse
            // errors and other exceptions also end in 0.
            if (first == null || second == null) {
                return 0;
            }
            return (second.getTime() - first.getTime()) / 1000;
        } catch (Exception e) {
            log.debug("cron 间隔推算失败, cron={}, err={}", cron, e.getMessage());
            return 0;
        }
    }

    /**
     * 配额校验
     * <p>
     * 全局总数 / 单用户总数超限后拒绝创建。
     *
     * @param creatorUserId 创建人
     */
    private void checkQuota(String creatorUserId) {
        // Counts every row, disabled ones included, and each limit is strict: with maxJobs 100 and
        // 100 rows, creation is rejected.
        long total = mapper.selectCount(Wrappers.lambdaQuery(ScheduledJobEntity.class));
        Assert.isTrue(total < schedulerProperties.getMaxJobs(),
                "定时任务总数已达上限（" + schedulerProperties.getMaxJobs() + "），请先清理后再新建");
        long own = mapper.selectCount(Wrappers.lambdaQuery(ScheduledJobEntity.class)
                .eq(ScheduledJobEntity::getCreatorUserId, creatorUserId));
        Assert.isTrue(own < schedulerProperties.getMaxJobsPerUser(),
                "当前用户的定时任务数已达上限（" + schedulerProperties.getMaxJobsPerUser() + "）");
    }

    /**
     * cron 表达式归一化：
     * <ul>
     *     <li>5 字段（unix cron: 分 时 日 月 周）→ 补秒位 0，转 6 字段 Quartz 表达式，周字段转为 Quartz 编号；</li>
     *     <li>6/7 字段（Quartz cron）→ day-of-month / day-of-week 互斥处理：只指定其一时另一个置为 {@code ?}；</li>
     *     <li>day-of-month 与 day-of-week 同时指定时抛出异常。</li>
     * </ul>
     *
     * @param cron 原始 cron 表达式
     * @return 经互斥处理后的 cron 表达式
     * @throws IllegalArgumentException 表达式为空 / 字段数不合法 / 日周同时指定
     */
    private String normalizeCron(String cron) {
        Assert.hasText(cron, "cron 表达式不能为空");
        // Runs of spaces or tabs collapse to one space before splitting.
        String[] fields = cron.trim().replaceAll("\\s+", " ").split(" ");
        // unix cron（5 字段：分 时 日 月 周）→ Quartz cron 补秒位（6 字段：秒 分 时 日 月 周）
        boolean unixStyle = fields.length == 5;
        if (unixStyle) {
            // Five unix fields get a leading seconds value of "0" to become the six-field Quartz
            // form.
            fields = new String[]{"0", fields[0], fields[1], fields[2], fields[3], fields[4]};
        }
        // Six or seven fields are accepted after padding; the seventh is the Quartz year field.
        if (fields.length < 6 || fields.length > 7) {
            throw new IllegalArgumentException("cron 表达式字段数非法（应为 5 或 6 字段）: " + cron);
        }
        // Quartz 格式：秒 分 时 日 月 周 [年]，索引 3 为日、索引 5 为周
        String dom = fields[3];
        String dow = fields[5];
        // Only "*" and "?" count as unspecified; anything else, such as "L", "15" or "1-5", counts
        // as specified.
        boolean domSpecified = !"*".equals(dom) && !"?".equals(dom);
        boolean dowSpecified = !"*".equals(dow) && !"?".equals(dow);
        // Example: "0 0 9 1 * MON" specifies both day fields and is rejected, since Quartz needs
        // one of them to be "?".
        if (domSpecified && dowSpecified) {
            throw new IllegalArgumentException("cron 表达式不支持同时指定 day-of-month 与 day-of-week: " + cron);
        }
        // Example: unix "30 8 * * 1-5" becomes "0 30 8 ? * 2,3,4,5,6"; six- or seven-field Quartz
        // input keeps its weekday numbering unchanged.
        if (dowSpecified) {
            // 仅按周触发：日位置标 ?
            fields[3] = "?";
            if (unixStyle) {
                // unix 周编号（0/7=周日）转 Quartz 编号（1=周日 … 7=周六）
                fields[5] = unixDowToQuartz(dow);
            }
        } else if (domSpecified) {
            // 仅按日触发：周位置标 ?
            fields[5] = "?";
        } else {
            // 日、周均通配：日为 *，周为 ?
            fields[3] = "*";
            // With both fields wildcarded Quartz still needs exactly one "?", so day-of-month
            // becomes "*" and day-of-week "?".
            fields[5] = "?";
        }
        return String.join(" ", fields);
    }

    /**
     * 将 unix cron 的 day-of-week 字段转换为 Quartz 编号（1=周日 … 7=周六）
     * <p>
     * unix 编号为 0/7=周日、1=周一 … 6=周六；一旦转为数字串，
     * unix {@code 0,7} 的周日重复经 {@link LinkedHashSet} 去重为 Quartz {@code 1}。
     * 仅处理纯数字/列表/步进/范围字面量；含名称（MON）、# L W 等 Quartz 扩展的字段
     * 或无法转换的字段原样返回，交由 Quartz 自行解析。
     *
     * @param dow unix day-of-week 字段
     * @return 转换后的 day-of-week 字段值；不需要/无法转换时返回原字段
     */
    private String unixDowToQuartz(String dow) {
        String value = StringUtils.trimToEmpty(dow);
        // Empty and wildcard values are returned trimmed without conversion.
        if (value.isEmpty() || "*".equals(value) || "?".equals(value)) {
            return value;
        }
        // 含名称或非数字符号 → 非法或为 Quartz 扩展，原样交给 Quartz 解析
        if (value.matches("(?i).*[A-Z#LW].*")) {
            return dow;
        }
        // Insertion order is kept and duplicates dropped, so "0,7" becomes "1".
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String atom : value.split(",")) {
            // 步进（如 */2、1-5/2）：范围端为通配时取 0-6，单个起点带步进时止于 6
            String token = atom.trim();
            int step = 1;
            int slash = token.indexOf('/');
            // A non-numeric step returns the original field; a step of 0 is raised to 1.
            if (slash >= 0) {
                String stepStr = token.substring(slash + 1);
                if (!stepStr.matches("\\d+")) {
                    return dow;
                }
                step = Math.max(1, Integer.parseInt(stepStr));
                token = token.substring(0, slash);
            }
            int start;
            int end;
            if ("*".equals(token)) {
                start = 0;
                end = 6;
            } else if (token.matches("\\d+(-\\d+)?")) {
                String[] range = token.split("-");
                start = Integer.parseInt(range[0]);
                end = range.length > 1 ? Integer.parseInt(range[1]) : (slash >= 0 ? 6 : start);
            } else {
                // 非法表达式交给 Quartz 解析抛出明确错误
                return dow;
            }
            // Reversed or out-of-range input such as "5-1" or "8" is returned unchanged.
            if (start > end || end > 7) {
                return dow;
            }
            for (int day = start; day <= end; day += step) {
                // unix 0/7=周日 → 1；unix 1-6（周一~周六）→ 2-7
                result.add(String.valueOf(day == 7 ? 1 : day + 1));
            }
        }
        // Converted atoms are joined with commas, so a range becomes an explicit list.
        return String.join(",", result);
    }

    /**
     * 校验调度类型有效性
     *
     * @param scheduleType 调度类型字符串
     * @return 调度类型枚举
     */
    private ScheduleType requireScheduleType(String scheduleType) {
        ScheduleType st = ScheduleType.of(scheduleType);
        // A null result from ScheduleType.of is reported as an IllegalArgumentException naming the
        // three accepted types.
        Assert.notNull(st, "调度类型非法，仅支持 once / cron / interval，当前: " + scheduleType);
        return st;
    }

    /**
     * 从 DTO 中解析操作人 ID（DTO 可直接指定，缺失则尝试从 creatorUserId 转）
     *
     * @param dto 入参 DTO
     * @return 操作人 ID，无法解析时返回 null
     */
    private Long parseOperatorId(ScheduledJobDto dto) {
        // An explicit operatorId wins; otherwise a numeric creatorUserId such as "42" becomes 42L.
        if (dto.getOperatorId() != null) {
            return dto.getOperatorId();
        }
        try {
            return Long.valueOf(dto.getCreatorUserId());
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * 根据 jobId 查询实体（不存在返回 null）
     *
     * @param jobId 定时任务 jobId
     * @return 实体或 null
     */
    private ScheduledJobEntity findByJobId(String jobId) {
        // A blank id returns null without querying the database.
        if (StrUtil.isBlank(jobId)) {
            return null;
        }
        List<ScheduledJobEntity> exists = mapper.selectList(Wrappers.lambdaQuery(ScheduledJobEntity.class)
                .eq(ScheduledJobEntity::getJobId, jobId));
        // If several rows share a jobId, the first returned one is used.
        return exists == null || exists.isEmpty() ? null : exists.get(0);
    }

    /**
     * 校验 jobId 存在并返回实体，不存在则抛出异常
     *
     * @param jobId 定时任务 jobId
     * @return 实体
     */
    private ScheduledJobEntity requireJob(String jobId) {
        Assert.hasText(jobId, "定时任务ID不能为空");
        ScheduledJobEntity entity = findByJobId(jobId);
        if (entity == null) {
            throw new IllegalArgumentException("定时任务不存在: " + jobId);
        }
        return entity;
    }

    /**
     * 构建查询条件（按 jobType / 创建人 / 状态 / 关键字过滤）
     *
     * @param query 查询条件 DTO（可为 null）
     * @return LambdaQueryWrapper
     */
    private LambdaQueryWrapper<ScheduledJobEntity> buildWrapper(ScheduledJobQueryDto query) {
        // A null query is replaced by an empty DTO so every filter below is skipped.
        ScheduledJobQueryDto q = query == null ? new ScheduledJobQueryDto() : query;
        LambdaQueryWrapper<ScheduledJobEntity> wrapper = Wrappers.lambdaQuery(ScheduledJobEntity.class);
        if (StrUtil.isNotBlank(q.getJobType())) {
            wrapper.eq(ScheduledJobEntity::getJobType, q.getJobType());
        }
        if (StrUtil.isNotBlank(q.getCreatorUserId())) {
            wrapper.eq(ScheduledJobEntity::getCreatorUserId, q.getCreatorUserId());
        }
        if (q.getEnabled() != null) {
            wrapper.eq(ScheduledJobEntity::getEnabled, q.getEnabled() ? 1 : 0);
        }
        if (StrUtil.isNotBlank(q.getKeyword())) {
            String keyword = q.getKeyword().trim();
            // The OR over name, description and input is wrapped in and() so it forms one
            // parenthesized group combined with the other filters.
            wrapper.and(item -> item.like(ScheduledJobEntity::getJobName, keyword)
                    .or().like(ScheduledJobEntity::getDescription, keyword)
                    .or().like(ScheduledJobEntity::getInput, keyword));
        }
        // Newest rows first by add time.
        wrapper.orderByDesc(ScheduledJobEntity::getAddTime);
        return wrapper;
    }

    /**
     * 实体转 DTO（payload 由 JSON 字符串解析为对象，非法 JSON 时不设置）
     *
     * @param entity 实体
     * @return DTO
     */
    private ScheduledJobDto toDto(ScheduledJobEntity entity) {
        ScheduledJobDto dto = new ScheduledJobDto();
        // The excluded properties need conversion: enabled from 1/0 to Boolean, id from Long to
        // String, and payload parsed from JSON.
        BeanUtil.copyProperties(entity, dto, "id", "payload", "payloadJson", "enabled");
        dto.setEnabled(isEnabled(entity));
        dto.setId(entity.getId() == null ? null : String.valueOf(entity.getId()));
        if (StrUtil.isNotBlank(entity.getPayloadJson())) {
            try {
                // JSONUtil.parseObj throws for a JSON array or malformed text; the warning is
                // logged and payload stays unset.
                dto.setPayload(JSONUtil.parseObj(entity.getPayloadJson()));
            } catch (Exception e) {
                log.warn("定时任务扩展参数不是合法JSON, jobId={}, err={}", entity.getJobId(), e.getMessage());
            }
        }
        return dto;
    }

    /**
     * 判断实体是否启用（enabled=1 为 true）
     *
     * @param entity 实体
     * @return 启用返回 true
     */
    private boolean isEnabled(ScheduledJobEntity entity) {
        // Null or any value other than 1 counts as disabled.
        return entity.getEnabled() != null && entity.getEnabled() == 1;
    }

    /**
     * 从引擎读取下次触发时间并写入实体（trigger 不存在时为 null）
     *
     * @param entity 任务实体
     */
    private void refreshNextFireTime(ScheduledJobEntity entity) {
        try {
            // A missing trigger sets nextFireTime to null; a SchedulerException leaves the current
            // value unchanged and is only logged at debug level.
            Trigger trigger = getScheduler().getTrigger(triggerKey(entity));
            entity.setNextFireTime(trigger == null ? null : trigger.getNextFireTime());
        } catch (SchedulerException e) {
            log.debug("读取下次触发时间失败, jobId={}, err={}", entity.getJobId(), e.getMessage());
        }
    }

    /**
     * 构建 Quartz JobKey（组名来自配置）
     *
     * @param entity 任务实体
     * @return JobKey
     */
    private JobKey jobKey(ScheduledJobEntity entity) {
        // Job and trigger share the jobId as their name, so each job has exactly one trigger.
        return JobKey.jobKey(entity.getJobId(), schedulerProperties.getJobGroup());
    }

    /**
     * 构建 Quartz TriggerKey（组名来自配置）
     *
     * @param entity 任务实体
     * @return TriggerKey
     */
    private TriggerKey triggerKey(ScheduledJobEntity entity) {
        return TriggerKey.triggerKey(entity.getJobId(), schedulerProperties.getJobGroup());
    }

    /**
     * 获取 Quartz Scheduler 实例（未就绪时抛异常）
     *
     * @return Scheduler
     */
    private Scheduler getScheduler() {
        Scheduler scheduler = schedulerFactoryBean.getScheduler();
        // Spring Assert turns a missing scheduler into an IllegalArgumentException.
        Assert.notNull(scheduler, "quartz 调度器未就绪");
        return scheduler;
    }

    // 分页
    private long pageNum(ScheduledJobQueryDto query) {
        // Missing or below-1 page numbers become page 1.
        return query == null || query.getPageNum() == null || query.getPageNum() < 1 ? 1L : query.getPageNum();
    }

    private long pageSize(ScheduledJobQueryDto query) {
        if (query == null || query.getPageSize() == null || query.getPageSize() < 1) {
            return 20L;
        }
        // Requested sizes above 200 are capped, e.g. 500 becomes 200.
        return Math.min(query.getPageSize(), 200L);
    }

}
