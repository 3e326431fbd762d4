/*
 * Builds the text the ReAct loop injects back into the conversation: nudges for empty replies and
 * tripped failure fuses, receipts for malformed or unknown tool calls, and forced-continuation
 * prompts driven by plan item status. Tool receipts read the ToolRegistry. The available-tool list
 * prefers the active definitions, while name suggestions scan all definitions, and each name is
 * shown with its category in parentheses. renumberReferences is the one mutating helper: it
 * rewrites a ToolCallResult in place and returns a running counter that the caller must pass back
 * next round, so citation numbers stay continuous across rounds. Everything is static and holds no
 * state.
 */
package com.telletro.infra.harness.copilot.engine;

import com.telletro.infra.harness.copilot.dto.CopilotPlanItemDto;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolDefinition;
import com.telletro.infra.harness.toolkit.ToolReference;
import com.telletro.infra.harness.toolkit.ToolRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ReAct 循环的「执行收据」与结构化提示构造——纯字符串/结构化数据。
 *
 * 统一管理各轮注入消息的「【系统...】」前缀。
 *
 */
public final class CopilotReActReceiptSupport {

    /** 未知工具名时附带的最近似可用工具建议数量上限。 */
    private static final int TOOL_SUGGEST_LIMIT = 5;

    /** 模型既无结论也未调用任何工具时的提醒。 */
    public static final String EMPTY_RESPONSE_NUDGE =
            "【系统】上一轮没有产出任何可见回复或工具调用。请直接给出结论，或调用具体工具推进任务；不要只输出思考内容。";

    /** 工具失败熔断后的提示，要求模型不再调用工具、直接给出面向用户的说明。 */
    public static String buildFailureFuseNudge(String fuseReceipt) {
        // The fuse receipt comes first, under the same prefix as every injected message, followed
        // by a fixed instruction naming the three sections the user-facing reply must cover.
        return "【系统】" + fuseReceipt
                + "\n从现在起不要再调用任何工具：本轮只允许输出一段面向用户的说明，"
                + "讲清【当前卡点】【已确认的事实】【建议的下一步】"
                + "（需要用户动手的部分请写清在哪里操作）。";
    }

    // ── 非法调用收据 ────

    /**
     * 工具调用缺少工具名时的收据：列出已解析到的参数键，并给出当前可用工具清单。
     */
    public static String missingToolNameReceipt(ToolRegistry registry, Map<String, Object> args) {
        StringBuilder sb = new StringBuilder("工具调用未执行：响应里没有携带工具名（function.name 缺失）。");
        // Keys are listed only when some arguments were parsed, so a call with no arguments gets
        // just the tool list.
        if (args != null && !args.isEmpty()) {
            sb.append("已解析到的参数键：").append(args.keySet()).append("。");
        }
        sb.append("请重新发起一次完整、明确带工具名的调用，或从当前可用工具中选择：")
                .append(joinToolNames(activeToolNames(registry)));
        return sb.toString();
    }

    /**
     * 不存在的工具名的收据：
     * - 列出最近似的已知名（前缀、子串命中），带 {@code (分组)}；
     * - 提示先用 list_tool_catalog 查看目录、再用 load_tools 加载后调用。
     */
    public static String unknownToolReceipt(ToolRegistry registry, String toolName) {
        // Suggestions come from the whole registry, not only the active view, so a tool that is
        // registered but not loaded can still be offered.
        List<String> candidates = suggestTools(registry, toolName);

        StringBuilder sb = new StringBuilder("工具不存在: ").append(toolName).append("。");

        // With no candidates the receipt goes straight to the catalog-then-load instruction.
        if (!candidates.isEmpty()) {
            sb.append("最接近的可用工具：").append(joinToolNames(candidates)).append("；");
        }

        sb.append("请勿继续猜测工具名：若上表已含目标工具请直接调用（括号内为分组），"
                + "否则先调用 list_tool_catalog 查看目录、再用 load_tools 加载后调用。");
        return sb.toString();
    }

