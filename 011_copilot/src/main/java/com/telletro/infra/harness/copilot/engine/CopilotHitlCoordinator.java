/*
 * Runs the human-in-the-loop step of a tool call: for each interaction tool it builds a card,
 * sends it through the emitter, waits on the HITL manager for the user's answer and turns that
 * answer into a ToolCallResult for the model. Four built-in tools have their own branches. Any
 * other tool that the registry marks as HITL gets a sensitive-confirm card and runs through the
 * ToolExecutor only after approval. Approvals, steers and rejections are written to a confirmation
 * ledger keyed by taskId. Sessions started by a scheduled task never get a card: they receive a
 * guidance receipt, or the scheduled-write policy decides what happens. Injection signals found in
 * card text are recorded as security events.
 */
package com.telletro.infra.harness.copilot.engine;

import cn.hutool.core.util.IdUtil;

import com.telletro.infra.harness.copilot.dto.CopilotScheduleConfigDto;
import com.telletro.infra.harness.copilot.engine.bean.CopilotEmitContext;
import com.telletro.infra.harness.copilot.engine.bean.CopilotReActConfig;
import com.telletro.infra.harness.copilot.enums.CopilotTaskSource;
import com.telletro.infra.harness.copilot.hitl.CopilotHitlManager;
import com.telletro.infra.harness.copilot.persist.CopilotSecurityEventService;
import com.telletro.infra.harness.copilot.schedule.CopilotScheduleSupport;
import com.telletro.infra.harness.copilot.service.impl.CopilotPageNavSupport;
import com.telletro.infra.harness.copilot.session.CopilotPageCatalogStore;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolConfirmLedger;
import com.telletro.infra.harness.toolkit.ToolExecutor;
import com.telletro.infra.harness.toolkit.ToolRegistry;
import com.telletro.infra.harness.toolkit.common.ToolkitContentTrust;
import com.telletro.infra.harness.toolkit.common.ToolkitHitlCard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 人机交互协调器。
 *
 * <p>识别 HITL 工具 → 推交互卡片 → 等待用户回答（含挂卡转向） → 确认窗口复用 → 调用执行器，
 * 并负责无主会话的 reject/allow 策略与安全留痕。
 */
@Slf4j
@Component
public class CopilotHitlCoordinator {

    /**
     * Runs the real tool only after approval, after a reused confirmation, or under the unattended
     * allow policy.
     */
    @Autowired
    private ToolExecutor toolExecutor;

    /**
     * The point where every attended branch waits for the user's answer, keyed by taskId and
     * toolCallId.
     */
    @Autowired
    private CopilotHitlManager hitlManager;

    /**
     * Holds confirmations per taskId: granted after an approval, cleared on a steer or rejection,
     * and read only when reuseConfirmation is true.
     */
    @Autowired
    private ToolConfirmLedger confirmLedger;

    /**
     * Gives the page catalog for a taskId; open_interaction_page only accepts URLs that this
     * catalog can resolve.
     */
    @Autowired
    private CopilotPageCatalogStore pageCatalogStore;

    /**
     * Used only when add_scheduled_task runs in an unattended session, to create the job without a
     * card.
     */
    @Autowired
    private CopilotScheduleSupport scheduleSupport;

    /**
     * Null-checked in recordSecurityHits, so a missing bean only skips the security trace.
     */
    @Autowired
    private CopilotSecurityEventService securityEventService;

    /**
     * 定时唤起（无人值守）安全策略。
     * reject = 拒绝执行并提示手动发起（默认）；allow = 直接执行。
     */
    @Value("${toolkit.hitl.scheduled-write-policy:reject}")
    private String scheduledWritePolicy;

    /**
     * 【确认窗口】是否复用同一会话内已确认过的写操作。
     *
     * <p>默认 {@code false}：命中相同写操作也一律重新弹卡。
     */
    @Value("${toolkit.hitl.reuse-confirmation:false}")
    private boolean reuseConfirmation;

