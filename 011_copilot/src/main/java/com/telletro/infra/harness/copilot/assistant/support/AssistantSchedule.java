/*
 * Validates how often an assistant job may run, measured in seconds. assertAcceptable runs before
 * the job is saved: it checks the declared type, compares interval seconds against a minimum, and
 * returns the type code. assertCadence then checks a built ScheduledJobDto by its real gap between
 * firings via cadenceSeconds, which reads the interval seconds directly or measures the next two
 * cron firing times. Anything that cannot be measured yields 0 and is let through.
 */
package com.telletro.infra.harness.copilot.assistant.support;

import com.telletro.infra.harness.scheduler.dto.ScheduledJobDto;
import com.telletro.infra.harness.scheduler.enums.ScheduleType;

import java.util.Date;

import org.quartz.CronExpression;

/**
 * 副驾调度表达式的解析与判定。
 *
 * <ul>
 *   <li>{@link #assertAcceptable}：校验调度类型与固定间隔，不合法或低于下限的表达式直接拒绝。</li>
 *   <li>{@link #cadenceSeconds} / {@link #assertCadence}：按相邻两次触发的实际间隔复核；
 *       cron 取相邻两个触发点的差，interval 取秒数。判不下来（{@link #cadenceSeconds} = 0）一律放行。</li>
 * </ul>
 *
 * <p>下限一律按秒判：每一轮都是一次真实的 Agent 任务与一笔模型额度。</p>
 */
public final class AssistantSchedule {

    private AssistantSchedule() {
    }

    /**
     * 校验调度声明：调度类型合法、非一次性调度、interval 为正整数且不低于 {@code minIntervalSeconds}。
     *
     * @return 规范化后的调度类型码，供调用方回写
     */
    public static String assertAcceptable(String scheduleType, String expression, int minIntervalSeconds) {
        ScheduleType type = ScheduleType.of(scheduleType);
        if (type == null) {
            throw new IllegalArgumentException("调度类型非法（" + scheduleType + "）：副驾只支持 cron 与 interval");
        }
        if (type == ScheduleType.ONCE) {
            throw new IllegalArgumentException("副驾不支持一次性调度：它的意义就是每天反复来看一眼。"
                    + "要「一起来就跑」请勾「启动即执行」，要指定时刻请用 cron");
        }
        if (type == ScheduleType.INTERVAL) {
            long seconds = parseIntervalSeconds(expression);
            // A minimum of 0 or less disables the floor. For example, a minimum of 300 with the
            // expression '120s' throws, and the message shows 300 seconds as 5 minutes.
            if (minIntervalSeconds > 0 && seconds < minIntervalSeconds) {
                throw new IllegalArgumentException("副驾的最小触发间隔是 " + minIntervalSeconds + " 秒（"
                        + (minIntervalSeconds / 60) + " 分钟），当前 " + seconds + " 秒过于频繁："
                        + "每一轮都是一次真实的 Agent 任务与一笔模型额度");
            }
        }
        return type.getCode();
    }

    /**
     * 按实际触发间隔复核调度；job 为空、下限 ≤ 0 或间隔判不出时放行。
     *
     * @throws IllegalArgumentException 实际间隔低于下限
     */
    public static void assertCadence(ScheduledJobDto job, int minIntervalSeconds) {
        if (job == null || minIntervalSeconds <= 0) {
            return;
        }
        long cadenceSeconds = cadenceSeconds(job);
        if (cadenceSeconds > 0 && cadenceSeconds < minIntervalSeconds) {
            throw new IllegalArgumentException("该调度表达式的实际触发间隔约 " + cadenceSeconds
                    + " 秒，低于副驾允许的 " + minIntervalSeconds + " 秒下限（每一轮都是一次真实的 Agent 任务与一笔模型额度）");
        }
    }

    /**
     * 相邻两次触发的真实间隔（秒）。interval 直接返回；cron 取接下来相邻两个触发点的差。
     * 判不下来（无表达式/解析失败）返回 0。
     */
    public static long cadenceSeconds(ScheduledJobDto job) {
        // An interval value takes precedence over any cron text on the same job.
        if (job.getIntervalSeconds() != null && job.getIntervalSeconds() > 0) {
            return job.getIntervalSeconds();
        }
        String cron = job.getCronExpression();
        if (cron == null || cron.isBlank()) {
            return 0L;
        }
        try {
            CronExpression expression = new CronExpression(cron);
            // For '0 0 * * * ?' the next two firings fall on consecutive hours, giving 3600. A
            // cron with uneven gaps is judged only by the first pair after now, so the result can
            // vary with the current time.
            Date first = expression.getNextValidTimeAfter(new Date());
            Date second = expression.getNextValidTimeAfter(first);
            if (first == null || second == null) {
                return 0L;
            }
            return (second.getTime() - first.getTime()) / 1000L;
        } catch (Exception e) {
            // 表达式解析失败时不判间隔，静默放行。
            return 0L;
        }
    }

    /** 解析固定间隔秒数（纯数字，可带 s 后缀）；非法串抛 IllegalArgumentException。 */
    public static long parseIntervalSeconds(String expression) {
        if (expression == null || expression.isBlank()) {
            throw new IllegalArgumentException("固定间隔必须给出间隔秒数（如 3600），当前为空");
        }
        String raw = expression.trim();
        // A single trailing s or S is removed and the rest trimmed again, so ' 90 s ' parses as 90
        // while '1m' or '1.5' throws.
        if (raw.endsWith("s") || raw.endsWith("S")) {
            raw = raw.substring(0, raw.length() - 1);
        }
        long seconds;
        try {
            seconds = Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("间隔秒数非法（应为正整数秒）: " + expression, e);
        }
        if (seconds <= 0) {
            throw new IllegalArgumentException("间隔秒数必须大于 0，当前: " + expression);
        }
        return seconds;
    }
}
