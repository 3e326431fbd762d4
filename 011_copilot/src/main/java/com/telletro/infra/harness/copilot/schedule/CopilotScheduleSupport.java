/*
 * Builds, describes and ownership-checks scheduled jobs of this module's job type, turning a
 * CopilotScheduleConfigDto into a ScheduledJobDto and passing it to IScheduledJobService. create
 * validates and normalizes the card, fills defaults for the name, the one-time run time and the
 * payload, and returns the stored entity. createJob chains create into describe to build the
 * user-facing confirmation text. findOwned and isOwned restrict later reads and changes to jobs
 * whose creatorUserId matches the caller exactly.
 */
package com.telletro.infra.harness.copilot.schedule;

import cn.hutool.core.date.DateUtil;

import com.telletro.infra.harness.copilot.dto.CopilotScheduleConfigDto;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobDto;
import com.telletro.infra.harness.scheduler.enums.ScheduleType;
import com.telletro.infra.harness.scheduler.enums.ScheduledJobSource;
import com.telletro.infra.harness.scheduler.service.IScheduledJobService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Agent 定时任务领域门面。
 * <p>
 * 统一 jobType = {@code copilot_task} 的字段归一、创建默认值与归属过滤。
 * </p>
 */
@Slf4j
@Component
public class CopilotScheduleSupport {

    /** 一次性任务缺省执行延迟（秒）：未给执行时间时默认 60 秒后执行一次。 */
    private static final int ONCE_DEFAULT_DELAY_SECONDS = 60;

    /**
     * Every create, get and next-fire lookup goes through this service; findOwned treats a missing
     * bean as "not found" rather than failing.
     */
    @Autowired
    private IScheduledJobService scheduledJobService;

    /**
     * 创建定时任务，返回给用户看的确认文案。
     *
     * @param card          入参（name/scheduleType/expression/input/description）
     * @param creatorUserId 任务归属 userId
     * @param orgId         租户
     * @param operatorId    操作人快照
     * @param modelId       触发时复用的模型（可空）
     */
    public String createJob(CopilotScheduleConfigDto card, String creatorUserId,
                            Long orgId, Long operatorId, String modelId) {
        // Describes the entity returned by the service, not the input card, so the confirmation
        // shows the stored jobId, schedule fields and next fire time.
        return describe(create(card, creatorUserId, orgId, operatorId, modelId));
    }

    /** 创建定时任务，返回落库后的实体。 */
    public ScheduledJobDto create(CopilotScheduleConfigDto card, String creatorUserId,
                                  Long orgId, Long operatorId, String modelId) {
        // Validation order is card, then owner, then input; each failure is an
        // IllegalArgumentException, and nothing reaches the service until all three pass.
        if (card == null) {
            throw new IllegalArgumentException("\u7f3a\u5c11\u5b9a\u65f6\u4efb\u52a1\u914d\u7f6e");
        }
        if (creatorUserId == null || creatorUserId.isBlank()) {
            throw new IllegalArgumentException("\u7f3a\u5c11\u4efb\u52a1\u5f52\u5c5e\u7528\u6237\uff0c\u65e0\u6cd5\u521b\u5efa\u5b9a\u65f6\u4efb\u52a1");
        }
        // Input is trimmed before use, so whitespace-only input counts as missing and the stored
        // input never has surrounding blanks.
        String input = trimToNull(card.getInput());
        if (input == null) {
            throw new IllegalArgumentException("\u6267\u884c\u6307\u4ee4(input)\u4e0d\u80fd\u4e3a\u7a7a");
        }
        // Throws before any DTO is built when the type code is blank or unrecognised.
        ScheduleType type = resolveType(card.getScheduleType());

        ScheduledJobDto dto = new ScheduledJobDto();
        // Uses the executor's constant so the scheduler routes firings of this job to
        // CopilotScheduledJobExecutor.
        dto.setJobType(CopilotScheduledJobExecutor.JOB_TYPE);
        // With no usable name, the name comes from the input, shortened by defaultName.
        dto.setJobName(defaultName(trimToNull(card.getName()), input));
        dto.setDescription(trimToNull(card.getDescription()));
        dto.setInput(input);
        dto.setScheduleType(type.getCode());
        // Only one of runAt or expression is set: ONCE turns the expression into an absolute Date,
        // while CRON and INTERVAL store the trimmed expression text as given.
        if (type == ScheduleType.ONCE) {
            dto.setRunAt(resolveRunAt(card.getExpression()));
        } else {
            dto.setExpression(trimToNull(card.getExpression()));
        }
        // Every job created here is marked as AGENT-sourced and enabled straight away.
        dto.setSource(ScheduledJobSource.AGENT.getCode());
        dto.setEnabled(true);
        dto.setCreatorUserId(creatorUserId);
        dto.setOrgId(orgId);
        dto.setOperatorId(operatorId);

        Map<String, Object> payload = new HashMap<>();
        // The payload holds only modelId, and only when it is non-blank; otherwise it is an empty
        // map, and the executor then leaves the model unset.
        String model = trimToNull(modelId);
        if (model != null) {
            payload.put("modelId", model);
        }
        dto.setPayload(payload);

        // Service errors propagate unchanged; the log line runs only after a successful create.
        ScheduledJobDto created = scheduledJobService.createJob(dto);
        log.info("[Schedule] Agent \u5df2\u521b\u5efa\u5b9a\u65f6\u4efb\u52a1, jobId={}, scheduleType={}, creatorUserId={}",
                created.getJobId(), created.getScheduleType(), creatorUserId);
        return created;
    }