    /** 人机交互工具名。 */
    private static final Set<String> HITL_TOOLS = Set.of(
            "ask_user", "confirm_action", "open_interaction_page", "add_scheduled_task");

    /** 无主会话策略取值：拒绝执行（默认） */
    private static final String UNATTENDED_POLICY_REJECT = "reject";
    /** 无主会话策略取值：直接放行执行 */
    private static final String UNATTENDED_POLICY_ALLOW = "allow";

    /** 判断一个工具调用是否属于人机交互工具（HITL）。 */
    public boolean isHitlTool(ToolRegistry toolRegistry, String toolName) {
        // The four fixed names always count as HITL, even when the registry is null. Other names
        // count only when the registry declares them, and they fall through to the generic confirm
        // branch of executeHitlTool.
        return HITL_TOOLS.contains(toolName)
                || (toolRegistry != null && toolRegistry.isHitl(toolName));
    }

    /**
     * 执行一次人机交互工具调用：推交互卡片、等待用户回答（含挂卡转向）、写操作确认
     * 窗口复用与执行写操作。返回值 = 该轮 ToolCallResult。
     */
    public ToolCallResult executeHitlTool(ToolRegistry toolRegistry, CopilotReActConfig config,
                                          String taskId, String toolName, String toolCallId,
                                          Map<String, Object> args, CopilotEmitContext emitter) {
        // A new reply id is made for every call and sent only with the emitted card; the wait
        // itself is keyed by taskId and toolCallId.
        String replyId = "reply_" + IdUtil.fastSimpleUUID();
        List<String> toolCallIds = List.of(toolCallId);
        // Any exception from a branch, including an interrupted or failed wait, becomes a failure
        // result with the exception message instead of propagating.
        try {
            if ("ask_user".equals(toolName)) {
                // Questions are cleaned before the unattended check, so malformed items are logged
                // even in scheduled runs; a non-list yields an empty list and the card is still
                // sent.
                List<Map<String, Object>> questions = sanitizeAskUserQuestions(
                        taskId, args.get("questions"));
                // Scheduled sessions return a guidance failure here, so the model does not wait on
                // a user who is not there.
                if (isUnattendedSession(config)) {
                    return unattendedInteractionReceipt(taskId, toolName);
                }
                emitter.emitClarification(questions, replyId, toolCallIds);
                String answer = hitlManager.waitForAnswer(taskId, toolCallId, "clarification", questions);
                // A steer answer becomes a success result that carries the user's new instruction,
                // so the model can re-plan instead of seeing an error.
                if (CopilotHitlManager.isSteerAnswer(answer)) {
                    return buildSteerReceipt("clarification",
                            CopilotHitlManager.extractSteerText(answer), taskId);
                }
                return ToolCallResult.success(answer);
            }

            if ("confirm_action".equals(toolName)) {
                // action and details come from the model's arguments and are used for both the
                // card text and the scanned text.
                String action = CopilotReActArgSupport.str(args.get("action"));
                String modelDetails = CopilotReActArgSupport.str(args.get("details"));
                String modelText = ToolkitHitlCard.confirmActionText(action, modelDetails);
                String details = ToolkitHitlCard.confirmActionDetails(action, modelDetails);
                // A missing riskLevel argument defaults to "medium" before resolveRiskLevel also
                // weighs the card text.
                String riskLevel = ToolkitHitlCard.resolveRiskLevel(
                        CopilotReActArgSupport.str(args.getOrDefault("riskLevel", "medium")),
                        modelText);
                // Signals are recorded before the unattended check, so scheduled runs still leave
                // a security trace of the card text.
                recordHitlSignals(config, toolName, toolCallId, modelText);
                if (isUnattendedSession(config)) {
                    return unattendedInteractionReceipt(taskId, toolName);
                }
                // The card title is cut to one line of at most 200 characters; the full text goes
                // into details.
                emitter.emitSensitiveConfirm(ToolkitHitlCard.oneLine(action, 200), details, riskLevel,
                        replyId, toolCallIds);
                String answer = hitlManager.waitForAnswer(taskId, toolCallId, "sensitive_confirm", args);
                if (CopilotHitlManager.isSteerAnswer(answer)) {
                    // A steer drops every confirmation in this task's ledger, so a later reuse
                    // check cannot skip a card.
                    confirmLedger.clear(taskId);
                    return buildSteerReceipt("sensitive_confirm",
                            CopilotHitlManager.extractSteerText(answer), taskId);
                }
                // confirm_action never executes anything and never grants the ledger; the answer
                // goes back to the model as it is, including a refusal.
                return ToolCallResult.success(answer);
            }

            if ("open_interaction_page".equals(toolName)) {
                String url = CopilotReActArgSupport.str(args.get("url"));
                // params are used only when they are a Map; any other value, or a missing one,
                // becomes an empty map.
                Map<String, Object> params = args.get("params") instanceof Map
                        ? (Map<String, Object>) args.get("params") : Map.of();
                String hint = CopilotReActArgSupport.str(args.get("hint"));
                // 只允许能从界面目录解析出嵌入地址的页面，解析不出即拒绝
                String embedUrl = CopilotPageNavSupport.resolveInteractionUrl(
                        pageCatalogStore.get(taskId), url, params);
                // A URL the catalog cannot resolve fails before the unattended check, so an
                // invented path is refused in both modes.
                if (embedUrl == null) {
                    return ToolCallResult.failure(
                            "界面目录中不存在「" + url + "」，请勿编造路径；请从系统提示词的界面目录中重新选取，"
                                    + "若只需跳转请改用 open_page");
                }
                if (isUnattendedSession(config)) {
                    return unattendedInteractionReceipt(taskId, toolName);
                }
                emitter.emitBusinessInteraction(embedUrl, params, hint, replyId, toolCallIds);
                // The wait payload carries the resolved embed URL, not the raw url argument.
                String answer = hitlManager.waitForAnswer(taskId, toolCallId, "business_interaction",
                        Map.of("url", embedUrl, "params", params, "hint", hint));
                if (CopilotHitlManager.isSteerAnswer(answer)) {
                    return buildSteerReceipt("business_interaction",
                            CopilotHitlManager.extractSteerText(answer), taskId);
                }
                return ToolCallResult.success(answer);
            }

            // 新增定时任务：推调度配置卡等待用户确认，取消走挂卡转向，与其它交互一致。
            if ("add_scheduled_task".equals(toolName)) {
                // The schedule card uses its own method, which also handles the unattended case.
                return executeAddScheduledTask(config, taskId, toolCallId, args, emitter, replyId, toolCallIds);
            }

            // 工具声明需确认时：推敏感确认卡 → 等待用户 → 同意后执行，取消/拒绝不执行。
            if (toolRegistry != null && toolRegistry.isHitl(toolName)) {
                ToolRegistry.ToolEntry hitlEntry = toolRegistry.get(toolName);
                // When there is no entry or definition, the tool name stands in as the card's
                // description.
                String description = hitlEntry != null && hitlEntry.definition() != null
                        ? hitlEntry.definition().getDescription()
                        : toolName;
                if (isUnattendedSession(config)) {
                    // Unattended sessions go to the policy before the ledger is read, so a reused
                    // confirmation never applies to a scheduled run.
                    return resolveUnattendedHitl(toolRegistry, taskId, toolName, args, toolCallId);
                }
                // 【确认窗口】默认不复用；显式开启 toolkit.hitl.reuse-confirmation=true 后，
                // 同一会话内已有新鲜确认时跳过重复弹卡。
                if (reuseConfirmation && confirmLedger.hasFreshConfirmation(taskId, toolName)) {
                    log.info("[ReAct] 命中窗口内已有确认，跳过重复弹卡: tool={}, taskId={}",
                            toolName, taskId);
                    return toolExecutor.execute(toolRegistry, toolName, args, toolCallId);
                }
                // argsText is used both to resolve risk and to scan for injection signals, so both
                // look at the same text.
                String argsText = ToolkitHitlCard.argsText(args);
                String details = ToolkitHitlCard.hitlDetails(toolName, args);
                String riskLevel = ToolkitHitlCard.resolveRiskLevel(
                        toolRegistry.hitlRiskLevel(toolName), argsText);
                recordHitlSignals(config, toolName, toolCallId, argsText);
                emitter.emitSensitiveConfirm(
                        ToolkitHitlCard.hitlActionTitle(toolName, description),
                        details, riskLevel, replyId, toolCallIds);
                String answer = hitlManager.waitForAnswer(taskId, toolCallId, "sensitive_confirm", args);
                if (CopilotHitlManager.isSteerAnswer(answer)) {
                    // A steer never executes the tool and clears the ledger, as in confirm_action.
                    confirmLedger.clear(taskId);
                    return buildSteerReceipt("sensitive_confirm",
                            CopilotHitlManager.extractSteerText(answer), taskId);
                }
                // A null answer counts as a rejection; the answer text is still returned as a
                // success, so the model sees the refusal rather than an error.
                if (isConfirmRejected(answer)) {
                    // 取消/拒绝：清除已有确认，不执行
                    confirmLedger.clear(taskId);
                    return ToolCallResult.success(answer);
                }
                // 确认同意：记入确认台账后执行写操作
                confirmLedger.grant(taskId, toolName);
                return toolExecutor.execute(toolRegistry, toolName, args, toolCallId);
            }
        } catch (Exception e) {
            log.error("[ReAct] HITL 工具异常: tool={}, taskId={}", toolName, taskId, e);
            // The caller always gets a result; an exception never leaves this method.
            return ToolCallResult.failure("交互异常: " + e.getMessage());
        }
        // 走到此处 = 工具被视为 HITL 但没有对应的执行分支
        return ToolCallResult.failure("未实现的人机交互工具: " + toolName
                + "（HITL_TOOLS / 注解声明与引擎执行分支未同步）");
    }

