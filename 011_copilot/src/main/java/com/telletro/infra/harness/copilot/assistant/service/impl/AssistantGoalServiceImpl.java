/*
 * Manages an account's assistant goals, each paired with a shadow scheduled job that carries the
 * goal's cadence and instruction to the scheduler service. Creating, updating and migrating follow
 * one order: copy and validate editable fields, check the name key is free, write the job, check
 * the cadence on the returned job, and only then persist the goal row. If the cadence check or the
 * row write fails, the job is removed or put back from a snapshot so the goal and its job stay
 * aligned. Reads are filtered by account, and by org only when isolation is enabled and an org is
 * given. The quiet helpers log their own failures instead of throwing, so cleanup never replaces
 * the original error.
 */
package com.telletro.infra.harness.copilot.assistant.service.impl;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.copilot.assistant.config.AssistantProperties;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantGoalDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantGoalViewDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantRunDto;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantGoalEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantPlanRunEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;
import com.telletro.infra.harness.copilot.assistant.mapper.AssistantGoalMapper;
import com.telletro.infra.harness.copilot.assistant.mapper.AssistantPlanRunMapper;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantGoalService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantProfileService;
import com.telletro.infra.harness.copilot.assistant.support.AssistantFingerprint;
import com.telletro.infra.harness.copilot.assistant.support.AssistantGoalContext;
import com.telletro.infra.harness.copilot.assistant.support.AssistantSchedule;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobDto;
import com.telletro.infra.harness.scheduler.enums.ScheduledJobSource;
import com.telletro.infra.harness.scheduler.service.IScheduledJobService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 目标表服务实现。
 */
@Slf4j
@Service
public class AssistantGoalServiceImpl extends IBaseServiceImpl<AssistantGoalEntity, AssistantGoalMapper> implements IAssistantGoalService {

    /** goalId 前缀。 */
    private static final String GOAL_ID_PREFIX = "ago_";

    /** 目标名称字数上限。 */
    private static final int NAME_MAX = 64;

    /** 影子定时任务的描述。 */
    private static final String SHADOW_JOB_DESCRIPTION =
            "AI 副驾目标的影子定时任务：节奏与指令以副驾页面里的目标为准，"
                    + "请勿在此页单独停用或改节奏（改请回「AI 副驾」页面，否则会出现在此停用而目标仍显示启用）。";

    /**
     * Supplies minIntervalSeconds for every cadence check and maxItemsPerRun, the upper bound for
     * each goal's items per plan.
     */
    @Autowired
    private AssistantProperties assistantProperties;

    @Autowired
    private IAssistantProfileService profileService;

    @Autowired
    private IScheduledJobService scheduledJobService;

    /**
     * Used only by lastRunOf to read the newest run row for a goal.
     */
    @Autowired
    private AssistantPlanRunMapper assistantPlanRunMapper;

    /**
     * When isolation is off, every query here matches by account (or goal) alone and ignores
     * orgId.
     */
    @Autowired
    private OrgIsolationSupport orgIsolation;

    @Override
    public List<AssistantGoalEntity> listMine(Long orgId, String accountId) {
        // A blank account returns an empty list without querying, so an unfiltered query across
        // accounts is never issued from here.
        if (StrUtil.isBlank(accountId)) {
            return new ArrayList<>();
        }
        return list(scopedGoalQuery(orgId, accountId).orderByAsc(AssistantGoalEntity::getId));
    }

    @Override
    public List<AssistantGoalViewDto> listViews(Long orgId, String accountId) {
        // Runs one run-table query per goal, so cost grows with the number of goals; lastRun stays
        // null for a goal that has never run.
        List<AssistantGoalEntity> goals = listMine(orgId, accountId);
        List<AssistantGoalViewDto> views = new ArrayList<>(goals.size());
        for (AssistantGoalEntity goal : goals) {
            AssistantGoalViewDto view = AssistantGoalViewDto.from(goal);
            view.setLastRun(lastRunOf(goal.getGoalId(), orgId));
            views.add(view);
        }
        return views;
    }