    /**
     * 候选工具建议：前缀命中优先，其次子串包含（双向），截断到上限。
     */
    private static List<String> suggestTools(ToolRegistry registry, String toolName) {
        // Matching is case-insensitive through Locale.ROOT lowercasing; for input read_File, a
        // tool named read_file is skipped by the equality check, read_file_lines lands in the
        // prefix list, and file lands in the contains list because the needle contains it.
        String needle = toolName.toLowerCase(Locale.ROOT);
        List<String> prefixMatches = new java.util.ArrayList<>();
        List<String> containsMatches = new java.util.ArrayList<>();

        for (ToolDefinition definition : registry.listDefinitions()) {
            String name = definition.getName();
            if (name == null || name.equalsIgnoreCase(toolName)) {
                continue; // null 名不能喂给 toLowerCase；与自身同名的候选无信息量
            }
            String lowered = name.toLowerCase(Locale.ROOT);
            if (lowered.startsWith(needle)) {
                prefixMatches.add(displayToolName(definition));
            } else if (lowered.contains(needle) || needle.contains(lowered)) {
                containsMatches.add(displayToolName(definition));
            }
        }

        // Prefix hits are kept first; contains hits only fill the slots left below
        // TOOL_SUGGEST_LIMIT.
        List<String> suggestions = new java.util.ArrayList<>(prefixMatches);
        for (String candidate : containsMatches) {
            if (suggestions.size() >= TOOL_SUGGEST_LIMIT) {
                break;
            }
            suggestions.add(candidate);
        }
        // The prefix list alone may exceed the limit, so the result is cut here; with 7 prefix
        // hits and 2 contains hits, no contains hit is added and the first 5 prefix hits are
        // returned.
        return suggestions.size() > TOOL_SUGGEST_LIMIT
                ? suggestions.subList(0, TOOL_SUGGEST_LIMIT) : suggestions;
    }

    /**
     * 当前激活面的工具名清单。
     * 激活视图为空时退回全注册表，避免给模型一张空清单。
     */
    private static List<String> activeToolNames(ToolRegistry registry) {
        List<ToolDefinition> definitions = registry.listActiveDefinitions();
        if (definitions.isEmpty()) {
            definitions = registry.listDefinitions();
        }
        List<String> names = new java.util.ArrayList<>();
        for (ToolDefinition definition : definitions) {
            // Definitions without a name are dropped rather than shown as null.
            if (definition.getName() != null) {
                names.add(displayToolName(definition));
            }
        }
        return names;
    }

    private static String displayToolName(ToolDefinition definition) {
        // Tools without a category show the bare name, so the same tool renders as search or
        // search(web) depending on its category.
        return definition.getCategory() != null
                ? definition.getName() + "(" + definition.getCategory() + ")"
                : definition.getName();
    }

    private static String joinToolNames(List<String> names) {
        // A null or empty list renders as a placeholder, so the receipt never ends on a dangling
        // colon.
        return (names == null || names.isEmpty()) ? "（无）" : String.join("、", names);
    }

    /**
     * 强制继续提示：计划未完成时催模型继续执行。
     * 默认是普通续跑；若当前正是用户中途改指令后的续跑（见重载），走「指令已变更 → 先重排计划」语义。
     */
    public static String buildContinuationMessage(List<CopilotPlanItemDto> planItems, int continuationCount) {
        return buildContinuationMessage(planItems, continuationCount, false);
    }