    // ==================== 无主会话（定时唤起）处理 ====================

    /**
     * 判定当前会话是否"无主会话"（无人值守）：由定时任务（{@link CopilotTaskSource#SCHEDULED}）触发。
     */
    private boolean isUnattendedSession(CopilotReActConfig config) {
        // Only the SCHEDULED source counts as unattended; a null source counts as attended.
        return CopilotTaskSource.SCHEDULED.getCode().equals(config.getSource());
    }

    /**
     * 无主会话下人类交互类工具调用的处置：不推卡片、不等待用户。
     * <p>返回一条失败回执作为工具结果，引导模型把需要用户处理的内容写进最终答复。
     */
    private ToolCallResult unattendedInteractionReceipt(String taskId, String toolName) {
        log.info("[ReAct] 无主会话跳过交互原语（不推卡片、不等确认超时）: tool={}, taskId={}", toolName, taskId);
        // The guidance depends on the tool; the default case covers open_interaction_page and any
        // other name passed in.
        String guidance = switch (toolName) {
            case "ask_user" -> "请不要向用户提问：把需要澄清的点按最合理的假设继续，"
                    + "并在最终答复里写明「此处假设 X，需你确认」。";
            case "confirm_action" -> "不要把这次调用当作已获得确认："
                    + "需用户确认的操作请写进最终答复，由用户在线时手动发起。";
            default -> "本轮无法打开交互页面："
                    + "请把需要用户在界面上完成的操作写进最终答复提醒用户。";
        };
        // This is a failure receipt, so the model does not treat the interaction as answered; it
        // also warns against repeating the call.
        return ToolCallResult.failure("本次由定时任务触发，会话中没有可应答的用户，已跳过 "
                + toolName + "（不推卡片、不等确认超时）。" + guidance + "请勿重复发起同一交互调用。");
    }

