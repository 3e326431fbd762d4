/*
 * Carries the result of parsing one round of LLM plan output: the accepted drafts, how many raw
 * candidates were seen, and readable notes, or else a single failure reason. failure() and
 * parsed() are the two outcomes. Builder lets the parser count each candidate with raw(), add
 * accepted ones with draft(), and collect notes as it goes, and build() always produces the
 * success form. A non-null failure means the drafts and notes are empty and rawCount is 0.
 */
package com.telletro.infra.harness.copilot.assistant.support;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析 LLM 产出得到的规划候选，以及对这轮产出是否可用的判定。
 *
 * @param drafts   解析通过的规划候选（failure 非空时为空）
 * @param rawCount 原始候选条数（失败路径为 0）
 * @param notes    解析层的人话备注；failure 时为空
 * @param failure  非空=本轮没解析出可用产出（附人话原因）；为空=解析成功
 */
public record AssistantPlanOutput(List<AssistantPlanDraft> drafts,
                                  int rawCount,
                                  List<String> notes,
                                  String failure) {

    /** 失败路径：无候选 + 人话原因。 */
    public static AssistantPlanOutput failure(String reason) {
        // List.of() gives immutable empty lists, so failure results have no null lists and cannot
        // be changed later.
        return new AssistantPlanOutput(List.of(), 0, List.of(), reason);
    }

    /**
     * 成功路径工厂：候选与备注做不可变拷贝，failure 为空。
     */
    public static AssistantPlanOutput parsed(List<AssistantPlanDraft> drafts,
                                             int rawCount,
                                             List<String> notes) {
        // List.copyOf makes immutable copies, so later changes to the builder's lists do not reach
        // the result. It throws NullPointerException if a list or any element is null.
        return new AssistantPlanOutput(List.copyOf(drafts), rawCount, List.copyOf(notes), null);
    }

    /** 累积式构造器：解析过程中边解析边记账。 */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private final List<AssistantPlanDraft> drafts = new ArrayList<>();
        private final List<String> notes = new ArrayList<>();
        private int rawCount;

        /** 记一条原始候选（不论通过与否）。 */
        public Builder raw() {
            // Counts every candidate, including rejected ones, so rawCount minus drafts.size() is
            // the number rejected. For example, 5 raw and 3 drafts means 2 were rejected.
            rawCount++;
            return this;
        }

        public int rawCount() {
            return rawCount;
        }

        public Builder draft(AssistantPlanDraft draft) {
            drafts.add(draft);
            return this;
        }

        /**
         * 记人话备注：非空即入，空白不记。
         */
        public Builder note(String note) {
            // null and whitespace-only notes are skipped, so every stored note has visible text.
            if (note != null && !note.isBlank()) {
                notes.add(note);
            }
            return this;
        }

        public AssistantPlanOutput build() {
            return AssistantPlanOutput.parsed(drafts, rawCount, notes);
        }
    }
}