    /**
     * 强制继续提示。
     *
     * {@code steeredThisRound=false} 时为普通续跑：计划未完成，继续执行剩余步骤。
     * {@code steeredThisRound=true} 时为「用户中途改指令后的续跑」：用户在执行过程中下了新目标，
     * 旧计划不再默认有效 → 注入"先重排计划、按最新指令执行"。
     */
    public static String buildContinuationMessage(List<CopilotPlanItemDto> planItems,
                                                   int continuationCount,
                                                   boolean steeredThisRound) {
        // Only items whose status is exactly pending or in_progress count; any other status,
        // completed included, is left out of both the listing and the next-step choice.
        List<CopilotPlanItemDto> pending = planItems.stream()
                .filter(i -> "pending".equals(i.getStatus()) || "in_progress".equals(i.getStatus()))
                .toList();

        // Steered rounds reuse the same pending list but skip choosing a single next step.
        if (steeredThisRound) {
            return buildSteerAwareContinuationMessage(pending, continuationCount);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(String.format(
                "【系统强制继续 - 第 %d 次】你还没有完成所有计划项，禁止输出总结。\n",
                continuationCount));
        sb.append(String.format("以下 %d 个步骤仍未完成：\n", pending.size()));
        for (CopilotPlanItemDto item : pending) {
            String statusDesc = "in_progress".equals(item.getStatus()) ? "进行中" : "待执行";
            sb.append(String.format("  - [%s] %s (%s)\n", item.getId(), item.getTitle(), statusDesc));
        }

        // An in_progress item is preferred; otherwise the first pending item in plan order is
        // taken.
        CopilotPlanItemDto nextItem = pending.stream()
                .filter(i -> "in_progress".equals(i.getStatus()))
                .findFirst()
                .orElse(pending.getFirst());

        // An in-progress item gets a plain continue instruction, while a pending one is told to be
        // set to in_progress through update_plan_item first.
        String nextAction = "in_progress".equals(nextItem.getStatus())
                ? String.format("当前正在进行 \"%s\"，请立即用工具继续完成此步骤。", nextItem.getTitle())
                : String.format("请立即开始执行 \"%s\"，先调用 update_plan_item 将状态设为 in_progress，然后使用对应工具完成。",
                nextItem.getTitle());

        sb.append("\n").append(nextAction).append("\n\n");
        sb.append("重要规则：你必须调用工具来执行操作，不要输出任何总结、汇报或解释文本。");
        sb.append("完成当前步骤后使用 update_plan_item 更新状态为 completed，然后继续下一个待执行步骤。");
        return sb.toString();
    }

    /**
     * 用户中途改指令后的续跑提示。
     * 明确告诉模型「旧计划不再默认有效」，要求它先 get_plan 看当前计划、按最新指令重排
     * （add_plan_item / update_plan_item / remove_plan_item），再执行，而不是沿用旧清单机械往前走。
     */
    private static String buildSteerAwareContinuationMessage(List<CopilotPlanItemDto> pending,
                                                              int continuationCount) {
        // Unlike the plain continuation, no next step is named; the model is told to rebuild the
        // plan via get_plan before acting.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(
                "【系统继续 - 第 %d 次】用户在执行过程中改下了新指令，以下计划项尚未完成：\n",
                continuationCount));
        for (CopilotPlanItemDto item : pending) {
            String statusDesc = "in_progress".equals(item.getStatus()) ? "进行中" : "待执行";
            sb.append(String.format("  - [%s] %s (%s)\n", item.getId(), item.getTitle(), statusDesc));
        }
        sb.append("\n用户的最新指令已变更，以上旧计划不再默认有效。请先调用 get_plan 查看当前计划，");
        sb.append("按最新指令重排（必要时用 add_plan_item / update_plan_item 增改），");
        sb.append("再执行新计划中与最新指令相关的步骤；确已不再需要的步骤用 remove_plan_item 删掉，不得静默忽略。\n\n");
        sb.append("重要规则：以用户最新指令为准；不要机械执行与最新指令冲突的旧步骤。");
        return sb.toString();
    }

    /**
     * 跨轮引用合并：把本轮的引用按当前游标+1 起重编号，
     * 并同步改写 result.output 里的内联角标，返回重编号后的累计游标。
     *
     * <ul>
     *   <li>合并后 {@code result.references} 跨轮连续；</li>
     *   <li>{@code output} 里的 {@code [citation:N]} 角标统一加上游标偏移，与重编号后的引用对应。</li>
     * </ul>
     *
     * @param result           本轮工具结果（原地改写 references 与 output）
     * @param referenceCounter 上一轮合并后的累计游标
     * @return 合并本轮后的累计游标
     */
    public static int renumberReferences(ToolCallResult result, int referenceCounter) {
        // The list is changed in place, so the caller's reference objects carry the new indices.
        List<ToolReference> references = result.getReferences();

        // ① 本轮本地编号 → 跨轮累计编号
        for (int i = 0; i < references.size(); i++) {
            // Local position i becomes counter+i+1, so with a counter of 3 and two references the
            // indices become 4 and 5.
            references.get(i).setIndex(referenceCounter + i + 1);
        }

        // ② 同步改写正文里的内联角标 [citation:N]：每个角标编号都加上游标偏移
        String output = result.getOutput();
        // The contains check skips the regex pass for output that has no markers.
        if (output != null && output.contains("[citation:")) {
            java.util.regex.Matcher m = CITATION_MARKER.matcher(output);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                int oldIndex = Integer.parseInt(m.group(1));
                // Markers are 1-based per round like the local reference positions, so adding the
                // counter alone lines them up; with counter 3, [citation:2] becomes [citation:5],
                // matching the reference re-indexed to 5 above.
                int newIndex = referenceCounter + oldIndex;
                // quoteReplacement makes the replacement text literal for appendReplacement.
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(
                        "[citation:" + newIndex + "]"));
            }
            m.appendTail(sb);
            result.setOutput(sb.toString());
        }

        // The returned counter must be passed into the next round; three prior references plus two
        // new ones returns 5.
        return referenceCounter + references.size();
    }

    /** 与 references[].index（1-based）匹配的内联角标语法。 */
    private static final java.util.regex.Pattern CITATION_MARKER =
            java.util.regex.Pattern.compile("\\[citation:(\\d+)]");

    /**
     * Only static helpers exist, so instantiation is blocked.
     */
    private CopilotReActReceiptSupport() {
    }
}
