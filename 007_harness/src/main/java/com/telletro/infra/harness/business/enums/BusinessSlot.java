/*
 * Maps the seven fixed value columns of BusinessRecordEntity onto enum constants, each pairing a
 * Kind with a getter and a setter. The setter lambdas send every write through the Kind's cast, so
 * write both converts and stores in one step and throws when the value cannot be held. Kind also
 * drives lookups: ofKind and capacity select slots by kind, while column and of translate between
 * a constant and its lower-case column name.
 */
package com.telletro.infra.harness.business.enums;

import com.telletro.infra.harness.business.entity.BusinessRecordEntity;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 业务功能可配置字段的固定槽位清单。
 *
 * <p>运行期字段值经 {@link Kind#cast} 规则化后写入槽位（存哪个槽由枚举决定）。</p>
 *
 * <p>单功能容量：字符串 3 + 数值 2 + 日期 2。</p>
 */
@Getter
@AllArgsConstructor
public enum BusinessSlot {

    /**
     * Every setter passes the raw value through Kind.text, decimal or date before storing, so a
     * blank string clears the column to null.
     */
    SLOT_STR_1(Kind.STR, BusinessRecordEntity::getSlotStr1, (record, value) -> record.setSlotStr1(Kind.text(value))),
    SLOT_STR_2(Kind.STR, BusinessRecordEntity::getSlotStr2, (record, value) -> record.setSlotStr2(Kind.text(value))),
    SLOT_STR_3(Kind.STR, BusinessRecordEntity::getSlotStr3, (record, value) -> record.setSlotStr3(Kind.text(value))),

    SLOT_NUM_1(Kind.NUM, BusinessRecordEntity::getSlotNum1, (record, value) -> record.setSlotNum1(Kind.decimal(value))),
    SLOT_NUM_2(Kind.NUM, BusinessRecordEntity::getSlotNum2, (record, value) -> record.setSlotNum2(Kind.decimal(value))),

    SLOT_DATE_1(Kind.DATE, BusinessRecordEntity::getSlotDate1, (record, value) -> record.setSlotDate1(Kind.date(value))),
    SLOT_DATE_2(Kind.DATE, BusinessRecordEntity::getSlotDate2, (record, value) -> record.setSlotDate2(Kind.date(value)));

    /**
     * 槽位的数据性质。
     */
    @Getter
    @AllArgsConstructor
    public enum Kind {

        /** 描述性字符串。 */
        STR("文本", 255) {
            @Override
            public Object cast(Object rawValue) {
                if (rawValue == null || (rawValue instanceof String s && s.isBlank())) {
                    return null;
                }
                // 规则化：非字符串按字符串存，超长直接拒绝（不截断）
                String text = rawValue instanceof String s ? s : String.valueOf(rawValue);
                // The limit is the 255 passed to STR's constructor, so 255 characters pass and 256
                // throw.
                if (text.length() > getMaxValueLength()) {
                    throw new IllegalArgumentException(
                            "文本值长度 " + text.length() + " 超过槽位上限 " + getMaxValueLength());
                }
                return text;
            }
        },

        /** 数值。 */
        NUM("数值", 0) {
            @Override
            public Object cast(Object rawValue) {
                if (rawValue == null || (rawValue instanceof String s && s.isBlank())) {
                    return null;
                }
                // Non-blank input goes through toDecimal, so any unparsable text surfaces as
                // IllegalArgumentException.
                return toDecimal(rawValue);
            }
        },

        /** 日期时间。 */
        DATE("日期", 0) {
            @Override
            public Object cast(Object rawValue) {
                if (rawValue == null || (rawValue instanceof String s && s.isBlank())) {
                    return null;
                }
                return toDate(rawValue);
            }
        },

        /** 不可搜索：没有对应的槽位列，空值以外一律拒绝。 */
        NONE("不可搜索", 0) {
            @Override
            public Object cast(Object rawValue) {
                if (rawValue == null || (rawValue instanceof String s && s.isBlank())) {
                    return null;
                }
                // This is an IllegalStateException, unlike the IllegalArgumentException the other
                // kinds throw, so a caller that catches only the latter lets this one propagate.
                throw new IllegalStateException("NONE 类型没有对应的槽位列");
            }
        };

        /** 展示与报错用的中文名。 */
        private final String label;

        /** 仅 STR 使用：值长度上限。 */
        private final int maxValueLength;

        /** 唯一的规则化入口：把任意入参转成槽位可承载的值，不可承载即抛错；空值返回 null。 */
        public abstract Object cast(Object rawValue);

        // 分型侧工具：只做本型规则化
        public static String text(Object rawValue) {
            // The downcast cannot fail because STR.cast returns only null or a String; decimal and
            // date rely on the same property of their kinds.
            return (String) STR.cast(rawValue);
        }

        public static BigDecimal decimal(Object rawValue) {
            return (BigDecimal) NUM.cast(rawValue);
        }

        public static Date date(Object rawValue) {
            return (Date) DATE.cast(rawValue);
        }

        private static BigDecimal toDecimal(Object rawValue) {
            if (rawValue instanceof BigDecimal bigDecimal) {
                return bigDecimal;
            }
            if (rawValue instanceof Number number) {
                // Going through toString keeps the decimal form, so a Double 0.1 becomes 0.1
                // rather than its binary expansion.
                return new BigDecimal(number.toString());
            }
            try {
                // Text is trimmed first, so " 12.50 " parses to 12.50, while "abc" raises
                // NumberFormatException, which is rethrown as IllegalArgumentException.
                return new BigDecimal(String.valueOf(rawValue).trim());
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("数值槽位收到非数值: " + rawValue);
            }
        }

        private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        private static Date toDate(Object rawValue) {
            if (rawValue instanceof Date date) {
                return date;
            }
            if (rawValue instanceof Number number) {
                // Any Number is read as epoch milliseconds via longValue, so any fractional part
                // is dropped.
                return new Date(number.longValue());
            }
            String text = String.valueOf(rawValue).trim();
            try {
                // 文本只接收 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss，其余拒收
                if (text.length() <= 10) {
                    return Date.from(
                            LocalDate.parse(text, DATE_FORMAT).atStartOfDay(ZoneId.systemDefault()).toInstant());
                }
                return Date.from(
                        LocalDateTime.parse(text, DATE_TIME_FORMAT).atZone(ZoneId.systemDefault()).toInstant());
            } catch (DateTimeParseException exception) {
                throw new IllegalArgumentException("日期槽位收到无法解析的值: " + text);
            }
        }
    }

    private final Kind kind;
    /**
     * SFunction is the serializable getter type that MyBatis-Plus lambda wrappers take; write uses
     * only the setter.
     */
    private final SFunction<BusinessRecordEntity, Object> getter;
    private final BiConsumer<BusinessRecordEntity, Object> setter;

    /** 槽位的列名（枚举名小写）。 */
    public String column() {
        // For example SLOT_NUM_2 yields "slot_num_2", and of performs the reverse.
        return name().toLowerCase();
    }

    /**
     * 按列名反查槽位。
     * 未识别或为空时返回 null。
     */
    public static BusinessSlot of(String column) {
        if (column == null || column.isBlank()) {
            return null;
        }
        // Uppercasing lets " slot_date_1" resolve to SLOT_DATE_1.
        String normalized = column.trim().toUpperCase();
        for (BusinessSlot slot : values()) {
            if (slot.name().equals(normalized)) {
                return slot;
            }
        }
        return null;
    }

    /** 单功能某类槽位的容量上限。 */
    public static int capacity(Kind kind) {
        // Counts constants rather than storing a number: STR gives 3, NUM and DATE give 2 each,
        // and NONE gives 0.
        int count = 0;
        for (BusinessSlot slot : values()) {
            if (slot.kind == kind) {
                count++;
            }
        }
        return count;
    }

    /** 取某类别的全部槽位。 */
    public static List<BusinessSlot> ofKind(Kind kind) {
        // Returns a new mutable list in declaration order, e.g. SLOT_STR_1, SLOT_STR_2, SLOT_STR_3
        // for STR; NONE yields an empty list.
        List<BusinessSlot> list = new ArrayList<>();
        for (BusinessSlot slot : values()) {
            if (slot.kind == kind) {
                list.add(slot);
            }
        }
        return list;
    }

    /** 规则化后把值写进对应槽（写哪个槽由枚举静态决定）。 */
    public void write(BusinessRecordEntity record, Object rawValue) {
        // The setter lambda does the casting, so an unconvertible value throws before assignment
        // and leaves the record's column unchanged.
        this.setter.accept(record, rawValue);
    }
}