    /**
     * 无主会话下需确认的写工具按策略处置：
     * <ul>
     *   <li>{@code reject}（默认）：拒绝执行，返回失败回执 + 手动发起引导；</li>
     *   <li>{@code allow}：不经确认直接执行。</li>
     * </ul>
     * 非法取值按 {@code reject} 处理。
     */
    private ToolCallResult resolveUnattendedHitl(ToolRegistry toolRegistry, String taskId, String toolName,
                                                 Map<String, Object> args, String toolCallId) {
        // The policy is trimmed and lower-cased, so " Allow " becomes "allow"; a null value falls
        // back to reject.
        String policy = scheduledWritePolicy == null
                ? UNATTENDED_POLICY_REJECT : scheduledWritePolicy.trim().toLowerCase(Locale.ROOT);
        // Any other value, such as "yes", is logged and treated as reject.
        if (!UNATTENDED_POLICY_REJECT.equals(policy) && !UNATTENDED_POLICY_ALLOW.equals(policy)) {
            log.warn("[ReAct] scheduled-write-policy 取值非法: {}，按 {} 处理", scheduledWritePolicy, UNATTENDED_POLICY_REJECT);
            policy = UNATTENDED_POLICY_REJECT;
        }
        if (UNATTENDED_POLICY_ALLOW.equals(policy)) {
            log.warn("[ReAct] 无主会话按 allow 策略执行需确认的工具: tool={}, taskId={}", toolName, taskId);
            // allow runs the tool with no card and no ledger grant.
            ToolCallResult result = toolExecutor.execute(toolRegistry, toolName, args, toolCallId);
            // A null result is passed back unchanged; otherwise its output is prefixed with a
            // note, for example output "ok" becomes the note, a newline, then "ok".
            if (result != null) {
                // 标明本次跳过了用户确认直接执行
                String output = result.getOutput() == null ? "" : result.getOutput();
                result.setOutput("（本次由定时任务触发，未经用户确认直接执行 " + toolName + "）"
                        + (output.isBlank() ? "" : "\n" + output));
            }
            return result;
        }
        log.info("[ReAct] 无主会话按 reject 策略拦截需确认的工具: tool={}, taskId={}", toolName, taskId);
        // The raw args are embedded through their map string form, so the model can see which call
        // was blocked.
        return ToolCallResult.failure("本次由定时任务触发，会话中没有可确认的用户，已按策略（reject）"
                + "拒绝需确认的工具 " + toolName + "；参数：" + args
                + "\n请勿重复发起同一调用。可以先用只读工具完成无需确认的部分，"
                + "并把这项待办写进最终答复提醒用户手动执行；确需自动执行时，请由用户在线发起，"
                + "或将配置项 toolkit.hitl.scheduled-write-policy 改为 allow。");
    }