    @Override
    public AssistantGoalEntity open(AssistantGoalDto dto, Long orgId, String accountId) {
        Assert.notNull(dto, "目标信息不能为空");
        Assert.isTrue(StrUtil.isBlank(dto.getGoalId()),
                "新建目标不能带 goalId（" + dto.getGoalId() + "）：业务ID一律由服务端生成，要调整已经建好的目标请走「修改目标」");
        // The profile supplies assistantId, account, org and operator, so the new goal is always
        // owned by the caller's profile rather than by anything in the DTO.
        AssistantProfileEntity profile = profileService.requireMine(orgId, accountId);

        AssistantGoalEntity entity = new AssistantGoalEntity();
        copyEditableFields(dto, entity, profile);
        // The business ID is the prefix followed by a Snowflake string ID.
        entity.setGoalId(GOAL_ID_PREFIX + IdUtil.getSnowflakeNextIdStr());
        entity.setAssistantId(profile.getAssistantId());
        entity.setAccountId(profile.getAccountId());
        entity.setOrgId(profile.getOrgId());
        entity.setOperatorId(profile.getOperatorId());
        entity.setEnabled(1);
        // Checked before the job is created, so a plain duplicate costs no scheduler call; two
        // concurrent opens can both pass here, which is why save's DuplicateKeyException is
        // inspected below.
        assertNameFree(profile.getAssistantId(), entity.getGoalName(), entity.getNameKey(), null);

        // The job is created first because its jobId must be stored on the row; any failure after
        // this point therefore has to delete the job again.
        ScheduledJobDto job = scheduledJobService.createJob(toJobDto(entity, profile, null));
        try {
            // Checks the cadence on the job as the scheduler returned it, not the DTO; a rejection
            // throws into the catch block and the job is removed.
            AssistantSchedule.assertCadence(job, assistantProperties.getMinIntervalSeconds());
            entity.setScheduledJobId(job.getJobId());
            save(entity);
        } catch (RuntimeException e) {
            removeJobQuietly(job.getJobId(), "建目标失败");
            entity.setScheduledJobId(null);
            // The error is replaced by a readable message only when a row with the same name key
            // is now found; any other failure, or a duplicate on another key, is rethrown
            // unchanged.
            if (e instanceof DuplicateKeyException) {
                AssistantGoalEntity raced = findByNameKey(profile.getAssistantId(), entity.getNameKey());
                if (raced != null) {
                    throw new IllegalArgumentException("你已经有一个目标叫「"
                            + raced.getGoalName() + "」了。同一副驾下不允许两个同名目标："
                            + "判重、运行记录与卡片上的「来自哪个目标」都靠名字区分，重名等于这些位置上信息丢失。"
                            + "如果确实是同一件事，请去改那个目标；如果是要从两个视角盯同一批数据，请起个不同的名字");
                }
            }
            throw e;
        }
        log.info("新建副驾目标成功: goalId={}, assistantId={}, goalName={}, scheduleType={}, expression={}, jobId={}",
                entity.getGoalId(), entity.getAssistantId(), entity.getGoalName(),
                entity.getScheduleType(), entity.getExpression(), job.getJobId());
        return entity;
    }

