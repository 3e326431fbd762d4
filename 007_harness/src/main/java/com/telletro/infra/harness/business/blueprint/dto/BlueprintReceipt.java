/*
 * Records the outcome of a blueprint import one unit at a time. Each Unit carries a section, code,
 * name, outcome and reason, with the section and outcome taken from the string constants in the
 * nested Section and Outcome classes. The four totals are separate fields that are not computed
 * from units, so whoever fills units must keep them in step. The units list starts empty, never
 * null.
 */
package com.telletro.infra.harness.business.blueprint.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 蓝图导入回执。
 *
 * <p>逐单元回报 created / failed / skipped,
 * 每条带 section、code、name、outcome、reason。
 */
@Data
public class BlueprintReceipt implements Serializable {

    private static final long serialVersionUID = 1L;

    private String blueprintCode;
    private String blueprintName;
    private String version;

    /**
     * These are plain counters with no link to the units list in this class, and they stay zero
     * until set.
     */
    private int totalUnits;
    private int createdCount;
    private int skippedCount;
    private int failedCount;

    private List<Unit> units = new ArrayList<>();

    /** 人读总结。 */
    private String message;

    /** 单个导入单元的回执。 */
    @Data
    public static class Unit implements Serializable {
        private static final long serialVersionUID = 1L;

        /** 所属通道：spec.domain / spec.item / business.group / business.function / business.field。 */
        private String section;
        /** 单元 code。 */
        private String code;
        /** 单元名称。 */
        private String name;
        /** created / skipped / failed。 */
        private String outcome;
        /** 原因。 */
        private String reason;
    }

    /** 回执结果常量。 */
    public static final class Outcome {
        /**
         * Outcome values are plain strings, so Unit.outcome must be compared with equals, not ==.
         */
        public static final String CREATED = "created";
        public static final String SKIPPED = "skipped";
        public static final String FAILED = "failed";
        private Outcome() {}
    }

    /** 回执通道常量。 */
    public static final class Section {
        /**
         * These values are the dotted section names that Unit.section holds, and the private
         * constructor keeps this a constants-only holder.
         */
        public static final String SPEC_DOMAIN = "spec.domain";
        public static final String SPEC_ITEM = "spec.item";
        public static final String BUSINESS_GROUP = "business.group";
        public static final String BUSINESS_FUNCTION = "business.function";
        public static final String BUSINESS_FIELD = "business.field";
        private Section() {}
    }
}