    /**
     * add_scheduled_task：推调度配置卡到本轮会话并等待用户确认；
     * 无主会话下不推卡，直接创建定时任务。
     */
    private ToolCallResult executeAddScheduledTask(CopilotReActConfig config, String taskId, String toolCallId,
                                                   Map<String, Object> args, CopilotEmitContext emitter,
                                                   String replyId, List<String> toolCallIds)
            throws InterruptedException, ExecutionException {
        // The card is built from five string arguments read with CopilotReActArgSupport.str; no
        // other field of the card is set here.
        CopilotScheduleConfigDto card = new CopilotScheduleConfigDto();
        card.setName(CopilotReActArgSupport.str(args.get("name")));
        card.setDescription(CopilotReActArgSupport.str(args.get("description")));
        card.setInput(CopilotReActArgSupport.str(args.get("input")));
        card.setScheduleType(CopilotReActArgSupport.str(args.get("schedule_type")));
        card.setExpression(CopilotReActArgSupport.str(args.get("expression")));

        // 无主会话（定时唤起）：不推调度配置卡、不等用户确认，直接创建定时任务。
        if (isUnattendedSession(config)) {
            try {
                // The job is created under the user, org, operator and model alias of the current
                // config.
                String receipt = scheduleSupport.createJob(card, config.getUserId(),
                        config.getOrgId(), config.getOperatorId(), config.getModelAlias());
                return ToolCallResult.success("（本次由定时任务触发，未经用户确认直接创建）" + receipt);
            } catch (Exception e) {
                // A creation error becomes a failure that asks the model to fix the config or
                // report the reason, so the exception does not reach the outer catch.
                return ToolCallResult.failure("创建定时任务失败: " + e.getMessage()
                        + "；请修正调度配置后重试，或告知用户失败原因");
            }
        }

        emitter.emitScheduleConfig(card, replyId, toolCallIds);
        // The wait payload is the same card object that was emitted.
        String answer = hitlManager.waitForAnswer(taskId, toolCallId, "schedule_confirm", card);
        if (CopilotHitlManager.isSteerAnswer(answer)) {
            return buildSteerReceipt("schedule_confirm",
                    CopilotHitlManager.extractSteerText(answer), taskId);
        }
        // Confirmations and cancellations both come back as success with the user's answer text;
        // no job is created on this path.
        return ToolCallResult.success(answer);
    }