    @Override
    public AssistantGoalEntity updateGoal(AssistantGoalDto dto, Long orgId, String accountId) {
        Assert.notNull(dto, "目标信息不能为空");
        AssistantProfileEntity profile = profileService.requireMine(orgId, accountId);
        // Ownership is resolved by goalId plus account (and org), so a goalId belonging to someone
        // else fails here before anything is written.
        AssistantGoalEntity entity = requireMine(dto.getGoalId(), orgId, accountId);
        assertLocatorMatches(dto.getId(), entity);

        // Snapshot taken before fields change so a failed save can put the job back; it is null
        // when the goal has no jobId or the read fails, and then no restore happens.
        ScheduledJobDto before = fetchJob(entity.getScheduledJobId());
        String oldName = entity.getGoalName();
        // Overwrites the loaded entity in place; if a later step throws, the entity holds the new
        // values but the row is not updated.
        copyEditableFields(dto, entity, profile);
        // Passing the goal's own ID lets a save that keeps the same name pass the uniqueness
        // check.
        assertNameFree(entity.getAssistantId(), entity.getGoalName(), entity.getNameKey(), entity.getGoalId());

        // The job's enabled flag comes from the goal's stored flag, so editing a disabled goal
        // keeps its job disabled.
        ScheduledJobDto job = scheduledJobService.updateJob(toJobDto(entity, profile, entity.getScheduledJobId()));
        try {
            AssistantSchedule.assertCadence(job, assistantProperties.getMinIntervalSeconds());
            updateById(entity);
        } catch (RuntimeException e) {
            restoreQuietly(before);
            if (e instanceof DuplicateKeyException) {
                AssistantGoalEntity raced = findByNameKey(entity.getAssistantId(), entity.getNameKey());
                // A match that is the goal itself is ignored and the original exception
                // propagates.
                if (raced != null && !raced.getGoalId().equals(entity.getGoalId())) {
                    throw new IllegalArgumentException("「" + entity.getGoalName()
                            + "」已经是你另一个目标了（" + raced.getGoalId() + "）。"
                            + "改名不能改成重名：请换一个说法，或者把两个目标合并成一个");
                }
            }
            throw e;
        }
        log.info("更新副驾目标成功: goalId={}, assistantId={}, goalName: {} -> {}, scheduleType={}, jobId={}",
                entity.getGoalId(), entity.getAssistantId(), oldName, entity.getGoalName(),
                entity.getScheduleType(), entity.getScheduledJobId());
        return entity;
    }

    @Override
    public AssistantGoalEntity setEnabled(String goalId, boolean enabled, Long orgId, String accountId) {
        AssistantGoalEntity entity = requireMine(goalId, orgId, accountId);
        // The row is written before the job is paused or resumed; if syncJobState throws, the new
        // flag is already on the row.
        entity.setEnabled(enabled ? 1 : 0);
        updateById(entity);
        syncJobState(entity, enabled);
        log.info("副驾目标{}成功: goalId={}, assistantId={}, jobId={}", enabled ? "启用" : "停用",
                entity.getGoalId(), entity.getAssistantId(), entity.getScheduledJobId());
        return entity;
    }

    @Override
    public void deleteGoal(String goalId, Long orgId, String accountId) {
        AssistantGoalEntity entity = requireMine(goalId, orgId, accountId);
        // A failed job removal is only logged, so the goal row is still deleted and the job may be
        // left behind.
        removeJobQuietly(entity.getScheduledJobId(), "删除目标「" + entity.getGoalName() + "」");
        // Removes only the goal row; run rows keyed by this goalId are not touched here.
        removeById(entity.getId());
        log.info("删除副驾目标成功: goalId={}, assistantId={}, accountId={}, 影子任务已移除, 历史条目保留",
                entity.getGoalId(), entity.getAssistantId(), accountId);
    }

