/*
 * Holds the result of checking a blueprint before import. It carries lists of problems, notices
 * and compatibility notes, the category and function codes that already exist, have a mismatched
 * kind or are oversized, per-section unit counts and an importable verdict. Every list starts
 * empty rather than null, so a checker can append to it directly through the Lombok getters. The
 * nested DomainQuota reports category capacity.
 */
package com.telletro.infra.harness.business.blueprint.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 蓝图导入预检结果。
 *
 * <p>汇总问题项、提示项与兼容性标注，列出已存在的类目 / 函数 code、主子标记不匹配与体量超限的函数，
 * 并给出<b>可否导入</b>结论。
 */
@Data
public class BlueprintPrecheck implements Serializable {

    private static final long serialVersionUID = 1L;

    private String blueprintCode;
    /**
     * Defaults to false until a caller sets it; nothing in this class derives it from the problems
     * list.
     */
    private boolean importable;

    /** 问题项。 */
    private List<String> problems = new ArrayList<>();

    /** 提示项。 */
    private List<String> notices = new ArrayList<>();

    /** 兼容性标注。 */
    private List<String> compatNotes = new ArrayList<>();

    /** 域配额情况。 */
    private DomainQuota domainQuota;

    /** 蓝图所求但已存在的域类目 code。 */
    private List<String> existingCategoryCodes = new ArrayList<>();

    /** 蓝图所求但已存在的业务函数 code。 */
    private List<String> existingFunctionCodes = new ArrayList<>();

    /** 主子标记不匹配的函数 code。 */
    private List<String> kindMismatchFunctionCodes = new ArrayList<>();

    /** 体量超限的函数。 */
    private List<String> oversizedFunctions = new ArrayList<>();

    /**
     * Per-section unit counts of the checked blueprint, zero unless set.
     */
    private int specDomainCount;
    private int specItemCount;
    private int groupCount;
    private int functionCount;
    private int fieldCount;

    private String message;

    /**
     * 域配额：上限、已有数与所需数。
     */
    @Data
    public static class DomainQuota implements Serializable {
        private static final long serialVersionUID = 1L;
        private int maxCategories;
        private int existingCount;
        private int requiredCount;

        /** 配额缺口：existingCount + requiredCount 超出 maxCategories 的部分，未超出时为 0。 */
        public int shortage() {
            // For example, with max 10, existing 8 and required 5, this returns 3; with existing 2
            // it is −3, which is clamped to 0.
            return Math.max(0, existingCount + requiredCount - maxCategories);
        }
    }
}