    /**
     * HITL 信号留痕：扫描卡片文本中的注入信号并写安全留痕。
     */
    private void recordHitlSignals(CopilotReActConfig config, String toolName, String toolCallId,
                                   String rawText) {
        // Each call scans the text with injectionSignalsOf and passes the same text as the
        // excerpt.
        recordSecurityHits(config, "hitl_card", toolName, toolCallId,
                ToolkitContentTrust.injectionSignalsOf(rawText), rawText);
    }

    /**
     * 安全命中留痕：无命中不写，留痕失败只记日志、不影响主链路。
     */
    public void recordSecurityHits(CopilotReActConfig config, String source, String toolName,
                                    String toolCallId, List<String> signals, String excerpt) {
        // Writes nothing when there are no signals or no service, so only hits leave a record.
        if (securityEventService == null || signals == null || signals.isEmpty()) {
            return;
        }
        // Write errors are logged and swallowed, so a failed trace never stops the tool call.
        try {
            securityEventService.record(new CopilotSecurityEventService.HitContext(config.getTaskId(),
                            config.getOrgId(), config.getOperatorId(), source, toolName, toolCallId),
                    signals, excerpt);
        } catch (Exception e) {
            log.warn("[ReAct] 安全留痕写入异常（已忽略）: taskId={}, source={}, error={}",
                    config.getTaskId(), source, e.getMessage());
        }
    }

    // -------- 私有辅助 --------

    /** 取消/拒绝语义的人机交互回答（非转向）判定：null 或含"已拒绝"/"已取消"回执。 */
    private static boolean isConfirmRejected(String answer) {
        // This is a plain substring check; any answer that contains either phrase counts as a
        // rejection, as does null.
        return answer == null || answer.contains("已拒绝") || answer.contains("已取消");
    }

    /**
     * 构建挂卡转向的回执：告知模型用户未完成本次交互并下了新指令，按新指令重新决策。
     */
    private ToolCallResult buildSteerReceipt(String interactionType, String steerText, String taskId) {
        // Each interaction type gets its own instruction, such as not to run the operation or not
        // to create the job; an unknown type gets only the generic prefix and the steer text.
        String receipt = switch (interactionType) {
            case "clarification" ->
                    "【用户未回答本问题，改下了新指令】" + steerText
                    + "\n若新指令仍不足以推进，按最合理假设继续并在答复中标注假设。";
            case "sensitive_confirm" ->
                    "【用户未确认本次操作并改下了新指令】" + steerText
                    + "\n不得执行本次敏感操作，按新指令重新决策。";
            case "business_interaction" ->
                    "【用户未完成业务操作，改下了新指令】" + steerText
                    + "\n业务页面操作已放弃，按新指令继续。";
            case "schedule_confirm" ->
                    "【用户未确认定时任务并改下了新指令】" + steerText
                    + "\n不得创建该定时任务，按新指令重新决策。";
            default -> "【用户未回答本次交互，改下了新指令】" + steerText;
        };
        log.info("[HITL] 挂卡转向处置: taskId={}, interactionType={}", taskId, interactionType);
        // It returns success so that the new instruction reaches the model as an ordinary tool
        // result.
        return ToolCallResult.success(receipt);
    }

