/*
 * Exposes the assistant's REST operations under one base path: profile lifecycle, per-goal
 * management, plan board reads and actions, run history, suggested questions and a metadata
 * endpoint. Every handler except meta first resolves the caller through account(), which throws
 * when organisation or user context is missing, and then passes the org and user IDs to a service,
 * so each call is scoped to that pair. Both plan read endpoints call the harvester before
 * querying, so item states are refreshed first. Replan goes through the runner rather than the
 * plan service. Any exception inside a handler is caught and returned as an error result carrying
 * the exception message, never as an HTTP error status.
 */
package com.telletro.infra.harness.copilot.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.harness.copilot.assistant.config.AssistantProperties;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantAdoptDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantGoalDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantGoalViewDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantPlanQueryDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantProfileDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantProfileViewDto;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantGoalEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;
import com.telletro.infra.harness.copilot.assistant.enums.AssistantPlanStatus;
import com.telletro.infra.harness.copilot.assistant.enums.AssistantRunStatus;
import com.telletro.infra.harness.copilot.assistant.enums.AssistantRunTrigger;
import com.telletro.infra.harness.copilot.assistant.enums.AssistantUrgency;
import com.telletro.infra.harness.copilot.assistant.executor.AssistantPlanHarvester;
import com.telletro.infra.harness.copilot.assistant.executor.AssistantPlanRunner;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantGoalService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantPlanService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantProfileService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantQuestionService;
import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.enums.CopilotExecutionMode;
import com.telletro.infra.harness.scheduler.enums.ScheduleType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * AI 副驾入口：档案开通/停用/注销、副驾目标（一个副驾名下多个目标，各自按节奏规划）管理、
 * 今日规划看板与采纳、最近运行记录、推荐问题、元数据。所有动作都带组织+用户双主体隔离。
 */
@Slf4j
@Api(tags = "AI副驾")
@RestController
@RequestMapping("/api/infra/harness/assistant")
public class AssistantController {

    /** 调整参数单字段上限（字数），超出直接拒收。 */
    private static final int PARAMS_MAX = 2000;

    /**
     * The profile service holds the caller's single profile; replan treats a null result from mine
     * as "not opened yet".
     */
    @Autowired
    private IAssistantProfileService profileService;

    @Autowired
    private IAssistantGoalService goalService;

    @Autowired
    private IAssistantPlanService planService;

    @Autowired
    private IAssistantQuestionService questionService;

    @Autowired
    private AssistantProperties assistantProperties;

    /**
     * Called at the start of both plan read endpoints, so listing or viewing items also refreshes
     * their state as a side effect.
     */
    @Autowired
    private AssistantPlanHarvester harvester;

    /**
     * Used only by replan, to fire one goal immediately for the caller's profile.
     */
    @Autowired
    private AssistantPlanRunner runner;

