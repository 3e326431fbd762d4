/*
 * Runs the "codemode" tool, which lets the model run a JS script that calls other active tools.
 * executeCodeModeTool checks the script argument and the admin switch, then resolves timeout and
 * call limits through CodeModeConfig. It hands the script and the filtered tool set from
 * callableToolNames to the sandbox service. It emits start, per-inner-call and end events through
 * the emit context, all tagged with the same codeModeCallId. A failed run is turned into a receipt
 * listing the error, any partial output and the tools already called, so the next turn can change
 * strategy.
 */
package com.telletro.infra.harness.copilot.engine;

import com.telletro.infra.harness.copilot.codemode.CodeModeConfig;
import com.telletro.infra.harness.copilot.codemode.CodeModeInnerCall;
import com.telletro.infra.harness.copilot.codemode.CodeModeRequest;
import com.telletro.infra.harness.copilot.codemode.CodeModeResult;
import com.telletro.infra.harness.copilot.codemode.CodeModeSandboxService;
import com.telletro.infra.harness.copilot.engine.bean.CopilotEmitContext;
import com.telletro.infra.harness.copilot.engine.bean.CopilotReActConfig;
import com.telletro.infra.harness.enums.SystemConfigKey;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolDefinition;
import com.telletro.infra.harness.toolkit.ToolExecutor;
import com.telletro.infra.harness.toolkit.ToolRegistry;
import com.telletro.infra.harness.toolkit.ToolRoutingSupport;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * CodeMode（脚本化编排）工具执行集成点。
 *
 * <p>ReAct 主循环把 {@code codemode} 当作一个普通工具交给模型——模型要批量编排就显式调用 {@code codemode}，
 * 传入一段 JS 脚本。
 *
 * <p>脚本在沙箱里运行，在脚本内 {@code await tools.<工具名>(入参)} 就能调<b>当前已激活</b>的工具
 * （不含 codemode 自身、subagent、meta 工具与 HITL 工具）。每次内部调用都会推送事件到前端。
 *
 * <p><b>全局开关</b>：管理员可通过系统配置关闭 CodeMode，关闭后分发处会拒绝执行。
 */
@Slf4j
@Component
public class CopilotCodeModeToolExecutor {

    /** CodeMode 在 ReAct 工具列表里的固定工具名：模型显式调用它来编排脚本。 */
    public static final String TOOL_NAME = "codemode";

    /** 失败回执里列出“已调用工具”的最多条数，防止回执过长。 */
    private static final int MAX_CALLED_LIST = 20;

    /**
     * Runs the script and reports its termination, output, error and inner calls.
     */
    @Autowired
    private CodeModeSandboxService sandboxService;

    /**
     * Supplies the enabled switch and turns requested timeout and call limits into the values
     * actually used.
     */
    @Autowired
    private CodeModeConfig codeModeConfig;

    /**
     * Used here only to recognise subagent tool names so they can be excluded.
     */
    @Autowired
    private CopilotSubAgentToolExecutor subAgentToolExecutor;

    /**
     * 判断工具名是否即为 CodeMode 的脚本化编排工具 {@code codemode}（模型显式调用它来批量编排工具）。
     */
    public boolean isCodeModeTool(String toolName) {
        return TOOL_NAME.equals(toolName);
    }

    /**
     * 查询管理员全局开关：CodeMode 是否启用。
     */
    public boolean isEnabled() {
        return codeModeConfig.isEnabled();
    }