    /**
     * 澄清题目清洗：剔除非对象项与无题面文本的项，题面与 id 取去除首尾空白后的文本，
     * 选项经 {@link #sanitizeAskUserOptions} 清洗。
     */
    private static List<Map<String, Object>> sanitizeAskUserQuestions(String taskId, Object raw) {
        // The list keeps the input order; an empty result still lets the caller emit a card.
        List<Map<String, Object>> cleaned = new ArrayList<>();
        if (!(raw instanceof List<?> list)) {
            log.warn("[HITL] ask_user 的 questions 不是列表，按无问题发卡: taskId={}, 实际={}", taskId,
                    raw == null ? "null" : raw.getClass().getName());
            return cleaned;
        }
        for (Object item : list) {
            // Non-map items, including null, are dropped with a warning and the remaining
            // questions are kept.
            if (!(item instanceof Map<?, ?> q)) {
                log.warn("[HITL] ask_user 丢弃一个非对象的问题项: taskId={}, 实际={}", taskId,
                        item == null ? "null" : item.getClass().getName());
                continue;
            }
            // Only string, number or boolean question text counts; whitespace-only text trims to
            // empty and the item is dropped.
            String text = textualValue(q.get("question"));
            if (text.isEmpty()) {
                log.warn("[HITL] ask_user 丢弃一个没有问题文本的项: taskId={}, 键={}", taskId,
                        q.keySet());
                continue;
            }
            Map<String, Object> question = new LinkedHashMap<>();
            // An id is copied only when it is non-empty after trimming, so questions without one
            // carry no id key.
            String id = textualValue(q.get("id"));
            if (!id.isEmpty()) {
                question.put("id", id);
            }
            question.put("question", text);
            question.put("options", sanitizeAskUserOptions(taskId, q.get("options")));
            // Either spelling is accepted, but only a real Boolean TRUE counts; the string "true"
            // gives false.
            question.put("multi_select",
                    Boolean.TRUE.equals(q.get("multi_select")) || Boolean.TRUE.equals(q.get("multiSelect")));
            cleaned.add(question);
        }
        return cleaned;
    }

    /**
     * Cleans one question's options; a missing list gives no options, and a non-list is logged and
     * also gives none.
     */
    private static List<Map<String, Object>> sanitizeAskUserOptions(String taskId, Object raw) {
        List<Map<String, Object>> options = new ArrayList<>();
        if (raw == null) {
            return options;
        }
        if (!(raw instanceof List<?> list)) {
            log.warn("[HITL] ask_user 的 options 不是列表，该题只留自定义输入: taskId={}, 实际={}", taskId,
                    raw.getClass().getName());
            return options;
        }
        for (Object item : list) {
            if (item instanceof Map<?, ?> o) {
                String label = textualValue(o.get("label"));
                String value = textualValue(o.get("value"));
                // The label falls back to the value, for example {value:"a"} gives label "a" and
                // value "a".
                if (label.isEmpty()) {
                    label = value;
                }
                // An option whose label and value are both empty is dropped.
                if (label.isEmpty()) {
                    log.warn("[HITL] ask_user 丢弃一个无法显示文本的选项: taskId={}, 键={}", taskId,
                            o.keySet());
                    continue;
                }
                // The value falls back to the label, so {label:"Yes"} gives value "Yes".
                options.add(optionOf(label, value.isEmpty() ? label : value));
                continue;
            }
            // 字符串/数字/布尔项：同时作为展示与回传值
            String text = textualValue(item);
            if (!text.isEmpty()) {
                options.add(optionOf(text, text));
            }
        }
        return options;
    }

    /**
     * The insertion-ordered map keeps label before value in the serialized option.
     */
    private static Map<String, Object> optionOf(String label, String value) {
        Map<String, Object> option = new LinkedHashMap<>();
        option.put("label", label);
        option.put("value", value);
        return option;
    }

    /**
     * Strings are trimmed, numbers and booleans are turned into strings (1.0 gives "1.0"), and
     * anything else, including null, gives an empty string.
     */
    private static String textualValue(Object v) {
        if (v instanceof String s) {
            return s.trim();
        }
        if (v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        return "";
    }
}