    /** 把创建好的任务翻译成给用户的自然语言确认（有下次触发时间时一并给出）。 */
    public String describe(ScheduledJobDto job) {
        StringBuilder sb = new StringBuilder();
        sb.append("\u5b9a\u65f6\u4efb\u52a1\u300c").append(job.getJobName()).append("\u300d\u5df2\u521b\u5efa");
        sb.append("\uff08jobId=").append(job.getJobId());
        // Any type other than CRON or INTERVAL, including an unrecognised code that of may yield,
        // falls through to the "run once" wording.
        ScheduleType t = ScheduleType.of(job.getScheduleType());
        if (t == ScheduleType.CRON) {
            sb.append("\uff0ccron=").append(job.getCronExpression());
        } else if (t == ScheduleType.INTERVAL) {
            sb.append("\uff0c\u6bcf ").append(job.getIntervalSeconds()).append(" \u79d2\u6267\u884c\u4e00\u6b21");
        } else {
            sb.append("\uff0c\u6267\u884c\u4e00\u6b21");
        }
        sb.append("\uff09");
        // A null next fire time is shown to the user as a paused job that must be enabled before
        // it fires.
        if (job.getNextFireTime() != null) {
            sb.append("\uff0c\u4e0b\u6b21\u89e6\u53d1 ").append(DateUtil.formatDateTime(job.getNextFireTime()));
        } else {
            // 无下次触发时间视为暂停态
            sb.append("\uff0c\u5f53\u524d\u4e3a\u6682\u505c\u6001\uff0c\u9700\u542f\u7528\u540e\u624d\u4f1a\u89e6\u53d1");
        }
        sb.append("\u3002\u53ef\u5728\u300c\u5b9a\u65f6\u4efb\u52a1\u300d\u9875\u9762\u7ba1\u7406\uff0c\u6216\u63d0\u793a\u7528\u6237\u7528 list_scheduled_tasks \u67e5\u770b\u3002");
        return sb.toString();
    }

    /**
     * 校验定时任务归属当前用户，返回实体（不属于或不存在返回 null）。
     * 保证「只能操作自己的定时任务」的权限边界。
     */
    public ScheduledJobDto findOwned(String jobId, String creatorUserId) {
        // A blank or null jobId short-circuits to null without querying; otherwise the id is
        // trimmed before lookup.
        if (scheduledJobService == null || jobId == null || jobId.isBlank()) {
            return null;
        }
        ScheduledJobDto job = scheduledJobService.getJob(jobId.trim());
        if (job != null && isOwned(job, creatorUserId)) {
            return job;
        }
        return null;
    }

    public boolean isOwned(ScheduledJobDto job, String creatorUserId) {
        // A job with no creatorUserId is owned by nobody, and a null creatorUserId argument never
        // matches because equals(null) is false.
        return job.getCreatorUserId() != null && job.getCreatorUserId().equals(creatorUserId);
    }

    // ─────────────────────── helpers ───────────────────────

    private ScheduleType resolveType(String code) {
        // Trimmed and lower-cased first, so " CRON " resolves the same as "cron"; a null code is
        // passed through and ends in the exception below.
        ScheduleType t = ScheduleType.of(code == null ? null : code.trim().toLowerCase());
        if (t == null) {
            throw new IllegalArgumentException("\u8c03\u5ea6\u7c7b\u578b\u975e\u6cd5\uff0c\u4ec5\u652f\u6301 once / cron / interval\uff0c\u5f53\u524d: " + code);
        }
        return t;
    }

    /** 一次性任务：expression 留空 → 当前 + 1 分钟；否则解析为绝对时间（毫秒戳或 yyyy-MM-dd HH:mm:ss）。 */
    private Date resolveRunAt(String expression) {
        String e = trimToNull(expression);
        if (e == null) {
            // Blank expression: now plus 60 × 1000 = 60,000 ms, so the job runs once about a
            // minute later.
            return new Date(System.currentTimeMillis() + ONCE_DEFAULT_DELAY_SECONDS * 1000L);
        }
        // An all-digit string is read as epoch milliseconds; e.g. "1700000000000" becomes that
        // instant. A value too large for a long throws NumberFormatException, which is not
        // wrapped.
        if (e.chars().allMatch(Character::isDigit)) {
            return new Date(Long.parseLong(e));
        }
        try {
            // Replacing 'T' with a space lets ISO-style "date T time" text parse as "date time";
            // any parse failure is rethrown with the raw expression in the message.
            return DateUtil.parse(e.replace('T', ' '));
        } catch (Exception ex) {
            throw new IllegalArgumentException("\u4e00\u6b21\u6027\u4efb\u52a1\u7684\u6267\u884c\u65f6\u95f4\u65e0\u6cd5\u89e3\u6790\uff08\u671f\u671b yyyy-MM-dd HH:mm:ss\uff09\uff0c\u5f53\u524d: " + expression);
        }
    }

    private String defaultName(String name, String input) {
        if (name != null) {
            return name;
        }
        // Keeps the first 20 UTF-16 chars and adds an ellipsis: a 25-char input becomes 20 chars
        // plus "…", while a 20-char input is kept whole.
        return input.length() > 20 ? input.substring(0, 20) + "\u2026" : input;
    }

    /**
     * Collapses null, empty and whitespace-only strings to null, so every optional field is stored
     * as either trimmed text or null.
     */
    private String trimToNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
