/*
 * Exposes the personal assistant as a set of tools the copilot model can call: open, edit, pause,
 * resume and remove one profile per operator, list its goals read-only, and read one day's plan
 * items. Every public tool first passes through checkContext, then derives the owner from the
 * context's org id and operator id, calls the profile, goal or plan services, and renders a
 * Chinese text or Markdown reply. Failures never escape: each tool catches exceptions, logs them
 * and returns a failure result carrying the exception message. The reply builders describe, limits
 * and autoRunNotice are shared, so several tools append the same profile summary, platform limits
 * and global-switch warning.
 */
package com.telletro.infra.harness.copilot.tools.assistant;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.copilot.assistant.config.AssistantProperties;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantGoalViewDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantPlanItemDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantPlanViewDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantProfileDto;
import com.telletro.infra.harness.copilot.assistant.dto.AssistantRunDto;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantGoalEntity;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;
import com.telletro.infra.harness.copilot.assistant.enums.AssistantPlanStatus;
import com.telletro.infra.harness.copilot.assistant.enums.AssistantRunStatus;
import com.telletro.infra.harness.copilot.assistant.enums.AssistantUrgency;
import com.telletro.infra.harness.copilot.assistant.executor.AssistantPlanHarvester;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantGoalService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantPlanService;
import com.telletro.infra.harness.copilot.assistant.service.IAssistantProfileService;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.scheduler.enums.ScheduleType;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.CopilotToolSupport;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * AI 副驾的 function calling 工具组。
 *
 * 工具面：
 * <ul>
 *   <li>add / update / pause / resume / delete_assistant：档案四字段与启停 / 注销（add / update 需用户在卡片上确认）</li>
 *   <li>list_assistants：查当前档案摘要（名字 / 启停 / 名下目标数）</li>
 *   <li>list_assistant_goals：查目标清单（指令摘要 / 节奏 / 单次额度 / 上一轮结果），只读</li>
 *   <li>today_plan：读某天的规划条目，以及没产出的原因</li>
 * </ul>
 * 目标的新建、修改、启停与删除不在本组工具内，只能由用户在「AI 副驾」页面上操作。
 * 全部按操作人（{@code CopilotToolContext#getOperatorId}）隔离；工具层校验组织与操作人非空。
 */
@CopilotToolProvider(
        category = "assistant",
        categoryLabel = "AI 副驾域",
        categoryDesc = "开通 / 修改 / 启停 / 注销「我的 AI 副驾」，查看它盯的那些目标，并读取它今天产出的规划条目。" +
                "适用：用户要求开通或调整副驾的形象、人设、可用工具、免打扰时段，询问副驾当前盯着哪些目标，" +
                "或询问今天副驾给了哪些建议时。目标的创建与修改不在本组工具的能力范围内，用户要改「盯什么、多久看一次」时，" +
                "如实告诉他到「AI 副驾」页面去操作，不要用本组工具试探。"
)
public class CopilotAssistantToolProvider implements CopilotToolSupport {

    private static final Logger log = LoggerFactory.getLogger(CopilotAssistantToolProvider.class);

    /** 避免工具结果里贴整段指令挤爆上下文 */
    private static final int INSTRUCTION_MAX_CHARS = 120;
    /** 表格单元格里的摘要比正文回执更窄 */
    private static final int TABLE_INSTRUCTION_MAX_CHARS = 60;
    /**
     * Truncation limit for the capability JSON in describe; it is wider than the instruction
     * limits because JSON keys eat characters.
     */
    private static final int CONFIG_MAX_CHARS = 160;

    /**
     * Owns the profile row: looked up with mine, created with open, changed with updateProfile and
     * setEnabled, removed with deleteMine, always keyed by org id plus account id.
     */
    @Autowired
    private IAssistantProfileService profileService;

    /**
     * Two goal reads are used: listMine returns entities (counts, ids, names), listViews returns
     * view rows that also carry the last run for the goals table.
     */
    @Autowired
    private IAssistantGoalService goalService;

    /**
     * Builds the day view for today_plan; it is only called after the harvester has run.
     */
    @Autowired
    private IAssistantPlanService planService;

    /**
     * Pulls finished-but-unstored plan rounds into storage so today_plan sees the same items as
     * the page.
     */
    @Autowired
    private AssistantPlanHarvester harvester;

    /**
     * Source of the numbers printed by limits and the goals table footer, and of the global
     * auto-run switch read by autoRunNotice.
     */
    @Autowired
    private AssistantProperties assistantProperties;

    /**
     * The cast means a non-CopilotToolContext argument throws ClassCastException here; a null
     * context casts fine and checkContext then rejects it, so the group is hidden.
     */
    @Override
    public boolean supports(Object context) {
        // 副驾按人归属、按人隔离，缺组织或操作人上下文时不提供这组工具
        return checkContext((CopilotToolContext) context) == null;
    }

    // ==================== 档案：add / update / pause / resume / delete ====================

    @CopilotTool(
            displayName = "添加 AI 副驾", hitl = true, riskLevel = "high",
            description = "为当前用户开通「我的 AI 副驾」的<em>档案</em>：这一层只定它是谁（名字 / 人设）、它能用什么（能力包）、什么时候别打扰它（免打扰）。副驾一人一份、不共享，已有副驾时本工具不会新建，所以调用前先用 list_assistants 确认还没有。四项全部可选：assistant_name 留空为「我的副驾」；persona_prompt 只定口吻与提问风格，<b>不要往里塞「每天该看什么」</b> —— 那属于目标；config_json 留空即不限制；quiet_hours 为 HH:mm-HH:mm（支持跨零点）。<b>开通本身不会让它开始跑</b>：一个副驾干活靠的是它名下的目标，而本组工具不建目标，所以回执会告诉用户去「AI 副驾」页面建第一个目标 —— 把这句如实转达，不要为了「先跑起来」去猜一段指令或节奏。本工具会弹确认卡片，卡片原样列出提交的参数，用户在卡片上确认后才落库；用户拒绝时不要重试。"
    )
    public ToolCallResult add_assistant(CopilotToolContext ctx,
                                        @ToolParam(value = "副驾名字（可选，不超过 64 字；留空为「我的副驾」）", required = false) String assistantName,
                                        @ToolParam(value = "人设与提问风格（可选，注入每次规划的 system prompt；只定口吻与身份，不定它该看什么）", required = false) String personaPrompt,
                                        @ToolParam(value = "能力包 JSON（可选，形如 {\"modelId\":\"...\",\"skillNames\":[\"...\"]}；可用键：modelId / executionMode / skillNames / suiteNames / mcpServerIds / connectorIds / maxIterations）", required = false) String configJson,
                                        @ToolParam(value = "免打扰时段 HH:mm-HH:mm（可选，支持跨零点，如 22:00-07:00）", required = false) String quietHours,
                                        @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        // Context is checked again inside each tool because supports is not the only gate; the
        // failure is returned before any service is touched.
        String missing = checkContext(ctx);
        if (missing != null) {
            return ToolCallResult.failure(missing);
        }
        Long orgId = ctx.getOrgId();
        // The operator id, rendered as a decimal string, is the account key for every service call
        // below.
        String accountId = accountIdOf(ctx);

        try {
            // One profile per person: an existing profile short-circuits to a success reply that
            // only describes it, so a repeated call never creates a second row.
            AssistantProfileEntity existing = profileService.mine(orgId, accountId);
            if (existing != null) {
                // 已有副驾时不新建，只回显现有档案
                return ToolCallResult.success(
                        "你已经有一个副驾了（「" + existing.getAssistantName() + "」，" +
                                (isEnabled(existing) ? "启用中" : "已停用") + "），本次没有新建任何一个。要改档案用 update_assistant，要看它现在盯着哪些事用 list_assistant_goals，只想先别跑用 pause_assistant。\n"
                                + describe(existing, orgId, accountId)
                );
            }

            // Unlike update_assistant, the raw parameters go to open unchanged, with no trimming
            // and no blank filtering; purpose is never read by the method.
            AssistantProfileDto dto = new AssistantProfileDto();
            dto.setAssistantName(assistantName);
            dto.setPersonaPrompt(personaPrompt);
            dto.setConfigJson(configJson);
            dto.setQuietHours(quietHours);
            // The name in the reply is taken from the returned entity, not the argument, so
            // whatever open stored is what the user sees.
            AssistantProfileEntity created = profileService.open(dto, orgId, accountId);
            return ToolCallResult.success(
                    "副驾「" + created.getAssistantName() + "」已开通。\n"
                            + describe(created, orgId, accountId)
                            + "\n\n⚠ 它现在还没有目标，<b>什么都不会自动跑</b>：目标才是「盯哪件事、多久看一次」那一层，而本组工具不能建目标。请告诉用户到「AI 副驾」页面新建第一个目标，建完它才开始干活。"
                            + limits()
                            + autoRunNotice()
            );
        } catch (Exception e) {
            // Invalid quiet hours or capability JSON surface here as exceptions; the message is
            // passed to the model with a hint that it may correct the arguments and retry.
            log.warn("[AssistantTool] 开通副驾失败: accountId={}", accountId, e);
            return ToolCallResult.failure("副驾开通失败：" + e.getMessage()
                    + "；请把原因告知用户，若为免打扰时段写法或能力包 JSON 非法，修正参数后可重新调用 add_assistant。");
        }
    }

    @CopilotTool(
            displayName = "修改 AI 副驾", hitl = true, riskLevel = "high",
            description = "修改当前用户副驾的<em>档案</em>，能改的只有四项：名字 / 人设 / 能力包 / 免打扰。<b>只改传进来的字段，没传的字段保持原样</b>（页面提交的是整张表单，对话里不该逼模型重复一遍没打算改的内容）；要把某一项清空，请到「AI 副驾」页面操作，本工具做不到。它盯什么、各多久看一次、一次最多上屏几条都在<em>目标</em>上，本工具改不了：用户提这种要求时，先用 list_assistant_goals 把现状念给他，再告诉他在「AI 副驾」页面上改 —— <b>不要用人设去冒充指令</b>（把「每天看看库存」写进 persona_prompt 既不会多跑一轮规划，也会把人设越写越脏）。改档案不碰任何定时任务：能力包与免打扰都在每轮触发时现读，下一轮自动按新值生效。用户拒绝卡片时不要重试。"
    )
    public ToolCallResult update_assistant(CopilotToolContext ctx,
                                           @ToolParam(value = "副驾名字（可选，不超过 64 字）", required = false) String assistantName,
                                           @ToolParam(value = "人设与提问风格（可选）", required = false) String personaPrompt,
                                           @ToolParam(value = "能力包 JSON（可选，必须是 JSON 对象）", required = false) String configJson,
                                           @ToolParam(value = "免打扰时段 HH:mm-HH:mm（可选，支持跨零点）", required = false) String quietHours,
                                           @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        String missing = checkContext(ctx);
        if (missing != null) {
            return ToolCallResult.failure(missing);
        }
        Long orgId = ctx.getOrgId();
        String accountId = accountIdOf(ctx);

        try {
            // Editing requires an existing profile; a missing one is a failure, not a silent
            // create.
            AssistantProfileEntity current = profileService.mine(orgId, accountId);
            if (current == null) {
                return ToolCallResult.failure("当前还没有副驾，没有可修改的档案；要开通请调用 add_assistant（需要用户在卡片上确认）。");
            }

            // 只覆写传进来的字段：页面提交的是整张表单，对话里不该逼用户/模型把没打算改的内容重复一遍
            AssistantProfileDtoHolder holder = new AssistantProfileDtoHolder(preset(current));
            // Each override runs only for a non-blank argument and stores it trimmed; e.g. name "
            // Ava " with persona "" sets the name to "Ava", leaves the persona as preset, and
            // records only the name label. A blank argument can therefore never clear a field.
            override(holder, "副驾名字", assistantName, holder.dto::setAssistantName);
            override(holder, "人设", personaPrompt, holder.dto::setPersonaPrompt);
            override(holder, "能力包", configJson, holder.dto::setConfigJson);
            override(holder, "免打扰时段", quietHours, holder.dto::setQuietHours);

            // With no accepted changes updateProfile is not called at all, and the reply describes
            // the profile as it was loaded.
            if (holder.changed.isEmpty()) {
                return ToolCallResult.success("本次没有提交任何要改的字段，副驾「" + current.getAssistantName() + "」保持原样。\n"
                        + describe(current, orgId, accountId));
            }
            // The DTO sent is the full preset copy with the overrides applied, so avatar fields
            // and untouched fields are written back with their current values.
            AssistantProfileEntity updated = profileService.updateProfile(holder.dto, orgId, accountId);

            // Changed labels appear in the fixed order name, persona, capability, quiet hours,
            // joined by "、", because the override calls run in that order.
            return ToolCallResult.success(
                    "副驾档案已更新，本次改动："
                            + String.join("、", holder.changed)
                            + "；未提交的字段保持原样，名下的目标与它们的节奏一条都没动。\n"
                            + describe(updated, orgId, accountId)
                            + limits()
                            + autoRunNotice()
            );
        } catch (Exception e) {
            log.warn("[AssistantTool] 修改副驾失败: accountId={}", accountId, e);
            return ToolCallResult.failure("副驾修改失败：" + e.getMessage()
                    + "；请把原因告知用户，若为免打扰时段写法或能力包 JSON 非法，修正参数后可重新调用 update_assistant。");
        }
    }

    @CopilotTool(
            displayName = "停用 AI 副驾",
            description = "停用当前用户的副驾：关掉的是压在名下<em>所有</em>目标上那道总闸，此后各目标到自己的点也不再跑规划，已有的规划条目仍然可读。它<em>不</em>会去暂停各目标的影子定时任务（那是触发链路里的运行期判定，不是 quartz 状态的批量写），定时任务页面上那些任务仍显示启用 —— 这是有意的，两处的状态都只按本回执说。只想停其中某一件事，本工具做不到（那是页面上的目标级启停）。用户说「先别让副驾跑了」「最近不用看了」时调用本工具，<b>不要用 delete_assistant 顶替</b> —— 停用随时可恢复，注销会把档案连同名下所有目标（各自的指令与节奏）一并删掉。"
    )
    public ToolCallResult pause_assistant(CopilotToolContext ctx,
                                          @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        // Pause and resume share setEnabled; only the flag value differs.
        return setEnabled(ctx, false);
    }

    @CopilotTool(
            displayName = "启用 AI 副驾",
            description = "启用当前用户的副驾：打开的仍然是那道压在名下所有目标上的总闸，各目标按<em>它们自己的</em>启停状态与节奏继续跑 —— 停用前本来就停着的目标不会因为本工具被启用。本工具不去补建或恢复任何定时任务（档案已经没有任务了，任务在目标上）：某个目标一直不跑时，先用 list_assistant_goals 看它是不是被单独停用了，再让用户到页面上的「运行情况」里看那一轮留下的原因。注意：平台侧的自动执行总开关关掉时，启用也不会真的跑新规划，回执会明说这一条。"
    )
    public ToolCallResult resume_assistant(CopilotToolContext ctx,
                                           @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        return setEnabled(ctx, true);
    }

    @CopilotTool(
            displayName = "注销 AI 副驾", description = "注销当前用户的副驾：删除档案，并<em>连带删除名下所有目标与它们的影子定时任务</em>，<b>不可恢复</b> —— 各目标那段指令与节奏会一起消失，重新开通后要一条条重建。历史规划条目与运行记录保留，仍可在首页与页面上的「运行情况」里读到。用户只想「今天别跑」「先停一停」时一律用 pause_assistant，拿注销顶上是最坏的一次过度执行；只想停某一件事时本工具也做不到（那是页面上的目标级启停）；意图不明确时先问清楚，不要先删。"
    )
    public ToolCallResult delete_assistant(CopilotToolContext ctx,
                                           @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        String missing = checkContext(ctx);
        if (missing != null) {
            return ToolCallResult.failure(missing);
        }
        Long orgId = ctx.getOrgId();
        String accountId = accountIdOf(ctx);

        try {
            AssistantProfileEntity current = profileService.mine(orgId, accountId);
            if (current == null) {
                // Deleting when there is no profile is reported as success with no change, so
                // repeating the call is harmless.
                return ToolCallResult.success("当前还没有副驾，没有可注销的档案，未做任何改动。");
            }

            String name = current.getAssistantName();
            // The goal count is taken before deleteMine because the reply reports how many goals
            // went with the profile; counting afterwards would not give that number.
            int goalCount = goalService.listMine(orgId, accountId).size();
            profileService.deleteMine(orgId, accountId);
            return ToolCallResult.success("副驾「" + name + "」已注销，名下 " + goalCount
                    + " 个目标连同各自的影子定时任务一并删除，此后不再自动规划；历史规划条目与运行记录仍然保留。要重新开通请调用 add_assistant，但开通后仍需要用户到「AI 副驾」页面逐个重建目标，它才会真的跑。");
        } catch (Exception e) {
            log.warn("[AssistantTool] 注销副驾失败: accountId={}", accountId, e);
            return ToolCallResult.failure("副驾注销失败：" + e.getMessage() + "；请把原因告知用户，不要重复重试。");
        }
    }

    // ==================== 目标：只读查询 ====================

    @CopilotTool(
            displayName = "查询 AI 副驾", parallelSafe = "true",
            description = "查询当前用户的副驾档案：名字 / 启停（那是名下所有目标的总闸）/ 免打扰 / 人设 / 能力包摘要，以及名下目标数。<b>不含各目标盯什么、多久跑一次</b> —— 那些在目标上，用 list_assistant_goals 看。副驾一人一份，所以结果恒为 0 或 1 条。问「我的副驾是怎么设的」「改之前先确认现状」「有没有副驾」都调本工具；只读，不改任何东西。"
    )
    public ToolCallResult list_assistants(CopilotToolContext ctx,
                                          @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        // Same gate as the other tools; the lookup below returns at most one profile, so the
        // result is zero or one.
        String missing = checkContext(ctx);
        if (missing != null) {
            return ToolCallResult.failure(missing);
        }

        try {
            Long orgId = ctx.getOrgId();
            String accountId = accountIdOf(ctx);
            AssistantProfileEntity profile = profileService.mine(orgId, accountId);
            if (profile == null) {
                return ToolCallResult.success("当前还没有 AI 副驾。需要的话用 add_assistant 开通（四项都可选，用户在卡片上确认后落库）；但要说清：开通后还得在「AI 副驾」页面建一个目标，它才会真的开始跑。");
            }
            return ToolCallResult.success(describe(profile, orgId, accountId) + limits() + autoRunNotice());
        } catch (Exception e) {
            // accountIdOf is called again because the local accountId is declared inside the try
            // block and is out of scope here.
            log.warn("[AssistantTool] 查询副驾失败: accountId={}", accountIdOf(ctx), e);
            return ToolCallResult.failure("查询副驾失败：" + e.getMessage());
        }
    }

    @CopilotTool(
            displayName = "查询副驾目标", parallelSafe = "true",
            description = "查询当前副驾名下的<em>目标清单</em>：每个目标在盯什么（指令摘要）、按什么节奏跑、是否启动即执行、启停状态、上一轮的结果（提出 / 去重 / 上屏 三个数，或这一轮被跳过与失败的原因）。问「你现在都盯着哪些事」「库存那个目标多久跑一次」「某个目标为什么没出建议」都调本工具；只读，不改任何东西。本工具<em>不能</em>新建、修改、启停或删除目标 —— 目标各自挂着一条定时任务与一份模型额度，改它必须用户在「AI 副驾」页面上看着节奏预览来做。用户要改时把这一句如实告诉他，不要试探别的工具。"
    )
    public ToolCallResult list_assistant_goals(CopilotToolContext ctx,
                                               @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        String missing = checkContext(ctx);
        if (missing != null) {
            return ToolCallResult.failure(missing);
        }
        Long orgId = ctx.getOrgId();
        String accountId = accountIdOf(ctx);

        try {
            AssistantProfileEntity profile = profileService.mine(orgId, accountId);
            if (profile == null) {
                return ToolCallResult.success("当前还没有 AI 副驾，也就没有它的目标。要开通请用 add_assistant（开通后仍需用户到「AI 副驾」页面建目标，它才会真的跑）。");
            }

            // View rows are used here, not entities, because the table needs each goal's last run.
            List<AssistantGoalViewDto> goals = goalService.listViews(orgId, accountId);
            // An empty goal list is reported as the reason nothing runs, and still appends the
            // global-switch warning if the platform switch is off.
            if (goals.isEmpty()) {
                return ToolCallResult.success(
                        "副驾「" + nameOf(profile) + "」名下<em>还没有任何目标</em>，所以现在什么都不会自动跑 —— 档案不干活，干活的是目标。\n"
                                + "请让用户到「AI 副驾」页面新建第一个目标（写清要盯的那件事、多久看一次）；本组工具不能代他建，也不要用别的方式绕过去。"
                                + autoRunNotice()
                );
            }

            // A goal with a null enabled flag counts as enabled, matching isEnabled.
            long enabledCount = goals.stream().filter(goal -> isEnabled(goal.getEnabled())).count();
            StringBuilder sb = new StringBuilder();
            sb.append("副驾「").append(nameOf(profile)).append("」当前盯着 ").append(goals.size())
                    .append(" 个目标（启用中 ").append(enabledCount).append(" 个）：\n\n");
            sb.append("| 目标 | 状态 | 节奏与额度 | 要看什么 | 上一轮 |\n");
            sb.append("|------|------|------------|----------|--------|\n");
            // Each value passes through cell so that pipes and line breaks in goal names,
            // instructions or failure reasons cannot break the Markdown row.
            for (AssistantGoalViewDto goal : goals) {
                sb.append("| ").append(cell(goal.getGoalName()))
                        .append(" | ").append(isEnabled(goal.getEnabled()) ? "启用中" : "● 已停用")
                        .append(" | ").append(cell(quotaCell(goal)))
                        .append(" | ").append(cell(ellipsis(goal.getInstruction(), TABLE_INSTRUCTION_MAX_CHARS)))
                        .append(" | ").append(cell(lastRunText(goal)))
                        .append(" |\n");
            }
            // The footer prints the platform per-run cap, which applies to goals whose own
            // per-plan cap is null (shown as "单次默认" in quotaCell).
            sb.append("\n共 ").append(goals.size())
                    .append(" 个；「单次」没写的目标按平台默认 ").append(assistantProperties.getMaxItemsPerRun())
                    .append(" 条封顶，写了的按自己那个更小的数。\n")
                    .append("某个目标显示「已停用」时，那一轮根本不会起，也不会留下运行记录 —— 它不跑是应当的，而启用它只能由用户在「AI 副驾」页面上做。\n")
                    .append("新建、修改、启停、删除目标都不在本组工具的能力范围内。")
                    .append(autoRunNotice());
            return ToolCallResult.success(sb.toString());
        } catch (Exception e) {
            log.warn("[AssistantTool] 查询副驾目标失败: accountId={}", accountId, e);
            return ToolCallResult.failure("查询副驾目标失败：" + e.getMessage());
        }
    }

    // ==================== 议程：今日规划 ====================

    @CopilotTool(
            displayName = "查看今日规划",
            description = "读取副驾今天产出的规划条目（来自哪个目标 / 紧急度 / 结论 / 建议动作 / 处理状态），以及这一轮为什么没产出（没跑、被额度闸拦下、产出无法解析等原因都会带在一句话说明里）。多目标后一句说明会带上目标名〔库存水位〕，因为名下每个目标各跑各的一轮。用户问「我今天该干什么」「副驾给了什么建议」时调用本工具。与页面同源：读之前会先把「任务已经跑完但条目还没落库」的那一轮收割回来（收割按档案扫，与目标无关），因此两边看到的条数一致。采纳与忽略请让用户在首页卡片上点，本工具只读，也不替用户执行任何条目。"
    )
    public ToolCallResult today_plan(CopilotToolContext ctx,
                                     @ToolParam(value = "规划日期 yyyy-MM-dd（可选，默认今天；问「昨天副驾说了什么」就填昨天）", required = false) String planDate,
                                     @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {
        String missing = checkContext(ctx);
        if (missing != null) {
            return ToolCallResult.failure(missing);
        }
        Long orgId = ctx.getOrgId();
        String accountId = accountIdOf(ctx);

        try {
            // 页面看什么这里就看什么：先补收一轮已经跑完但条目还没落库的规划
            harvester.harvestForAccount(orgId, accountId);

            // planDate is passed through as given, including null or blank; no date parsing or
            // validation happens in this class.
            AssistantPlanViewDto view = planService.view(orgId, accountId, planDate);
            // A view that reports no profile falls back to a default explanation when its note is
            // blank.
            if (!view.isOpened()) {
                return ToolCallResult.success(
                        "当前还没有 AI 副驾，" + StrUtil.blankToDefault(view.getNote(), "所以没有任何规划产出") + "。要开通请调用 add_assistant。");
            }
            // Goal names are loaded fresh so that items from deleted goals can be labelled by
            // goalLabel instead of showing raw ids.
            return ToolCallResult.success(render(view, goalNames(orgId, accountId)));
        } catch (Exception e) {
            log.warn("[AssistantTool] 读取今日规划失败: accountId={}, planDate={}", accountId, planDate, e);
            return ToolCallResult.failure("读取今日规划失败：" + e.getMessage());
        }
    }

    // ==================== 档案停用 / 启用 ====================

    /**
     * 档案停用 / 启用：切换的是名下所有目标的总闸，各目标自己的启停保持不变；
     * 启用时若平台自动执行总开关为关闭，回执里附带说明。
     */
    private ToolCallResult setEnabled(CopilotToolContext ctx, boolean enable) {
        // Shared body of pause_assistant and resume_assistant; the action word is reused in
        // replies and in the log line.
        String missing = checkContext(ctx);
        if (missing != null) {
            return ToolCallResult.failure(missing);
        }
        String action = enable ? "启用" : "停用";
        Long orgId = ctx.getOrgId();
        String accountId = accountIdOf(ctx);

        try {
            AssistantProfileEntity current = profileService.mine(orgId, accountId);
            if (current == null) {
                return ToolCallResult.failure("当前还没有副驾，无法" + action + "；"
                        + (enable ? "要开通请调用 add_assistant。" : "也没有需要停用的东西。"));
            }
            // A request matching the current state writes nothing; because a null flag counts as
            // enabled, resuming a profile whose flag is null is such a no-op.
            if (isEnabled(current) == enable) {
                return ToolCallResult.success("副驾「" + nameOf(current) + "」当前已是" + (enable ? "启用" : "停用")
                        + "态，未做任何改动。" + (enable ? "" : "名下目标都不会自动规划，已有条目仍然可读；要恢复请调用 resume_assistant。"));
            }

            // Only the profile flag changes; each goal's own enabled flag is not read or written
            // here.
            AssistantProfileEntity updated = profileService.setEnabled(enable, orgId, accountId);
            return ToolCallResult.success("副驾「" + nameOf(updated) + "」已" + action
                    + (enable ? "，名下启用中的目标会按各自的节奏继续规划（停用前本来就停着的目标不会因此被启用）。"
                    : "，名下所有目标都不会再自动规划（各目标自己的启停保持不变）；已有规划条目仍然可读，随时可用 resume_assistant 恢复。")
                    + "\n" + describe(updated, orgId, accountId)
                    + (enable ? autoRunNotice() : ""));
        } catch (Exception e) {
            log.warn("[AssistantTool] {}副驾失败: accountId={}", action, accountId, e);
            return ToolCallResult.failure(action + "副驾失败：" + e.getMessage() + "；请把原因告知用户。");
        }
    }

    // ==================== 渲染：档案 / 目标 / 规划 ====================

    /** 档案摘要：启停、名下目标数、免打扰、人设与能力包 */
    private String describe(AssistantProfileEntity profile, Long orgId, String accountId) {
        // Each describe call queries the goal list itself, so every reply that embeds it costs one
        // extra goal read.
        List<AssistantGoalEntity> goals = goalService.listMine(orgId, accountId);
        long enabledCount = goals.stream().filter(goal -> isEnabled(goal.getEnabled())).count();
        StringBuilder sb = new StringBuilder();
        sb.append("副驾「").append(nameOf(profile)).append("」\n");
        // The profile flag is interpreted with the same null-means-enabled rule as goals.
        sb.append("- 状态：").append(isEnabled(profile) ? "启用中" : "已停用（名下目标都不会自动规划）").append('\n');
        sb.append("- 名下目标：").append(goals.isEmpty()
                        ? "<b>还没有一个</b>，所以现在什么都不会跑；建目标请到「AI 副驾」页面（本组工具不能建）"
                        : goals.size() + " 个（启用中 " + enabledCount + " 个），明细用 list_assistant_goals")
                .append('\n');
        // Quiet hours are shown verbatim; an empty value reads as "未设置".
        sb.append("- 免打扰：").append(StrUtil.blankToDefault(profile.getQuietHours(), "未设置")).append('\n');
        // The persona line is omitted entirely when blank, rather than shown as "-".
        if (StrUtil.isNotBlank(profile.getPersonaPrompt())) {
            sb.append("- 人设：").append(ellipsis(profile.getPersonaPrompt(), INSTRUCTION_MAX_CHARS)).append('\n');
        }
        // A blank capability JSON is presented as unrestricted; otherwise it is flattened and cut
        // to CONFIG_MAX_CHARS.
        sb.append("- 能力包：")
                .append(StrUtil.isBlank(profile.getConfigJson())
                        ? "未限制（用平台默认模型与工具）"
                        : ellipsis(profile.getConfigJson(), CONFIG_MAX_CHARS));
        return sb.toString();
    }

    /** 节奏 + 额度的复合单元格：「每 3600 秒（interval） 单次 6 条」 */
    private String quotaCell(AssistantGoalViewDto goal) {
        StringBuilder sb = new StringBuilder(scheduleOf(goal.getScheduleType(), goal.getExpression()));
        sb.append(goal.getMaxItemsPerPlan() == null
                ? "　单次默认"
                : "　单次 " + goal.getMaxItemsPerPlan() + " 条");
        // Comparing through Integer.valueOf(1).equals keeps a null fireOnStart from throwing and
        // treats it as off.
        if (Integer.valueOf(1).equals(goal.getFireOnStart())) {
            sb.append("　启动即执行");
        }
        return sb.toString();
    }

    /** 上一轮：失败 / 跳过给原因，未结束显示正在跑，结束给提出→去重→上屏三个数 */
    private String lastRunText(AssistantGoalViewDto goal) {
        // A goal that has never run has no last run and gets a fixed text instead of counts.
        AssistantRunDto run = goal.getLastRun();
        if (run == null) {
            return "还没跑过";
        }
        String status = StrUtil.blankToDefault(run.getStatus(), "-");
        // Finish time is preferred; a run that has not finished falls back to its add time, which
        // is the start time shown for running rounds.
        String when = formatTime(run.getFinishTime() != null ? run.getFinishTime() : run.getAddTime());
        // Failed and skipped runs show the label and the reason; they are checked before
        // isTerminal so they never reach the count branch.
        if (AssistantRunStatus.FAILED.getCode().equals(status)
                || AssistantRunStatus.SKIPPED.getCode().equals(status)) {
            return runStatusLabel(status) + " " + when + " · " + ellipsis(run.getFailReason(), TABLE_INSTRUCTION_MAX_CHARS);
        }
        // Any status not terminal, including the "-" used for a blank status, is reported as still
        // running.
        if (!AssistantRunStatus.isTerminal(status)) {
            return "正在跑（" + when + " 起）";
        }
        // Example: raw 10, dedup 7, landed 3 renders as the time followed by " · 10→7→3"; a null
        // count prints "-".
        return when + " · " + countCell(run.getRawCount())
                + "→" + countCell(run.getDedupCount())
                + "→" + countCell(run.getLandedCount());
    }

    /** 规划条目「来源目标」列用的目标名表（goalId→goalName） */
    private Map<String, String> goalNames(Long orgId, String accountId) {
        // Insertion order follows listMine; if two goals shared an id, the later name would win.
        Map<String, String> names = new LinkedHashMap<>();
        for (AssistantGoalEntity goal : goalService.listMine(orgId, accountId)) {
            names.put(goal.getGoalId(), goal.getGoalName());
        }
        return names;
    }

    /**
     * The schedule type string is resolved through ScheduleType.of; only INTERVAL and CRON get
     * friendly text.
     */
    private String scheduleOf(String scheduleType, String expression) {
        ScheduleType type = ScheduleType.of(scheduleType);
        String expr = StrUtil.blankToDefault(expression, "-");
        if (type == ScheduleType.INTERVAL) {
            return "每 " + expr + " 秒（interval）";
        }
        if (type == ScheduleType.CRON) {
            return "cron " + expr;
        }
        // Unrecognised types are shown with their raw values so the model can report them rather
        // than guess a cadence.
        return "节奏无法识别（scheduleType=" + scheduleType + ", expression=" + expr + "）";
    }

    /**
     * A blank name is shown as "未命名" in every reply that uses nameOf.
     */
    private static String nameOf(AssistantProfileEntity profile) {
        return StrUtil.blankToDefault(profile.getAssistantName(), "未命名");
    }

    private static String countCell(Integer count) {
        return count == null ? "-" : String.valueOf(count);
    }

    /**
     * Null times render as "-" so table cells never contain "null".
     */
    private static String formatTime(Date time) {
        return time == null ? "-" : DateUtil.formatDateTime(time);
    }

    /** 平台上限：阈值读 AssistantProperties */
    private String limits() {
        // All three thresholds are read from the properties on each call, so configuration changes
        // show up in the next reply.
        return "\n\n平台上限：目标的最小触发间隔 " + assistantProperties.getMinIntervalSeconds()
                + " 秒；单个目标单次上屏 " + assistantProperties.getMaxItemsPerRun()
                + " 条（目标可各自调小）；待处理条目积压 " + assistantProperties.getMaxOpenItems()
                + " 条（满了就不再落新条目）。\n目标数量不限：一个副驾能盯多少个目标由用户自己定，因此也没有「还能再建几个」这一项。";
    }

    /**
     * 平台自动执行总开关关闭时各工具共用的一句提示：档案与目标照常保存，但不会自动跑新一轮规划。
     */
    private String autoRunNotice() {
        // Returns an empty string when the platform switch is on, so callers can always append it
        // unconditionally.
        if (assistantProperties.isEnabled()) {
            return "";
        }
        return "\n\n⚠ 平台侧的副驾自动执行总开关当前为关闭（telletro.assistant.enabled=false），档案与目标都已保存，但不会再自动跑新一轮规划，需要管理员打开该配置。";
    }

    /**
     * 渲染规划条目：有条目时输出 Markdown 表格；没有时说明最近一轮的情况，
     * 并在名下没有目标时点明这不是故障。
     */
    private String render(AssistantPlanViewDto view, Map<String, String> goalNames) {
        // The header uses the view's own name and date, not the profile entity, since today_plan
        // does not load the profile.
        StringBuilder sb = new StringBuilder();
        sb.append("副驾「").append(StrUtil.blankToDefault(view.getAssistantName(), "未命名"))
                .append("」").append(view.getPlanDate()).append("的规划条目");
        // Only an explicit FALSE marks the profile as paused; a null enabled value adds no note.
        if (Boolean.FALSE.equals(view.getEnabled())) {
            sb.append("（副驾当前为停用态，名下所有目标都不会产出新的条目）");
        }
        sb.append("：\n\n");

        List<AssistantPlanItemDto> items = view.getItems();
        // A null item list is treated the same as an empty one.
        if (items == null || items.isEmpty()) {
            sb.append("当天还没有规划条目。");
            appendFunnel(sb, view);
            // The no-goals hint appears only when the view reports exactly zero goals; a null goal
            // count omits it.
            if (Integer.valueOf(0).equals(view.getGoalCount())) {
                sb.append("\n\n它名下还没有目标，<b>所以什么都不会自动跑</b>：这不是故障。请让用户到「AI 副驾」页面新建一个目标（本组工具不能建目标）。");
            }
        } else {
            sb.append("| 紧急度 | 结论 | 建议动作 | 来源目标 | 状态 |\n");
            sb.append("|--------|------|----------|----------|------|\n");
            // Titles and suggested actions are cut to 60 characters before escaping, so a long
            // item stays on one table row.
            for (AssistantPlanItemDto item : items) {
                sb.append("| ").append(cell(urgencyLabel(item.getUrgency())))
                        .append(" | ").append(cell(ellipsis(item.getTitle(), 60)))
                        .append(" | ").append(cell(ellipsis(item.getSuggestedAction(), 60)))
                        .append(" | ").append(cell(goalLabel(goalNames, item)))
                        .append(" | ").append(cell(statusLabel(item.getStatus())))
                        .append(" |\n");
            }
            sb.append("\n共 ").append(items.size()).append(" 条；采纳或忽略请到首页对应卡片上点")
                    .append("（对话侧没有替用户执行条目的工具，也不要把「已采纳」当成已经发生）。");
        }

        // The running notice applies to the whole profile, not a specific goal; it is appended
        // after either the table or the empty-day text.
        if (view.isRunning()) {
            sb.append("\n\n名下还有目标的那一轮没结束（副驾正在规划），过一会儿再调 today_plan 看结果。\n")
                    .append("这一句只表示「名下有目标在跑」，不属于某个具体目标；要分清是谁，配着 list_assistant_goals 看各目标的上一轮。");
        }
        // The note carries the reason a round produced nothing (skipped, quota, parse failure) and
        // is shown whether or not there are items.
        if (StrUtil.isNotBlank(view.getNote())) {
            sb.append("\n\n一句说明：").append(view.getNote());
        }
        return sb.toString();
    }

    /** 条目来源目标名；旧条目（没有 goalId）与已删除的目标给兜底文案，不显示 id */
    private static String goalLabel(Map<String, String> goalNames, AssistantPlanItemDto item) {
        // Items without a goal id are labelled as old records; ids missing from the current goal
        // map are labelled as deleted goals.
        String goalId = item.getGoalId();
        if (StrUtil.isBlank(goalId)) {
            return "（旧记录）";
        }
        return goalNames.getOrDefault(goalId, "（已删除的目标）");
    }

    /** 空议程时补上最近一轮的漏斗三数；没有运行记录时如实说明 */
    private void appendFunnel(StringBuilder sb, AssistantPlanViewDto view) {
        // A null raw count is taken to mean no run on the plan date, and the method stops before
        // printing any counts.
        if (view.getRawCount() == null) {
            sb.append("当天还没有过运行记录。");
            return;
        }
        sb.append("最近一轮：模型提出 ").append(view.getRawCount())
                .append(" 条，去重后 ").append(view.getDedupCount())
                .append(" 条，新增上屏 ").append(view.getLandedCount()).append(" 条。");
    }

    // ==================== 内部：编辑载荷 ====================

    private AssistantProfileDto preset(AssistantProfileEntity current) {
        // Copying the avatar fields too means updateProfile receives them unchanged, since the
        // tools never take avatar arguments.
        AssistantProfileDto dto = new AssistantProfileDto();
        dto.setAssistantName(current.getAssistantName());
        dto.setAvatarKey(current.getAvatarKey());
        dto.setAvatarUrl(current.getAvatarUrl());
        dto.setPersonaPrompt(current.getPersonaPrompt());
        dto.setConfigJson(current.getConfigJson());
        dto.setQuietHours(current.getQuietHours());
        return dto;
    }

    /**
     * Blank input is ignored rather than written, which is why update_assistant cannot clear a
     * field.
     */
    private void override(AssistantProfileDtoHolder holder, String label, String incoming, Consumer<String> setter) {
        if (StrUtil.isNotBlank(incoming)) {
            setter.accept(incoming.trim());
            holder.changed.add(label);
        }
    }

    /** {@link #preset} 产物 + 「本次改了哪些字段」，给 override 用 */
    private static final class AssistantProfileDtoHolder {
        /**
         * The copy built by preset; the override setters write into it through method references.
         */
        private final AssistantProfileDto dto;
        /**
         * Labels of the fields actually overridden, in call order; empty means nothing to save.
         */
        private final List<String> changed = new ArrayList<>();

        private AssistantProfileDtoHolder(AssistantProfileDto dto) {
            this.dto = dto;
        }
    }

    // ==================== 内部：标签 / 校验 ====================

    private static String urgencyLabel(String code) {
        // Codes are mapped to labels via the enum's option list; an unknown code is shown as the
        // raw code instead of failing.
        return code == null ? "-" : AssistantUrgency.items().stream()
                .filter(option -> option.code().equals(code)).map(AssistantUrgency.Option::label)
                .findFirst().orElse(code);
    }

    private static String statusLabel(String code) {
        return code == null ? "-" : AssistantPlanStatus.items().stream()
                .filter(option -> option.code().equals(code)).map(AssistantPlanStatus.Option::label)
                .findFirst().orElse(code);
    }

    private static String runStatusLabel(String code) {
        return code == null ? "-" : AssistantRunStatus.items().stream()
                .filter(option -> option.code().equals(code)).map(AssistantRunStatus.Option::label)
                .findFirst().orElse(code);
    }

    /** null 与 1 都算启用 */
    private static boolean isEnabled(Integer flag) {
        // Null or 1 counts as enabled; any other value, such as 0, counts as disabled.
        return flag == null || flag.intValue() == 1;
    }

    private static boolean isEnabled(AssistantProfileEntity profile) {
        return isEnabled(profile.getEnabled());
    }

    /**
     * An operator id of 0 is rejected like a missing one, because it would produce the account key
     * "0" and collide across operators.
     */
    private static String checkContext(CopilotToolContext ctx) {
        if (ctx == null || !OrgIsolationSupport.hasOrg(ctx.getOrgId())
                || ctx.getOperatorId() == null || ctx.getOperatorId() == 0L) {
            return "缺少组织或操作人上下文，无法读写 AI 副驾（副驾按人归属，没有身份就不知道是谁的）";
        }
        return null;
    }

    private static String accountIdOf(CopilotToolContext ctx) {
        // Callers must pass checkContext first; otherwise a null context or operator id reaches
        // this line.
        return String.valueOf(ctx.getOperatorId());
    }

    /**
     * Whitespace runs collapse to single spaces before measuring; e.g. "a\n\n b" becomes "a b",
     * and text longer than max keeps its first max chars plus "…". Blank text becomes "-".
     */
    private static String ellipsis(String text, int max) {
        if (StrUtil.isBlank(text)) {
            return "-";
        }
        String flat = text.replaceAll("\\s+", " ").trim();
        return flat.length() > max ? flat.substring(0, max) + "…" : flat;
    }

    /** 表格单元格：压平空白并转义管道符，避免多行文本撑坏表格 */
    private static String cell(String text) {
        // Unlike ellipsis this does not shorten; it only flattens whitespace and escapes "|" so
        // the Markdown table keeps its columns.
        if (StrUtil.isBlank(text)) {
            return "-";
        }
        return text.replaceAll("\\s+", " ").replace("|", "\\|").trim();
    }
}
