/*
 * Parses a quiet-hours window of two HH:mm times joined by a dash and tests whether a time falls
 * inside it. normalize is the strict path for saving a setting: bad format, out-of-range times and
 * equal ends throw IllegalArgumentException, and valid input comes back in canonical form.
 * inQuietPeriod is the lenient run-time path: it re-parses with the same pattern and returns false
 * for anything unreadable instead of throwing.
 */
package com.telletro.infra.harness.copilot.assistant.support;

import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 副驾免打扰时段（{@code HH:mm-HH:mm}）的解析与判定。
 *
 * <p>区间为半开区间 {@code [start, end)}，支持跨零点（{@code 23:00-07:00}），起止相同视为非法。</p>
 */
public final class AssistantQuietHours {

    /**
     * Each field must be exactly two digits, with optional whitespace around the times and the
     * dash, so '7:00-8:00' fails here while '25:00-07:00' matches and is only rejected later by
     * LocalTime.of.
     */
    private static final Pattern FORMAT = Pattern.compile("^\\s*(\\d{2}):(\\d{2})\\s*-\\s*(\\d{2}):(\\d{2})\\s*$");

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    private AssistantQuietHours() {
    }

    /**
     * 严格校验 + 规范化：合法返回 {@code HH:mm-HH:mm}（起止补零定宽），blank 返回 null（清除免打扰）。
     *
     * @throws IllegalArgumentException 格式非法 / 时刻越界 / 起止相同
     */
    public static String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        Matcher matcher = FORMAT.matcher(raw);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("免打扰时段格式非法，应为 HH:mm-HH:mm（如 23:00-07:00），当前: " + raw);
        }
        LocalTime start = parse(matcher.group(1), matcher.group(2), raw);
        LocalTime end = parse(matcher.group(3), matcher.group(4), raw);
        if (start.equals(end)) {
            throw new IllegalArgumentException("免打扰时段的起止时刻相同（" + raw + "）：请改成不同时刻，或清空这一栏表示不设免打扰");
        }
        // Re-formatting drops the whitespace the pattern allowed, so ' 23:00 - 07:00 ' is returned
        // as '23:00-07:00'.
        return start.format(TIME) + "-" + end.format(TIME);
    }

    /**
     * 给定时刻是否落在免打扰时段内（半开区间 {@code [start, end)}，跨零点友好）。
     * 空串/非法串/空时刻返回 false。
     */
    public static boolean inQuietPeriod(String quietHours, LocalTime at) {
        if (quietHours == null || quietHours.isBlank() || at == null) {
            return false;
        }
        Matcher matcher = FORMAT.matcher(quietHours);
        if (!matcher.matches()) {
            return false;
        }
        LocalTime start = safeParse(matcher.group(1), matcher.group(2));
        LocalTime end = safeParse(matcher.group(3), matcher.group(4));
        if (start == null || end == null) {
            return false;
        }
        // For 23:00-07:00 the start is not before the end, so the union below applies: 23:30 and
        // 06:59 match, while 07:00 and 12:00 do not.
        if (start.isBefore(end)) {
            // 同日区间：[start, end)
            return !at.isBefore(start) && at.isBefore(end);
        }
        // 跨零点区间：两段并集
        return !at.isBefore(start) || at.isBefore(end);
    }

    private static LocalTime parse(String hour, String minute, String raw) {
        try {
            return LocalTime.of(Integer.parseInt(hour), Integer.parseInt(minute));
        } catch (NumberFormatException | DateTimeException e) {
            throw new IllegalArgumentException("免打扰时段不是有效时刻（" + raw + "）：小时须 00-23、分钟须 00-59", e);
        }
    }

    private static LocalTime safeParse(String hour, String minute) {
        try {
            return LocalTime.of(Integer.parseInt(hour), Integer.parseInt(minute));
        } catch (NumberFormatException | DateTimeException e) {
            return null;
        }
    }
}