    @Override
    public AssistantGoalEntity migrateFromProfile(AssistantProfileEntity profile, AssistantGoalDto dto,
                                                  String legacyJobId) {
        Assert.notNull(profile, "迁移要有一份副驾档案");
        Assert.notNull(dto, "迁移的目标配置不能为空");
        Assert.isTrue(StrUtil.isBlank(dto.getGoalId()),
                "迁移建的是新目标，不能带 goalId（" + dto.getGoalId() + "）：旧目标表根本不存在这一行");

        AssistantGoalEntity entity = new AssistantGoalEntity();
        copyEditableFields(dto, entity, profile);
        entity.setGoalId(GOAL_ID_PREFIX + IdUtil.getSnowflakeNextIdStr());
        entity.setAssistantId(profile.getAssistantId());
        entity.setAccountId(profile.getAccountId());
        entity.setOrgId(profile.getOrgId());
        entity.setOperatorId(profile.getOperatorId());
        entity.setEnabled(1);
        assertNameFree(profile.getAssistantId(), entity.getGoalName(), entity.getNameKey(), null);

        ScheduledJobDto before = fetchJob(legacyJobId);
        // Reuse depends only on whether the legacy job could be read; an unreadable or missing job
        // leads to a new job, and the legacy one is left alone.
        boolean reused = before != null;
        ScheduledJobDto job = reused
                ? scheduledJobService.updateJob(toJobDto(entity, profile, legacyJobId))
                : scheduledJobService.createJob(toJobDto(entity, profile, null));
        try {
            AssistantSchedule.assertCadence(job, assistantProperties.getMinIntervalSeconds());
            // Boolean.TRUE.equals treats a null enabled flag as disabled, so the job is resumed in
            // that case too.
            if (reused && !Boolean.TRUE.equals(before.getEnabled())) {
                // 旧档案停用期间挂着的影子任务：目标此刻是启用的，任务不跟着启用就成了孤魂任务
                scheduledJobService.resumeJob(job.getJobId());
                log.info("迁移时唤醒了旧档案停用期间的影子定时任务: jobId={}, assistantId={}",
                        job.getJobId(), profile.getAssistantId());
            }
            entity.setScheduledJobId(job.getJobId());
            save(entity);
        } catch (RuntimeException e) {
            if (reused) {
                // A reused job existed before migration, so it is put back to its snapshot rather
                // than deleted.
                restoreQuietly(before);
            } else {
                removeJobQuietly(job.getJobId(), "迁移副驾目标失败");
            }
            entity.setScheduledJobId(null);
            throw e;
        }
        log.info("副驾存量迁移成功: goalId={}, assistantId={}, goalName={}, scheduleType={}, expression={}, "
                        + "fireOnStart={}, jobId={}, 复用的旧任务={}",
                entity.getGoalId(), entity.getAssistantId(), entity.getGoalName(),
                entity.getScheduleType(), entity.getExpression(), entity.getFireOnStart(),
                entity.getScheduledJobId(), reused);
        return entity;
    }

    @Override
    public AssistantGoalEntity findByGoalId(String goalId) {
        // Not filtered by account or org, and the ID is trimmed; passing false to getOne means
        // extra matches are not an error, and limit 1 returns the first.
        if (StrUtil.isBlank(goalId)) {
            return null;
        }
        return getOne(new LambdaQueryWrapper<AssistantGoalEntity>()
                .eq(AssistantGoalEntity::getGoalId, goalId.trim())
                .last("limit 1"), false);
    }

    @Override
    public AssistantGoalContext resolveContext(AssistantProfileEntity profile, String goalId, String goalName) {
        if (profile == null || StrUtil.isBlank(goalId)) {
            return null;
        }
        // A live goal row wins; the snapshot branch below runs only when the row is gone.
        AssistantGoalEntity goal = findByGoalId(goalId);
        if (goal != null) {
            return AssistantGoalContext.of(profile, goal);
        }
        // 目标行已删除：本轮产出按运行行上的快照名归属
        AssistantGoalEntity snapshot = new AssistantGoalEntity();
        snapshot.setGoalId(goalId.trim());
        snapshot.setAssistantId(profile.getAssistantId());
        // For example, a run-row name of "  Stock  " becomes "Stock", while a blank or null name
        // becomes the deleted-goal placeholder.
        snapshot.setGoalName(StrUtil.blankToDefault(StrUtil.trim(goalName), "（目标已删除）"));
        // The snapshot is built in memory and never saved; it is marked enabled so the run's
        // output is still attributed.
        snapshot.setEnabled(1);
        log.info("副驾目标行已不存在，本轮产出按运行行上的快照归属: goalId={}, goalName={}, assistantId={}",
                goalId, snapshot.getGoalName(), profile.getAssistantId());
        return AssistantGoalContext.of(profile, snapshot);
    }

    @Override
    public List<AssistantGoalEntity> listFireOnStartEnabled() {
        // Not filtered by account or org: returns every enabled goal whose fireOnStart is 1.
        return list(new LambdaQueryWrapper<AssistantGoalEntity>()
                .eq(AssistantGoalEntity::getEnabled, 1)
                .eq(AssistantGoalEntity::getFireOnStart, 1));
    }