    /**
     * 计算 {@code codemode} 脚本内可调用的工具集合：当前已激活的普通可见工具，排除不该被脚本穿透的类别。
     *
     * <p><b>始终排除</b>：
     * <ul>
     *   <li>{@code codemode} 自身——禁止嵌套递归；</li>
     *   <li>subagent 工具；</li>
     *   <li>AgentScope meta 工具；</li>
     *   <li>人类门禁工具——不能在 {@code codemode} 内静默绕过人工审批。</li>
     * </ul>
     */
    public Set<String> callableToolNames(ToolRegistry registry) {
        // Insertion order follows the registry listing, and the same name listed twice appears
        // once.
        Set<String> names = new LinkedHashSet<>();
        if (registry == null) return names;
        for (ToolDefinition definition : registry.listActiveDefinitions()) {
            // Definitions without a usable name are skipped and can never be called from a script.
            if (definition == null || definition.getName() == null || definition.getName().isBlank()) continue;
            String name = definition.getName();
            if (isCodeModeTool(name)) continue;
            if (subAgentToolExecutor.isSubagentTool(name)) continue;
            if (ToolRoutingSupport.isMetaTool(name)) continue;
            if (registry.isHitl(name)) continue;
            names.add(name);
        }
        return names;
    }

    /**
     * 执行一次 {@code codemode} 脚本（模型显式调用 {@code codemode(script=...)} 时由 ReAct 分发触发）。
     *
     * <p>{@code toolCallId} 为本次 {@code codemode} 工具调用的 id：emit CodeMode 内部调用事件时
     * 作为 {@code codeModeCallId} 回填，用于把内部调用归到本次编排。
     */
    public ToolCallResult executeCodeModeTool(CopilotReActConfig config, ToolRegistry registry,
                                              ToolExecutor toolExecutor, String toolCallId, Map<String, Object> args,
                                              CopilotEmitContext emitter) {
        // A missing args map and a missing "script" key are both read through the same str helper
        // before the blank check.
        String script = CopilotReActArgSupport.str(args == null ? null : args.get("script"));
        if (script.isBlank()) {
            return ToolCallResult.failure("codemode 需要 script 参数（JS 脚本文本）。"
                    + "脚本里用 await tools.<工具名>(参数对象) 调用工具，结果必须用 return 返回。");
        }

        // 全局开关拦截：注册表可能仍携带 codemode 工具定义，运行态再查一次开关，给出明确的回执。
        if (!isEnabled()) {
            log.warn("[CodeMode] 开关已关闭但任务注册表仍带该工具，拒绝执行: taskId={}",
                    config != null ? config.getTaskId() : null);
            return ToolCallResult.failure("CodeMode 脚本编排已被管理员关闭（系统配置「"
                    + SystemConfigKey.CODEMODE_ENABLED.getTitle()
                    + "」）。请改用普通工具调用完成任务。");
        }

        // The model may ask for its own timeout and call limit; the values that are used, reported
        // and put into the request are the ones codeModeConfig returns.
        int timeoutSeconds = codeModeConfig.timeoutSeconds(intArg(args.get("timeoutSeconds")));
        int maxToolCalls = codeModeConfig.maxToolCalls(intArg(args.get("maxToolCalls")));
        // Without a tool call ID, every such run uses the fixed "codemode" ID, so their inner-call
        // events cannot be told apart by ID.
        String codeModeCallId = (toolCallId != null && !toolCallId.isBlank()) ? toolCallId : TOOL_NAME;

        // The start event goes out before execution, so the frontend sees it ahead of the
        // inner-call events that the callback emits during the run.
        emitter.emitCodeModeStart(codeModeCallId, timeoutSeconds, maxToolCalls, args);
        CodeModeRequest request = new CodeModeRequest(script, timeoutSeconds, maxToolCalls, codeModeCallId);
        long codeModeStartedAt = System.nanoTime();
        CodeModeResult result = sandboxService.execute(
                registry,
                toolExecutor,
                request,
                callableToolNames(registry),
                call -> emitter.emitCodeModeCall(codeModeCallId, call, definitionOf(registry, call.toolName())));
        // The sandbox's own timing is preferred; if it reports zero or less, wall-clock time is
        // used, e.g. 2_500_000_000 ns elapsed gives 2500 ms.
        long codeModeElapsedMs = result.elapsedMillis() > 0
                ? result.elapsedMillis()
                : (System.nanoTime() - codeModeStartedAt) / 1_000_000L;
        // The same list feeds the end event, the log count (0 when null) and the failure receipt.
        List<CodeModeInnerCall> calls = result.calls();
        emitter.emitCodeModeEnd(codeModeCallId, result.termination().name(), result.isSuccess(),
                result.output(), result.errorMessage(), CodeModeInnerCall.toEventData(calls), codeModeElapsedMs);
        log.info("[CodeMode] 脚本执行结束: taskId={}, termination={}, 内部工具调用={} 次, 耗时={}ms",
                config != null ? config.getTaskId() : null,
                result.termination(),
                calls == null ? 0 : calls.size(),
                codeModeElapsedMs);

        // 脚本未成功时返回带回执的普通失败结果
        return result.isSuccess()
                ? ToolCallResult.success(result.output())
                : ToolCallResult.failure(failureReceipt(result, calls));
    }

