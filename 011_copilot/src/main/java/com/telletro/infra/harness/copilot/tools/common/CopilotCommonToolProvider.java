/*
 * Provides AI-callable tools that return real facts instead of guesses: the current time in a
 * chosen zone, date arithmetic, day differences and random IDs. Each public tool method checks and
 * defaults its own optional parameters with the private helpers at the bottom. Any bad input
 * becomes a ToolCallResult failure whose message names the accepted format, rather than an
 * exception. The class keeps no mutable state, and the helpers are static.
 */
package com.telletro.infra.harness.copilot.tools.common;

import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

/**
 * 通用工具 —— 当前时间、日期运算、ID 生成。
 *
 * <p>这组工具的目的：<b>让 AI 查询真实而非记忆</b>。LLM 天然不知道"今天几号"/"现在几点"，
 * 且在做日期相关心算时极易出错。凡是涉及时间的判断、推算，一律应由这里的工具返回事实。</p>
 */
@Slf4j
@CopilotToolProvider(parallelSafe = "true")
public class CopilotCommonToolProvider {

    private static final String DEFAULT_DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";
    /**
     * Upper bound on how many IDs generate_id emits in one call; larger requests are clamped to
     * it.
     */
    private static final int MAX_ID_COUNT = 50;
    /**
     * Ordered Monday first so that DayOfWeek.getValue() - 1 indexes it directly.
     */
    private static final String[] WEEK_NAMES = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};

    @CopilotTool(displayName = "获取当前时间",
            description = "获取当前真实的日期与时间（含星期、时区、毫秒时间戳）。当需要基于『今天/现在/当前』做判断、生成带日期的内容，或不确定此刻时间时，必须调用本工具获取，不要凭记忆猜测。")
    public ToolCallResult get_current_time(
            @ToolParam(value = "时区 ID，如 Asia/Shanghai、UTC（可选，默认系统时区）", required = false) String timezone,
            @ToolParam(value = "输出时间格式，如 yyyy-MM-dd HH:mm:ss（可选，默认该值）", required = false) String pattern) {
        ZoneId zone;
        try {
            // ZoneId.of throws a DateTimeException subtype for an unknown or malformed zone ID, so
            // a generic catch turns any such ID into a readable failure.
            zone = resolveZone(timezone);
        } catch (Exception e) {
            return ToolCallResult.failure("无效时区: " + timezone + "，请使用如 Asia/Shanghai / UTC 的标准时区 ID");
        }

        String fmt = isBlank(pattern) ? DEFAULT_DATETIME_PATTERN : pattern.trim();
        ZonedDateTime now = ZonedDateTime.now(zone);
        String text;
        try {
            // DateTimeFormatter.ofPattern throws IllegalArgumentException for unknown pattern
            // letters, so this also validates the caller's pattern.
            text = now.format(DateTimeFormatter.ofPattern(fmt));
        } catch (IllegalArgumentException e) {
            return ToolCallResult.failure("无效的时间格式 pattern: " + fmt + "，请参考 yyyy-MM-dd HH:mm:ss 写法");
        }

        // The date, weekday and offset lines come from the same reading. The offset prints in
        // ZoneOffset form, e.g. "UTC+08:00" for Asia/Shanghai.
        StringBuilder sb = new StringBuilder();
        sb.append("当前时间: ").append(text).append("\n");
        sb.append("日期: ").append(now.toLocalDate())
          .append("（").append(weekName(now.getDayOfWeek())).append("）\n");
        sb.append("时区: ").append(zone.getId()).append("（UTC").append(now.getOffset()).append("）\n");
        // Epoch milliseconds are the same whatever zone was requested.
        sb.append("毫秒时间戳: ").append(now.toInstant().toEpochMilli());

        return ToolCallResult.success(sb.toString());
    }

    @CopilotTool(displayName = "日期加减推算",
            description = "日期加减：以某个基准日期（默认今天）为单位，向前或向后推算出新日期。适用『30 天后/前是哪天』『加两个月』这类推算，避免手算日历出错。")
    public ToolCallResult date_offset(
            @ToolParam("偏移量，可为负数（如 7 表示向后 7 个单位，-3 表示向前 3 个单位）") Integer amount,
            @ToolParam(value = "基准日期 yyyy-MM-dd（可选，默认按所选时区的今天）", required = false) String baseDate,
            @ToolParam(value = "偏移单位（可选，默认 DAY）",
                    enumValues = {"DAY", "WEEK", "MONTH", "YEAR"}, required = false) String unit,
            @ToolParam(value = "时区 ID，决定『今天』的取值（可选，默认系统时区）", required = false) String timezone) {

        if (amount == null) {
            return ToolCallResult.failure("amount 不能为空");
        }

        // Unit matching is case-insensitive after trimming, e.g. " week " becomes WEEK; the
        // failure message echoes the raw input.
        String u = isBlank(unit) ? "DAY" : unit.trim().toUpperCase();
        ChronoUnit chronoUnit;
        switch (u) {
            case "DAY" -> chronoUnit = ChronoUnit.DAYS;
            case "WEEK" -> chronoUnit = ChronoUnit.WEEKS;
            case "MONTH" -> chronoUnit = ChronoUnit.MONTHS;
            case "YEAR" -> chronoUnit = ChronoUnit.YEARS;
            default -> {
                return ToolCallResult.failure("无效单位 unit: " + unit + "，可选 DAY/WEEK/MONTH/YEAR");
            }
        }

        LocalDate base;
        // The timezone is only consulted when no base date is given, so an invalid zone goes
        // unnoticed if baseDate is set.
        if (isBlank(baseDate)) {
            ZoneId zone;
            try {
                zone = resolveZone(timezone);
            } catch (Exception e) {
                return ToolCallResult.failure("无效时区: " + timezone);
            }
            base = LocalDate.now(zone);
        } else {
            try {
                // Requires zero-padded fields: "2024-2-5" fails while "2024-02-05" parses.
                base = LocalDate.parse(baseDate.trim(), DateTimeFormatter.ofPattern(DEFAULT_DATE_PATTERN));
            } catch (DateTimeParseException e) {
                return ToolCallResult.failure("基准日期格式错误: " + baseDate + "，应为 yyyy-MM-dd");
            }
        }

        // Month and year steps clamp to the last valid day, e.g. 2024-01-31 + 1 MONTH gives
        // 2024-02-29 rather than overflowing into March.
        LocalDate result = base.plus(amount, chronoUnit);
        return ToolCallResult.success(
                "基准 " + base + " " + (amount >= 0 ? "+" : "") + amount + " " + u
                        + " => " + result + "（" + weekName(result.getDayOfWeek()) + "）");
    }

    @CopilotTool(displayName = "计算日期差",
            description = "计算两个日期相差的天数（结果 = endDate - startDate，可为负）。同时给出周、月、年的近似跨度，适用『相隔多少天/多久』这类问题。")
    public ToolCallResult date_diff(
            @ToolParam("起始日期 yyyy-MM-dd") String startDate,
            @ToolParam("结束日期 yyyy-MM-dd") String endDate) {

        LocalDate start;
        try {
            // nz turns null into "", which fails to parse, so a missing date returns a failure
            // instead of a NullPointerException.
            start = LocalDate.parse(nz(startDate).trim(), DateTimeFormatter.ofPattern(DEFAULT_DATE_PATTERN));
        } catch (DateTimeParseException e) {
            return ToolCallResult.failure("起始日期格式错误: " + startDate + "，应为 yyyy-MM-dd");
        }
        LocalDate end;
        try {
            end = LocalDate.parse(nz(endDate).trim(), DateTimeFormatter.ofPattern(DEFAULT_DATE_PATTERN));
        } catch (DateTimeParseException e) {
            return ToolCallResult.failure("结束日期格式错误: " + endDate + "，应为 yyyy-MM-dd");
        }

        // Positive when end is after start, negative when it is before, e.g. 2024-03-10 to
        // 2024-03-01 gives -9.
        long days = ChronoUnit.DAYS.between(start, end);
        StringBuilder sb = new StringBuilder();
        sb.append(start).append(" → ").append(end).append("\n");
        sb.append("相差天数: ").append(days).append(" 天");
        if (days != 0) {
            // Integer division truncates toward zero, e.g. 45 days gives 6 weeks and -10 days
            // gives -1.
            sb.append("（约 ").append(days / 7).append(" 周");
            // Counts only complete months, e.g. 2024-01-31 to 2024-02-29 is 29 days but 0 months.
            sb.append("，约 ").append(ChronoUnit.MONTHS.between(start, end)).append(" 个月");
            sb.append("，约 ").append(ChronoUnit.YEARS.between(start, end)).append(" 年）");
        }
        return ToolCallResult.success(sb.toString());
    }

    @CopilotTool(displayName = "生成随机标识",
            description = "生成随机标识（UUID 或短随机码）。当需要为记录、任务、幂等键等生成不可预测的唯一 ID 时调用，不要自己拼接时间戳伪造。")
    public ToolCallResult generate_id(
            @ToolParam(value = "ID 类型（可选，默认 uuid）",
                    enumValues = {"uuid", "short"}, required = false) String type,
            @ToolParam(value = "生成数量，1-50（可选，默认 1）", required = false) Integer count,
            @ToolParam(value = "前缀，会拼在每个 ID 之前（可选）", required = false) String prefix) {

        // Null, zero or negative counts become 1; anything above the cap becomes 50, e.g. 80 gives
        // 50.
        int n = (count == null || count <= 0) ? 1 : Math.min(count, MAX_ID_COUNT);
        // Any type other than "short" (case-insensitive), including unknown values, produces full
        // UUIDs.
        boolean shortId = "short".equalsIgnoreCase(nz(type).trim());
        String pfx = nz(prefix);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            String raw = UUID.randomUUID().toString();
            // Short IDs drop the hyphens and keep the first 12 of the 32 hex characters, e.g.
            // "550e8400e29b".
            sb.append(pfx).append(shortId ? raw.replace("-", "").substring(0, 12) : raw);
            // A newline goes only between IDs, so a single ID has no trailing line break.
            if (i < n - 1) sb.append("\n");
        }
        // The note appears only when the caller asked for more than the cap, telling them fewer
        // IDs were made.
        if (count != null && count > MAX_ID_COUNT) {
            sb.append("\n（数量已达上限，实际生成 ").append(MAX_ID_COUNT).append(" 个）");
        }
        return ToolCallResult.success(sb.toString());
    }

    // ==================== 工具方法 ====================

    private static ZoneId resolveZone(String timezone) {
        // A blank zone falls back to the JVM default; otherwise the trimmed ID is passed to
        // ZoneId.of, which may throw.
        return isBlank(timezone) ? ZoneId.systemDefault() : ZoneId.of(timezone.trim());
    }

    private static String weekName(DayOfWeek dayOfWeek) {
        // DayOfWeek: MONDAY(1) .. SUNDAY(7)
        return WEEK_NAMES[dayOfWeek.getValue() - 1];
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Maps null to "" so callers can trim and concatenate without null checks.
     */
    private static String nz(String s) {
        return s != null ? s : "";
    }
}
