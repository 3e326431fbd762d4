/*
 * Exposes chat tools for listing, pausing, resuming and deleting scheduled jobs, always scoped to
 * the caller's user id from CopilotToolContext. The list tool fetches one page of the user's jobs
 * and renders it as a Markdown table. The pause, resume and delete tools first go through locate,
 * which resolves a single job either by id through CopilotScheduleSupport or by a unique name
 * match, and only then call the job service. locate returns a JobResolution that carries either
 * the job or a ready-made receipt, which the tool returns unchanged. Each tool turns service
 * exceptions into failure results instead of letting them propagate.
 */
package com.telletro.infra.harness.copilot.tools.schedule;

import cn.hutool.core.date.DateUtil;

import com.telletro.infra.harness.copilot.schedule.CopilotScheduleSupport;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobDto;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobQueryDto;
import com.telletro.infra.harness.scheduler.enums.ScheduleType;
import com.telletro.infra.harness.scheduler.service.IScheduledJobService;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.CopilotToolSupport;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 内置工具提供者 — 定时任务域.
 *
 * <p>对话里查看/管理当前用户的定时任务.
 * 创建走 {@code add_scheduled_task}，查询/停用/启用/删除走本 Provider，4 个工具:
 * <ul>
 *   <li>{@code list_scheduled_tasks}     — 查自己的定时任务清单（含下次/上次执行时间）</li>
 *   <li>{@code pause_scheduled_task}     — 暂停任务：任务定义与调度计划都保留，可随时恢复</li>
 *   <li>{@code resume_scheduled_task}    — 启用任务：恢复按原计划的定时触发（已过期的一次性任务不会补跑）</li>
 *   <li>{@code delete_scheduled_task}    — 删除任务：连同调度一并移除，不可恢复</li>
 * </ul>
 *
 * <p>写操作（停用/启用/删除）定位目标任务的硬准则 — 破坏性操作极易误伤，所以:
 * <ol>
 *   <li>对象定位以 {@code job_id} 为准（list 工具展示，跨轮精确）；
 *       只给 {@code job_name} 时按名称模糊匹配，<b>命中多个绝不擅自动作</b>，
 *       回候选清单要求用户确认后再用 job_id 重试 — 不代替用户拍板。</li>
 *   <li>{@code job_id} 必须来自 {@code list_scheduled_tasks} 真实回显；
 *       凭空编造的 id 命中不到自然拒绝，{@link CopilotScheduleSupport#findOwned} 校验
 *       同时保证只能动当前用户自己的任务 — 禁止“凭猜测重试 job_id”。</li>
 * </ol>
 */
@Slf4j
@CopilotToolProvider(
    category = "schedule",
    categoryLabel = "定时任务域",
    categoryDesc = "定时任务的查询、停用/启用与删除。"
        + "适用：用户问自己有哪些定时任务、要求暂停或恢复某个定时任务、要求删除定时任务时；"
        + "新建定时任务请用 add_scheduled_task")
public class CopilotScheduleToolProvider implements CopilotToolSupport {

    /** list_scheduled_tasks 输出上限. */
    private static final int MAX_LIST_SIZE = 30;
    /** 名称模糊匹配命中时的候选展示上限. */
    private static final int MAX_CANDIDATE_SIZE = 5;

    /**
     * Backing service for listing, pausing, resuming, removing and re-reading jobs.
     */
    @Autowired
    private IScheduledJobService scheduledJobService;

    /**
     * Used only by locate, for id lookups that also pass the current user id.
     */
    @Autowired
    private CopilotScheduleSupport scheduleSupport;

    /**
     * The cast assumes the context is a CopilotToolContext; any other type throws
     * ClassCastException. Requiring a non-blank user id here is what lets every tool below rely on
     * it to scope its queries.
     */
    @Override
    public boolean supports(Object context) {
        CopilotToolContext ctx = (CopilotToolContext) context;
        return ctx.getUserId() != null && !ctx.getUserId().isBlank();
    }

    @CopilotTool(
        displayName = "查询定时任务",
        parallelSafe = "true",
        description = "查询当前用户的定时任务清单（名称 / 调度计划 / 启用状态 / 上次与下次触发时间 / 执行指令）。\n"
            + "用户问「我有哪些定时任务」「明天几点会跑任务」，或删除前需先确认目标任务时，调用本工具。\n"
            + "可按关键词过滤：list_scheduled_tasks({ keyword: \"日报\" })"
    )
    public ToolCallResult list_scheduled_tasks(CopilotToolContext ctx,
                                               @ToolParam(
                                                   value = "按名称/指令关键词过滤（可选）",
                                                   required = false) String keyword,
                                               @ToolParam(
                                                   value = "只看启用中(true)或只看已暂停(false)（可选）",
                                                   required = false) Boolean enabled,
                                               @ToolParam(
                                                   value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。",
                                                   required = true) String purpose) {
        // 只查询当前用户创建的定时任务
        ScheduledJobQueryDto query = new ScheduledJobQueryDto();
        // The creator filter keeps the listing to the caller's own jobs. keyword and enabled are
        // passed through even when null, so the service decides whether they filter anything.
        query.setCreatorUserId(ctx.getUserId());
        query.setKeyword(keyword);
        query.setEnabled(enabled);
        // Only the first page is fetched, sized to the same cap used for display.
        query.setPageNum(1);
        query.setPageSize(MAX_LIST_SIZE);

        List<ScheduledJobDto> jobs;
        // Any service exception becomes a failure result carrying its message, rather than
        // escaping to the tool runtime.
        try {
            jobs = scheduledJobService.listJobs(query);
        } catch (Exception e) {
            log.warn("[ScheduleTool] 查询定时任务失败: userId={}", ctx.getUserId(), e);
            return ToolCallResult.failure("查询定时任务失败: " + e.getMessage());
        }

        // A null list and an empty list are treated alike. A blank keyword counts as no keyword,
        // so it gets the generic message that suggests creating a task.
        if (jobs == null || jobs.isEmpty()) {
            return ToolCallResult.success(keyword != null && !keyword.isBlank()
                ? "没有匹配「" + keyword + "」的定时任务。"
                : "当前没有任何定时任务。需要创建可调用 add_scheduled_task。");
        }

        // This guards against a service that returns more rows than the requested page size. The
        // header count uses the full list size, while the table rows stop at 30.
        boolean truncated = jobs.size() > MAX_LIST_SIZE;
        List<ScheduledJobDto> shown = truncated ? jobs.subList(0, MAX_LIST_SIZE) : jobs;

        StringBuilder sb = new StringBuilder();
        sb.append("定时任务（共 ").append(jobs.size()).append(" 个）：\n\n");
        sb.append("| 名称 | 调度计划 | 状态 | 上次触发 | 下次触发 | 执行指令 |\n");
        sb.append("|------|----------|------|----------|----------|----------|\n");
        // Every text cell goes through cell, so pipes or line breaks inside a name or instruction
        // cannot shift columns. A null enabled flag is shown as paused.
        for (ScheduledJobDto job : shown) {
            sb.append("| ").append(cell(job.getJobName()))
                .append(" | ").append(cell(scheduleLabel(job)))
                .append(" | ").append(Boolean.TRUE.equals(job.getEnabled()) ? "启用中" : "已暂停")
                .append(" | ").append(cell(formatTime(job.getLastRunTime())))
                .append(" | ").append(cell(formatTime(job.getNextFireTime())))
                .append(" | ").append(cell(ellipsis(job.getInput(), 40)))
                .append(" |\n");
        }
        if (truncated) {
            sb.append("\n（仅列出前 ").append(MAX_LIST_SIZE).append(" 个，请用 keyword 缩小范围）\n");
        }
        // The closing hint differs depending on whether the caller already passed an enabled
        // filter.
        sb.append("\n停用/启用用 pause_scheduled_task / resume_scheduled_task，")
            .append("删除用 delete_scheduled_task（都传 job_id 或 job_name）；")
            .append(enabled == null ? "只看启用中可传 enabled=true。" : "如需换一种过滤可调整 keyword/enabled。");
        return ToolCallResult.success(sb.toString());
    }

    @CopilotTool(
        displayName = "停用定时任务",
        description = "暂停一个定时任务：不再按时触发，但任务定义与调度计划都保留，随时可用 resume_scheduled_task 恢复。\n"
            + "用户说「先停一停这个提醒」「暂时别跑了」「先挂着不要删」时调用本工具，\n"
            + "<b>不要用 delete_scheduled_task 顶替</b> —— 删除不可恢复，意图不明确时一律先停用。\n"
            + "定位方式与 delete_scheduled_task 完全一致：job_id 精确；job_name 模糊，命中多个只回候选列表要求确认。"
    )
    public ToolCallResult pause_scheduled_task(CopilotToolContext ctx,
                                               @ToolParam(value = "定时任务ID（来自 list_scheduled_tasks 的 jobId）", required = false) String jobId,
                                               @ToolParam(value = "定时任务名称（模糊匹配，唯一命中时才停用）", required = false) String jobName,
                                               @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        // purpose is only shown to the user and is not read here. Pause and resume share
        // changeEnabled, with the boolean selecting the direction.
        return changeEnabled(ctx, jobId, jobName, false);
    }

    @CopilotTool(
        displayName = "启用定时任务",
        description = "恢复（启用）一个处于暂停态的定时任务，按原调度计划继续触发，回执会给出下一次触发时间。\n"
            + "用户说「吃药提醒还是恢复吧」「重新跑起来」时调用本工具。\n"
            + "一次性任务若计划时间已过，启用后也不会再触发（调度不补跑），此时按回执提示引导用户新建。"
    )
    public ToolCallResult resume_scheduled_task(CopilotToolContext ctx,
                                                @ToolParam(value = "定时任务ID（来自 list_scheduled_tasks 的 jobId）", required = false) String jobId,
                                                @ToolParam(value = "定时任务名称（模糊匹配，唯一命中时才启用）", required = false) String jobName,
                                                @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        return changeEnabled(ctx, jobId, jobName, true);
    }

    @CopilotTool(
        displayName = "删除定时任务",
        description = "删除一个定时任务（连同其调度一并移除，不可恢复）。\n"
            + "用户只是想让任务「先别跑」时请改用 pause_scheduled_task，不要拿删除顶上。\n"
            + "两种定位方式二选一：job_id 精确删除；job_name 按名称模糊匹配，\n"
            + "命中多个时不会删除任何任务，而是回候选列表要求用户确认——此时请把候选转述给用户，\n"
            + "拿到明确的 job_id 后再删。禁止凭猜测传 job_id。"
    )
    public ToolCallResult delete_scheduled_task(CopilotToolContext ctx,
                                                @ToolParam(value = "定时任务ID（来自 list_scheduled_tasks 的 jobId）", required = false) String jobId,
                                                @ToolParam(value = "定时任务名称（模糊匹配，唯一命中时才删）", required = false) String jobName,
                                                @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        // Exceptions thrown by locate or by removeJob both end up in the catch below.
        try {
            JobResolution located = locate(jobId, jobName, ctx.getUserId(), "删除");
            // The receipt covers four cases: no id and no name, id not found, no name match, or
            // several candidates. The multi-match receipt is a success result, so the model relays
            // the candidates instead of treating it as an error.
            if (!located.hasJob()) {
                return located.receipt();
            }

            ScheduledJobDto job = located.job();
            // Removal uses the id from the resolved job rather than the raw argument, so a
            // name-only call still deletes by exact id.
            scheduledJobService.removeJob(job.getJobId());
            return ToolCallResult.success("定时任务「" + job.getJobName()
                + "」已删除（jobId=" + job.getJobId() + "）");
        } catch (Exception e) {
            log.warn("[ScheduleTool] 删除定时任务失败: jobId={}, jobName={}", jobId, jobName, e);
            return ToolCallResult.failure("删除定时任务失败: " + e.getMessage());
        }
    }

    /** 启用 / 停用共用：定位 → 校验 → 落库。{@code enable} 真启用、假停用。 */
    private ToolCallResult changeEnabled(CopilotToolContext ctx, String jobId, String jobName, boolean enable) {
        // The verb feeds the candidate text, the log line and the failure message.
        String action = enable ? "启用" : "停用";
        try {
            JobResolution located = locate(jobId, jobName, ctx.getUserId(), action);
            if (!located.hasJob()) {
                return located.receipt();
            }

            ScheduledJobDto job = located.job();
            // A null enabled flag counts as paused. Pausing such a job therefore takes the
            // no-write branch below.
            boolean wasEnabled = Boolean.TRUE.equals(job.getEnabled());
            // 已是暂停态就不写库，回执直说当前态
            if (!enable && !wasEnabled) {
                return ToolCallResult.success("定时任务「" + job.getJobName()
                    + "」（jobId=" + job.getJobId() + "）当前已是暂停态，未做任何改动；"
                    + "如需恢复请用 resume_scheduled_task。");
            }
            if (enable) {
                return ToolCallResult.success(resume(job, wasEnabled));
            }
            // The receipt's schedule label comes from the job as it was located before the pause.
            scheduledJobService.pauseJob(job.getJobId());
            return ToolCallResult.success("定时任务「" + job.getJobName()
                + "」已停用（jobId=" + job.getJobId() + "，" + scheduleLabel(job)
                + "）。任务定义与调度计划都保留，随时可用 resume_scheduled_task 恢复。");
        } catch (Exception e) {
            log.warn("[ScheduleTool] {}定时任务失败: jobId={}, jobName={}", action, jobId, jobName, e);
            return ToolCallResult.failure(action + "定时任务失败: " + e.getMessage());
        }
    }

    /** 执行恢复，并回读最新任务生成回执（含下次触发时间）. */
    private String resume(ScheduledJobDto job, boolean wasEnabled) {
        // The job is re-read after resumeJob because the located copy still holds the old enabled
        // flag and next fire time.
        scheduledJobService.resumeJob(job.getJobId());
        ScheduledJobDto latest = scheduledJobService.getJob(job.getJobId());
        // If the re-read returns nothing, the method still returns text: the resume call already
        // ran, so the model is told to verify with the list tool.
        if (latest == null) {
            return "定时任务「" + job.getJobName() + "」已执行启用，但事后读不到任务详情；"
                + "请用 list_scheduled_tasks 确认当前状态";
        }
        String head = "定时任务「" + latest.getJobName() + "」"
            + (wasEnabled ? "原本就是启用中，已重新核对调度注册" : "已启用")
            + "（jobId=" + latest.getJobId() + "，" + scheduleLabel(latest) + "）";
        // A non-null next fire time is appended through formatTime. A null one hands off to
        // noNextFireHint for an explanation.
        return latest.getNextFireTime() == null
            ? head + noNextFireHint(latest)
            : head + "，下次触发 " + formatTime(latest.getNextFireTime()) + "。";
    }

    /**
     * 按 job_id / job_name 定位任务（停用/启用/删除共用）.
     *
     * <p>只给 job_name 时准则 1：唯一命中才动作，多个只回候选（拼好的回执经
     * {@link JobResolution#reject} 原样返回）。
     *
     * @param jobId     任务 ID（优先）
     * @param jobName   任务名称（模糊匹配）
     * @param creatorUserId 当前用户，两种定位方式都只在其名下的任务里查找
     * @param action    操作动词，仅用于多命中候选文案（"删除" / "停用" / "启用"）
     */
    private JobResolution locate(String jobId, String jobName, String creatorUserId, String action) {
        // Blank strings count as absent. When both an id and a name are given, the id wins and the
        // name is ignored entirely.
        boolean hasId = jobId != null && !jobId.isBlank();
        boolean hasName = jobName != null && !jobName.isBlank();
        if (!hasId && !hasName) {
            return JobResolution.reject(ToolCallResult.failure(
                "job_id 与 job_name 至少传一个；请先用 list_scheduled_tasks 定位"));
        }
        if (hasId) {
            // The id is trimmed before lookup, but the not-found message echoes the raw value the
            // caller sent.
            ScheduledJobDto found = scheduleSupport.findOwned(jobId.trim(), creatorUserId);
            if (found == null) {
                return JobResolution.reject(ToolCallResult.failure(
                    "未找到 jobId=" + jobId + " 对应的、属于当前用户的定时任务；"
                        + "请用 list_scheduled_tasks 确认真实 jobId，禁止凭猜测重试"));
            }
            return JobResolution.of(found);
        }
        // The name path searches only the first page of the user's jobs, through matchByName.
        List<ScheduledJobDto> matched = matchByName(jobName.trim(), creatorUserId);
        if (matched.isEmpty()) {
            return JobResolution.reject(ToolCallResult.failure(
                "没有名称匹配「" + jobName + "」的定时任务；请用 list_scheduled_tasks 确认名称"));
        }
        // With several matches nothing is changed. The candidate table comes back as a success
        // receipt so the model can ask the user to choose a job_id.
        if (matched.size() > 1) {
            // 准则 1：多命中只回候选清单，不代替用户拍板
            return JobResolution.reject(ToolCallResult.success(candidates(jobName, matched, action)));
        }
        return JobResolution.of(matched.get(0));
    }

    /** 多命中时的候选展示（带 jobId，引导用户挑一个明确的再操作）. */
    private String candidates(String jobName, List<ScheduledJobDto> matched, String action) {
        // jobId is written raw, while name and schedule pass through cell.
        StringBuilder sb = new StringBuilder();
        sb.append("「").append(jobName).append("」匹配到 ").append(matched.size())
            .append(" 个定时任务，未").append(action).append("任何一个，")
            .append("请让用户确认后按 job_id ").append(action).append("：\n\n");
        sb.append("| jobId | 名称 | 调度计划 | 状态 |\n|---|---|---|---|\n");
        for (ScheduledJobDto job : matched) {
            sb.append("| ").append(job.getJobId())
                .append(" | ").append(cell(job.getJobName()))
                .append(" | ").append(cell(scheduleLabel(job)))
                .append(" | ").append(Boolean.TRUE.equals(job.getEnabled()) ? "启用中" : "已暂停")
                .append(" |\n");
        }
        return sb.toString();
    }

    /** 定位结果：命中为 {@code job}；未命中/多候选/无效入参为 {@code receipt} 直接返回模型. */
    private record JobResolution(ScheduledJobDto job, ToolCallResult receipt) {

        /**
         * The two factories guarantee that exactly one of the two fields is non-null, which is why
         * hasJob only needs to check job.
         */
        static JobResolution of(ScheduledJobDto job) {
            return new JobResolution(job, null);
        }

        static JobResolution reject(ToolCallResult receipt) {
            return new JobResolution(null, receipt);
        }

        boolean hasJob() {
            return job != null;
        }
    }

    /** 无下次触发时间的提示：一次性任务过期需引导新建，其它情况交页面确认. */
    private String noNextFireHint(ScheduledJobDto job) {
        // For a ONCE job, a missing next fire time is read as a planned time that has already
        // passed. Every other type gets a generic hint to check its configuration.
        if (ScheduleType.of(job.getScheduleType()) == ScheduleType.ONCE) {
            return "。但该一次性任务的计划时间已过（调度不补跑），启用后不会再触发；"
                + "如仍需执行请用 add_scheduled_task 重新创建";
        }
        return "。但当前算不出下次触发时间，请到「定时任务」页面确认调度配置";
    }

    /**
     * 按名称关键词模糊匹配（定位范围限定当前用户，只取第一页）.
     */
    private List<ScheduledJobDto> matchByName(String keyword, String creatorUserId) {
        // This is the same query shape as the list tool but without an enabled filter, so both
        // paused and active jobs can be located.
        ScheduledJobQueryDto query = new ScheduledJobQueryDto();
        query.setCreatorUserId(creatorUserId);
        query.setKeyword(keyword);
        query.setPageNum(1);
        query.setPageSize(MAX_LIST_SIZE);

        List<ScheduledJobDto> jobs = scheduledJobService.listJobs(query);
        if (jobs == null || jobs.isEmpty()) {
            return List.of();
        }
        // The service keyword may also match instruction text, as the list tool's parameter
        // describes, so names are re-checked here, case-insensitively under Locale.ROOT. The
        // keyword is trimmed and non-blank, so a job with a null name, treated as empty, never
        // matches.
        String lower = keyword.toLowerCase(Locale.ROOT);
        List<ScheduledJobDto> matched = new ArrayList<>();
        for (ScheduledJobDto job : jobs) {
            String name = job.getJobName() == null ? "" : job.getJobName().toLowerCase(Locale.ROOT);
            if (name.contains(lower)) {
                matched.add(job);
            }
            // The check runs after the add, so the loop stops once 6 matches are collected
            // (MAX_CANDIDATE_SIZE + 1). That is enough to know the name is ambiguous, so the
            // candidate table shows at most 6 rows.
            if (matched.size() > MAX_CANDIDATE_SIZE) {
                break;
            }
        }
        return matched;
    }

    /** 调度计划的人类可读标签. */
    private String scheduleLabel(ScheduledJobDto job) {
        // An INTERVAL job with null seconds falls through to the cron branch. A ONCE job with a
        // null runAt renders as "一次 -". cronExpression is preferred over expression, and "-" is
        // returned when both are null.
        ScheduleType type = ScheduleType.of(job.getScheduleType());
        if (type == ScheduleType.INTERVAL && job.getIntervalSeconds() != null) {
            return "每 " + job.getIntervalSeconds() + " 秒";
        }
        if (type == ScheduleType.ONCE) {
            return "一次 " + formatTime(job.getRunAt());
        }
        String cron = job.getCronExpression() != null ? job.getCronExpression() : job.getExpression();
        return cron == null ? "-" : "cron " + cron;
    }

    private String formatTime(Date time) {
        // Hutool's formatDateTime renders the date as yyyy-MM-dd HH:mm:ss. Null becomes the same
        // "-" placeholder the table uses elsewhere.
        return time == null ? "-" : DateUtil.formatDateTime(time);
    }

    private String ellipsis(String text, int max) {
        if (text == null || text.isBlank()) {
            return "-";
        }
        // Whitespace runs, including newlines, collapse to single spaces before measuring. For
        // example, a 45-character instruction keeps its first 40 chars plus "…". The length counts
        // UTF-16 units.
        String flat = text.replaceAll("\\s+", " ").trim();
        return flat.length() > max ? flat.substring(0, max) + "…" : flat;
    }

    /** 表格单元清洗：空值占位 + 转义竖线，防列错位. */
    private String cell(String text) {
        if (text == null || text.isBlank()) {
            return "-";
        }
        // Whitespace is collapsed before pipes are escaped, so a multi-line name stays on one
        // table row and cannot open an extra column.
        return text.replaceAll("\\s+", " ").replace("|", "\\|").trim();
    }

}