    /**
     * 拼装 CodeMode 失败回执：错误原因 + 脚本已产出的部分结果 + <b>已调用过的内部工具序列</b>。
     *
     * <p>回执里带出已调用过的内部工具序列（仅工具名，不带入参/输出以控体积），让下一轮能换策略：
     * 只补后半段、改脚本或改走普通工具路径，而不是原样重跑整段脚本。
     */
    private String failureReceipt(CodeModeResult result, List<CodeModeInnerCall> calls) {
        StringBuilder sb = new StringBuilder();
        // The receipt opens with the termination name and the error message, or a generic failure
        // text when the message is null or blank.
        sb.append("CodeMode 脚本未完成（").append(result.termination().name()).append("）：")
          .append(result.errorMessage() != null && !result.errorMessage().isBlank()
                  ? result.errorMessage() : "脚本执行失败。");
        if (result.output() != null && !result.output().isBlank()) {
            sb.append("\n脚本在被终止前已产出的部分结果：").append(result.output());
        }
        List<String> called = calledToolSequence(calls);
        if (!called.isEmpty()) {
            // The count is the full call total while the listed names may be cut off; 25 calls
            // show "共 25 次" with 20 names plus a remainder marker.
            sb.append("\n已经调用过的工具（按顺序，共 ").append(calls.size()).append(" 次）：")
              .append(String.join(" → ", called));
        }
        sb.append("\n请退化处理：把剩下的步骤用普通工具调用逐条完成；需要更多工具时先 list_tool_catalog / load_tools。"
                + "再次使用 codemode 必须改变脚本规模或内部调用次数，不要原样重跑。");
        return sb.toString();
    }

    /** 提取已调用工具序列（工具名顺序），超过 {@link #MAX_CALLED_LIST} 条时截断并注明余量。 */
    private List<String> calledToolSequence(List<CodeModeInnerCall> calls) {
        if (calls == null || calls.isEmpty()) return List.of();
        List<String> sequence = new ArrayList<>();
        for (CodeModeInnerCall call : calls) {
            // After 20 names the loop adds a single marker for the rest, e.g. 25 − 20 = 5, and
            // stops.
            if (sequence.size() >= MAX_CALLED_LIST) {
                sequence.add("…（其余 " + (calls.size() - MAX_CALLED_LIST) + " 次略）");
                break;
            }
            // Failed inner calls keep their place in the order but carry a failure suffix.
            sequence.add(call.success() ? call.toolName() : call.toolName() + "(失败)");
        }
        return sequence;
    }

    /** 查工具定义（用于 emit 内部调用事件时回填工具定义；找不到返 null）。 */
    private static ToolDefinition definitionOf(ToolRegistry registry, String toolName) {
        if (registry == null || toolName == null || toolName.isBlank()) {
            return null;
        }
        return registry.definitionOf(toolName);
    }

    /** 把 args 里的超时/上限参数宽松转成 int：缺省、null 或非法返回 0，由调用方经配置钳位。 */
    private static int intArg(Object value) {
        // Any numeric type is accepted and fractions are truncated, so 3.7 becomes 3.
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof String text && !text.isBlank()) {
            try {
                // Surrounding whitespace is allowed, so " 30 " gives 30; text such as "abc" falls
                // back to 0.
                return Integer.parseInt(text.strip());
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }
}