    @ApiOperation("获取我的副驾档案")
    @GetMapping("/mine")
    public AjaxResult mine() {
        // Every handler resolves the caller inside its try block, so a missing context also ends
        // as an error result rather than an escaping exception.
        try {
            CopilotTaskOwner account = account();
            return AjaxResult.success(
                    AssistantProfileViewDto.from(profileService.mine(account.orgId(), account.userId())));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("开通副驾")
    @PostMapping("/open")
    public AjaxResult open(@RequestBody AssistantProfileDto dto) {
        // A freshly opened profile starts without goals; goals are created separately through
        // goal/open, which the success message points the user to.
        try {
            CopilotTaskOwner account = account();
            AssistantProfileEntity profile = profileService.open(dto, account.orgId(), account.userId());
            return AjaxResult.success("副驾已开通；它现在还没有目标，请再建一个目标告诉它该盯什么",
                    AssistantProfileViewDto.from(profile));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("修改副驾档案")
    @PutMapping("/update")
    public AjaxResult update(@RequestBody AssistantProfileDto dto) {
        try {
            CopilotTaskOwner account = account();
            return AjaxResult.success("副驾已更新",
                    AssistantProfileViewDto.from(profileService.updateProfile(dto, account.orgId(), account.userId())));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("停用副驾")
    @PutMapping("/pause")
    public AjaxResult pause() {
        // Pause and resume share setEnabled, so both go through the same context check and both
        // return the updated profile view.
        return setEnabled(false);
    }

    @ApiOperation("启用副驾")
    @PutMapping("/resume")
    public AjaxResult resume() {
        return setEnabled(true);
    }

    @ApiOperation("注销副驾")
    @DeleteMapping("/delete")
    public AjaxResult delete() {
        try {
            CopilotTaskOwner account = account();
            // A single service call does the whole deletion; according to the reply text, goals
            // and their shadow scheduled tasks go with it while past plan items stay.
            profileService.deleteMine(account.orgId(), account.userId());
            return AjaxResult.success("副驾已注销，名下目标与它们的影子定时任务一并删除；历史规划条目仍然保留");
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("我的副驾目标清单")
    @GetMapping("/goal/list")
    public AjaxResult goalList() {
        try {
            CopilotTaskOwner account = account();
            // Returns view objects built by the goal service, unlike goalOpen and goalUpdate,
            // which convert entities here with AssistantGoalViewDto.from.
            return AjaxResult.success(goalService.listViews(account.orgId(), account.userId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("新建副驾目标")
    @PostMapping("/goal/open")
    public AjaxResult goalOpen(@RequestBody AssistantGoalDto dto) {
        try {
            CopilotTaskOwner account = account();
            AssistantGoalEntity goal = goalService.open(dto, account.orgId(), account.userId());
            return AjaxResult.success("目标已建立，它会按自己的节奏自动规划", AssistantGoalViewDto.from(goal));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("修改副驾目标")
    @PutMapping("/goal/update")
    public AjaxResult goalUpdate(@RequestBody AssistantGoalDto dto) {
        try {
            CopilotTaskOwner account = account();
            return AjaxResult.success("目标已更新，下一轮就按新节奏与新指令跑",
                    AssistantGoalViewDto.from(goalService.updateGoal(dto, account.orgId(), account.userId())));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("停用副驾目标")
    @PutMapping("/goal/pause")
    public AjaxResult goalPause(@ApiParam("目标业务ID") @RequestParam String goalId) {
        // The goal's business ID is passed together with the caller's org and user IDs, so the
        // service can scope the lookup to the caller.
        return goalSetEnabled(goalId, false);
    }

    @ApiOperation("启用副驾目标")
    @PutMapping("/goal/resume")
    public AjaxResult goalResume(@ApiParam("目标业务ID") @RequestParam String goalId) {
        return goalSetEnabled(goalId, true);
    }

    @ApiOperation("删除副驾目标")
    @DeleteMapping("/goal/delete")
    public AjaxResult goalDelete(@ApiParam("目标业务ID") @RequestParam String goalId) {
        try {
            CopilotTaskOwner account = account();
            goalService.deleteGoal(goalId, account.orgId(), account.userId());
            return AjaxResult.success("目标已删除，它的影子定时任务一并移除；这一目标的历史条目与运行记录仍然保留");
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("今日规划")
    @GetMapping("/plan/today")
    public AjaxResult today(@ApiParam("规划日期 yyyy-MM-dd，缺省为今天") @RequestParam(required = false) String planDate) {
        try {
            CopilotTaskOwner account = account();
            // 查看前先收割一次，刷新条目状态
            harvester.harvestForAccount(account.orgId(), account.userId());
            return AjaxResult.success(planService.view(account.orgId(), account.userId(), planDate));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("规划条目分页清单（全部日期，可按日期/紧急度/状态/标题筛）")
    @GetMapping("/plan/list")
    public AjaxResult planList(AssistantPlanQueryDto query) {
        try {
            CopilotTaskOwner account = account();
            // This is the same refresh as in today, done before paging so statuses and counts
            // reflect the harvested state.
            harvester.harvestForAccount(account.orgId(), account.userId());
            return AjaxResult.success(planService.pageItems(account.orgId(), account.userId(), query));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("采纳并执行")
    @PostMapping("/plan/adopt")
    public AjaxResult adopt(@RequestBody AssistantAdoptDto dto) {
        try {
            CopilotTaskOwner account = account();
            // 调整参数超长直接拒收，不做静默截断
            String params = dto.getParams();
            // Length is measured after trimming, so surrounding whitespace does not count: 2001
            // visible characters are rejected, while 2000 plus padding passes. A null value skips
            // the check entirely.
            if (params != null && params.trim().length() > PARAMS_MAX) {
                return AjaxResult.error("调整参数太长了（" + params.trim().length() + " 字，上限 "
                        + PARAMS_MAX + " 字）：请精简成一句「以我改的为准」的说明");
            }
            // The untrimmed params string is what reaches adopt; dto.getId() names the plan item
            // to adopt.
            return AjaxResult.success("已按这条建议创建任务，可在会话里确认动作",
                    planService.adopt(dto.getId(), params, account.orgId(), account.userId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("忽略这条建议")
    @PutMapping("/plan/ignore")
    public AjaxResult ignore(@ApiParam("条目业务ID") @RequestParam String id) {
        try {
            CopilotTaskOwner account = account();
            // The service result is returned as the data, and the ID is checked against the
            // caller's org and user by the service.
            return AjaxResult.success("已忽略，近期同结论的建议不会再上屏",
                    planService.ignore(id, account.orgId(), account.userId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("立即再跑一次这个目标")
    @PostMapping("/plan/replan")
    public AjaxResult replan(@ApiParam("目标业务ID") @RequestParam String goalId) {
        try {
            CopilotTaskOwner account = account();
            // The profile check comes before the goal lookup, so a caller without a profile gets
            // the "not opened" message even for a valid goal ID.
            AssistantProfileEntity profile = profileService.mine(account.orgId(), account.userId());
            if (profile == null) {
                return AjaxResult.error("你还没有开通副驾，请先在页面上开通");
            }
            // Any failure from requireMine ends in the catch below as an error result, before the
            // runner is touched.
            AssistantGoalEntity goal = goalService.requireMine(goalId, account.orgId(), account.userId());
            String taskId = runner.fireNow(profile, goal);
            // A null task ID means the runner declined this round; that is still reported as
            // success, with no data, and the user is pointed to the run records for the reason.
            if (taskId == null) {
                return AjaxResult.success("这一轮按规则没有跑（原因见「运行情况」）");
            }
            return AjaxResult.success("已交出一次规划任务，稍后刷新就能看到结果", taskId);
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("最近运行记录")
    @GetMapping("/runs")
    public AjaxResult runs(
            @ApiParam("只看某个目标的运行记录，缺省不限目标") @RequestParam(required = false) String goalId,
            @ApiParam("条数，默认 10") @RequestParam(required = false, defaultValue = "10") int limit) {
        try {
            CopilotTaskOwner account = account();
            // The limit is forwarded unchecked (default 10). A null goalId means runs for all of
            // the caller's goals.
            return AjaxResult.success(planService.recentRuns(account.orgId(), account.userId(), goalId, limit));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("本轮推荐出来的快捷问题")
    @GetMapping("/question/latest")
    public AjaxResult questionLatest(
            @ApiParam("条数，默认 5（服务层还会压回自己的上限）") @RequestParam(required = false, defaultValue = "5") int limit) {
        try {
            CopilotTaskOwner account = account();
            // The limit defaults to 5 and is forwarded as is; the parameter note says the service
            // clamps it to its own cap.
            return AjaxResult.success(questionService.latest(account.orgId(), account.userId(), limit));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("推荐问题已点开（回填转化数据）")
    @PutMapping("/question/clicked")
    public AjaxResult questionClicked(@ApiParam("问题业务ID") @RequestParam String questionId) {
        try {
            CopilotTaskOwner account = account();
            // The service result is returned as data alongside the confirmation text, so the
            // client can update the question in place.
            return AjaxResult.success("已记下这句被点开过",
                    questionService.markClicked(questionId, account.orgId(), account.userId()));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    @ApiOperation("元数据")
    @GetMapping("/meta")
    public AjaxResult meta() {
        // meta never calls account() and has no try block, so it answers without org or user
        // context. LinkedHashMap keeps the keys in insertion order in the response.
        Map<String, Object> meta = new LinkedHashMap<>();
        // This reports the configuration switch from AssistantProperties, which is separate from
        // any one profile's enabled flag.
        meta.put("enabled", assistantProperties.isEnabled());
        meta.put("urgencies", AssistantUrgency.items());
        meta.put("planStatuses", AssistantPlanStatus.items());
        meta.put("runStatuses", AssistantRunStatus.items());
        meta.put("triggerTypes", AssistantRunTrigger.items());
        // 可选节奏不含一次性（ONCE）
        meta.put("scheduleTypes", Arrays.stream(ScheduleType.values())
                .filter(t -> t != ScheduleType.ONCE)
                .map(t -> option(t.getCode(), t.getLabel())).toList());
        // Unlike schedule types, execution modes are listed in full with no filter.
        meta.put("executionModes", Arrays.stream(CopilotExecutionMode.values())
                .map(m -> option(m.getCode(), m.getLabel())).toList());
        // Groups the configured numeric limits so the client can check input against the same
        // values the backend uses.
        Map<String, Object> limits = new LinkedHashMap<>();
        limits.put("minIntervalSeconds", assistantProperties.getMinIntervalSeconds());
        limits.put("maxItemsPerRun", assistantProperties.getMaxItemsPerRun());
        limits.put("maxOpenItems", assistantProperties.getMaxOpenItems());
        limits.put("staleAfterMinutes", assistantProperties.getStaleAfterMinutes());
        limits.put("pollIntervalSeconds", assistantProperties.getPollIntervalSeconds());
        // This exposes the same constant that adopt checks against, so the limit shown to the
        // client and the one enforced cannot drift apart.
        limits.put("paramsMaxChars", PARAMS_MAX);
        meta.put("limits", limits);
        return AjaxResult.success(meta);
    }

    /**
     * Builds a code and label pair in that key order; it is shared by the schedule type and
     * execution mode lists.
     */
    private static Map<String, Object> option(String code, String label) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("code", code);
        item.put("label", label);
        return item;
    }

    /**
     * Builds the owner from the request context and validates only org and user; the third context
     * value is carried along but not checked here. The IllegalArgumentException is caught by each
     * calling handler and returned as an error message.
     */
    private CopilotTaskOwner account() {
        CopilotTaskOwner account = new CopilotTaskOwner(
                CopilotOwnerContext.orgId(), CopilotOwnerContext.accountId(), CopilotOwnerContext.operatorId());
        if (!CopilotOwnerContext.isPresent(account.orgId(), account.userId())) {
            throw new IllegalArgumentException("缺少组织或用户上下文，无法访问智能体设置");
        }
        return account;
    }

    /**
     * Shared by pause and resume. The flag picks the reply text, and both branches return the
     * profile view of what the service saved.
     */
    private AjaxResult setEnabled(boolean enabled) {
        try {
            CopilotTaskOwner account = account();
            AssistantProfileEntity profile = profileService.setEnabled(enabled, account.orgId(), account.userId());
            return AjaxResult.success(enabled
                            ? "副驾已启用，名下目标会按各自的节奏继续规划"
                            : "副驾已停用，名下所有目标都不会再自动规划；已有条目与运行记录仍然可读",
                    AssistantProfileViewDto.from(profile));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }

    /**
     * Shared by goal pause and resume. The flag picks the reply text, and both branches return the
     * updated goal view.
     */
    private AjaxResult goalSetEnabled(String goalId, boolean enabled) {
        try {
            CopilotTaskOwner account = account();
            AssistantGoalEntity goal = goalService.setEnabled(goalId, enabled, account.orgId(), account.userId());
            return AjaxResult.success(enabled
                            ? "目标已启用，它会按自己的节奏自动规划（影子定时任务一并恢复）"
                            : "目标已停用，它的影子定时任务一并暂停；已有条目仍然可读",
                    AssistantGoalViewDto.from(goal));
        } catch (Exception e) {
            return AjaxResult.error(e.getMessage());
        }
    }
}