    @Override
    public AssistantGoalEntity requireMine(String goalId, Long orgId, String accountId) {
        // Both goalId and account are required, so this never falls back to a lookup by goalId
        // alone.
        Assert.hasText(goalId, "缺少目标标识");
        Assert.hasText(accountId, "未获取到当前账号身份，无法定位副驾目标");
        LambdaQueryWrapper<AssistantGoalEntity> query = new LambdaQueryWrapper<AssistantGoalEntity>()
                .eq(AssistantGoalEntity::getGoalId, goalId.trim())
                .eq(AssistantGoalEntity::getAccountId, accountId)
                .last("limit 1");
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            query.eq(AssistantGoalEntity::getOrgId, orgId);
        }
        List<AssistantGoalEntity> rows = getBaseMapper().selectList(query);
        // One message covers both "no such goal" and "not yours", so callers cannot tell the two
        // cases apart.
        Assert.isTrue(!rows.isEmpty(), "这个副驾目标不存在，或不属于当前账号（请刷新页面后重试）");
        return rows.get(0);
    }

    /**
     * 定位兜底：页面带来的 id 必须与按业务 ID 查出来的目标一致，
     * 不一致时拒绝写入、要求刷新页面，避免把改动写进另一个目标。
     */
    private void assertLocatorMatches(String dtoId, AssistantGoalEntity entity) {
        // A blank page id skips the check; only a present id must match.
        if (StrUtil.isBlank(dtoId)) {
            return;
        }
        // Compared as trimmed strings, e.g. page id "42 " matches entity id 42, while "43" is
        // rejected.
        Assert.isTrue(dtoId.trim().equals(String.valueOf(entity.getId())),
                "页面里的目标与要修改的目标不是同一个（页面 id=" + dtoId.trim()
                        + "，实际 id=" + entity.getId() + "）。请刷新页面后再改："
                        + "这通常意味着页签开过多个目标，或目标刚被删过又重建");
    }

    private LambdaQueryWrapper<AssistantGoalEntity> scopedGoalQuery(Long orgId, String accountId) {
        LambdaQueryWrapper<AssistantGoalEntity> query = new LambdaQueryWrapper<AssistantGoalEntity>()
                .eq(AssistantGoalEntity::getAccountId, accountId);
        // Same org rule as requireMine and lastRunOf: the orgId filter is added only when
        // isolation is on and an org is present.
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            query.eq(AssistantGoalEntity::getOrgId, orgId);
        }
        return query;
    }

    /** 目标的上一次运行；无运行记录返回 null。 */
    private AssistantRunDto lastRunOf(String goalId, Long orgId) {
        LambdaQueryWrapper<AssistantPlanRunEntity> query = new LambdaQueryWrapper<AssistantPlanRunEntity>()
                .eq(AssistantPlanRunEntity::getGoalId, goalId);
        if (orgIsolation.enabled() && OrgIsolationSupport.hasOrg(orgId)) {
            query.eq(AssistantPlanRunEntity::getOrgId, orgId);
        }
        // Newest by addTime; limit 1 keeps it to one row.
        List<AssistantPlanRunEntity> rows = assistantPlanRunMapper.selectList(
                query.orderByDesc(AssistantPlanRunEntity::getAddTime).last("limit 1"));
        return rows.isEmpty() ? null : AssistantRunDto.from(rows.get(0));
    }

    /**
     * 把可编辑字段从 DTO 落到实体：名称与指令做 trim/必填校验，
     * 节奏经统一校验后回写成合法值。
     */
    private void copyEditableFields(AssistantGoalDto dto, AssistantGoalEntity entity, AssistantProfileEntity profile) {
        String goalName = requireName(dto.getGoalName());
        entity.setGoalName(goalName);
        // The key is derived from assistantId and the trimmed name, so renaming a goal also
        // changes its name key.
        entity.setNameKey(AssistantFingerprint.goalNameKey(profile.getAssistantId(), goalName));
        entity.setInstruction(requireInstruction(dto.getInstruction()));
        // assertAcceptable validates type, expression and minimum interval together and returns
        // the type to store.
        entity.setScheduleType(AssistantSchedule.assertAcceptable(
                dto.getScheduleType(), dto.getExpression(), assistantProperties.getMinIntervalSeconds()));
        entity.setExpression(StrUtil.trim(dto.getExpression()));
        // Interval expressions are rewritten as a plain seconds count, so the stored row and the
        // job built from it carry that normalized value.
        if ("interval".equals(entity.getScheduleType())) {
            // 间隔类型统一存成秒数
            entity.setExpression(String.valueOf(AssistantSchedule.parseIntervalSeconds(entity.getExpression())));
        }
        // Any value other than 1, including null, is stored as 0.
        entity.setFireOnStart(dto.getFireOnStart() != null && dto.getFireOnStart() == 1 ? 1 : 0);
        entity.setMaxItemsPerPlan(resolveMaxItems(dto.getMaxItemsPerPlan()));
    }

    private String requireName(String name) {
        String trimmed = StrUtil.trim(name);
        Assert.hasText(trimmed, "目标名称不能为空：卡片、运行记录与规划条目上都靠它说明这一轮是为什么跑的");
        Assert.isTrue(trimmed.length() <= NAME_MAX,
                "目标名称不能超过 " + NAME_MAX + " 字，当前 " + trimmed.length() + " 字");
        return trimmed;
    }

    private String requireInstruction(String instruction) {
        String trimmed = StrUtil.trim(instruction);
        Assert.hasText(trimmed,
                "目标指令不能为空：请写清这件事要看什么、按什么口径判断（例如「库存低于安全线的 SKU」）");
        return trimmed;
    }

    private Integer resolveMaxItems(Integer requested) {
        int moduleMax = assistantProperties.getMaxItemsPerRun();
        if (requested == null) {
            // Example with a module cap of 20: null gives 20, 50 is lowered to 20, 5 stays 5, and
            // 0 or a negative value is rejected.
            return moduleMax;
        }
        Assert.isTrue(requested > 0, "单次上屏条数必须大于 0，当前: " + requested);
        return Math.min(requested, moduleMax);
    }

    /**
     * 同一副驾下目标名必须唯一：名字是判重、运行记录归属与卡片来源标签的区分依据。
     * selfGoalId 非空即改名场景，查出的同名目标是自己就放行。
     */
    private void assertNameFree(String assistantId, String goalName, String nameKey, String selfGoalId) {
        // With selfGoalId null (new goals), equals(null) is false, so any existing match rejects
        // the name.
        AssistantGoalEntity same = findByNameKey(assistantId, nameKey);
        if (same != null && !same.getGoalId().equals(selfGoalId)) {
            throw new IllegalArgumentException("你已经有一个目标叫「" + goalName + "」了（"
                    + same.getGoalId() + "）。同一副驾下不允许两个同名目标："
                    + "判重、运行记录与卡片上的「来自哪个目标」都靠名字区分。"
                    + "如果是同一件事请去改那个目标；如果是从两个视角盯同一批数据，请起个不同的名字");
        }
    }

    private AssistantGoalEntity findByNameKey(String assistantId, String nameKey) {
        // A blank assistantId or key yields null, which lets assertNameFree pass.
        if (StrUtil.isBlank(assistantId) || StrUtil.isBlank(nameKey)) {
            return null;
        }
        return getOne(new LambdaQueryWrapper<AssistantGoalEntity>()
                .eq(AssistantGoalEntity::getAssistantId, assistantId)
                .eq(AssistantGoalEntity::getNameKey, nameKey)
                .last("limit 1"), false);
    }

    /**
     * 目标数据 → 影子定时任务创建/更新 DTO；payload 带副驾与目标标识。
     */
    private ScheduledJobDto toJobDto(AssistantGoalEntity goal, AssistantProfileEntity profile, String jobId) {
        ScheduledJobDto dto = new ScheduledJobDto();
        dto.setJobId(jobId);
        // Every shadow job is typed assistant_plan and recorded as human-sourced, with the
        // profile's account as creator.
        dto.setJobType("assistant_plan");
        dto.setJobName("副驾「" + profile.getAssistantName() + "」· " + goal.getGoalName());
        dto.setDescription(SHADOW_JOB_DESCRIPTION);
        dto.setInput(goal.getInstruction());
        dto.setScheduleType(goal.getScheduleType());
        dto.setExpression(goal.getExpression());
        // A null enabled flag counts as enabled; only an explicit 0 builds a disabled job.
        dto.setEnabled(goal.getEnabled() == null || goal.getEnabled() == 1);
        dto.setSource(ScheduledJobSource.HUMAN.getCode());
        dto.setCreatorUserId(profile.getAccountId());
        dto.setOrgId(profile.getOrgId());
        dto.setOperatorId(profile.getOperatorId());
        // The payload carries assistantId and goalId, the link from a fired job back to its
        // profile and goal.
        Map<String, Object> payload = new HashMap<>();
        payload.put("assistantId", profile.getAssistantId());
        payload.put("goalId", goal.getGoalId());
        dto.setPayload(payload);
        return dto;
    }

    /**
     * 把目标启用开关映射到影子定时任务；启用时影子任务缺失则补建一个。
     */
    private void syncJobState(AssistantGoalEntity entity, boolean enabled) {
        // With no jobId, disabling has nothing to pause; enabling creates a fresh job from the
        // profile and stores its ID on the row.
        if (StrUtil.isBlank(entity.getScheduledJobId())) {
            if (!enabled) {
                return;
            }
            AssistantProfileEntity profile = profileService.findByAssistantId(entity.getAssistantId());
            // The profile is looked up by assistantId rather than by the caller, so a goal whose
            // profile is gone cannot get a new job.
            Assert.notNull(profile, "目标「" + entity.getGoalName()
                    + "」所属的副驾档案已不存在，无法为它建定时任务（请重新开通副驾后重建目标）");
            ScheduledJobDto created = scheduledJobService.createJob(toJobDto(entity, profile, null));
            entity.setScheduledJobId(created.getJobId());
            updateById(entity);
            log.info("副驾目标缺少影子任务，启用时已补建: goalId={}, jobId={}",
                    entity.getGoalId(), created.getJobId());
            return;
        }
        // With an existing jobId, the flag maps directly to resume or pause; job settings are not
        // rewritten.
        if (enabled) {
            scheduledJobService.resumeJob(entity.getScheduledJobId());
        } else {
            scheduledJobService.pauseJob(entity.getScheduledJobId());
        }
    }

    /** 读取影子任务快照，用作跨表操作的失败回滚依据；jobId 为空或读取失败时返回 null。 */
    private ScheduledJobDto fetchJob(String jobId) {
        if (StrUtil.isBlank(jobId)) {
            return null;
        }
        // Any exception is swallowed and logged; callers read null as "no snapshot", which skips a
        // restore and, in migration, means creating a new job.
        try {
            return scheduledJobService.getJob(jobId);
        } catch (Exception e) {
            log.warn("读取影子定时任务失败, jobId={}, err={}", jobId, e.getMessage());
            return null;
        }
    }

    /** 目标行持久化失败时，把影子任务恢复到改动前的快照，尽量维持目标行与影子任务一致。 */
    private void restoreQuietly(ScheduledJobDto before) {
        if (before == null) {
            return;
        }
        try {
            // Writes the whole snapshot back through updateJob; a failure is only logged as
            // needing a manual check.
            scheduledJobService.updateJob(before);
            log.info("影子定时任务已按改动前快照恢复: jobId={}", before.getJobId());
        } catch (Exception e) {
            log.error("恢复影子定时任务失败，需要人工核对副驾目标与定时任务是否一致: jobId={}, err={}",
                    before.getJobId(), e.getMessage());
        }
    }

    /**
     * The scene text appears only in log messages; a blank jobId does nothing, and a failed
     * removal is logged rather than thrown.
     */
    private void removeJobQuietly(String jobId, String scene) {
        if (StrUtil.isBlank(jobId)) {
            return;
        }
        try {
            scheduledJobService.removeJob(jobId);
            log.info("影子定时任务已随{}移除: jobId={}", scene, jobId);
        } catch (Exception e) {
            log.error("移除影子定时任务失败（{}），需要人工清理这条任务: jobId={}, err={}", scene, jobId, e.getMessage());
        }
    }
}
