/*
 * Adds conversation-round records for finished copilot tasks that have none yet, by replaying
 * their stored event rows. start() and the nightly cron both hand work to one daemon worker
 * thread, which calls backfillOnce. backfillOnce pages candidate tasks by ascending id and runs
 * backfillOne on each. backfillOne pages that task's events into a Replay, which splits them into
 * rounds at each USER_MESSAGE, folds each round with CopilotRoundFolder and writes it through
 * upsertRound. Counts flow back through Tally, and the guard and stopped flags are shared between
 * the triggers, stop() and the worker.
 */
package com.telletro.infra.harness.copilot.persist;

import com.telletro.infra.harness.copilot.config.CopilotRoundProperties;
import com.telletro.infra.harness.copilot.dto.CopilotEventDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.entity.CopilotTaskEntity;
import com.telletro.infra.harness.copilot.entity.CopilotTaskEventEntity;
import com.telletro.infra.harness.copilot.enums.CopilotEventType;
import com.telletro.infra.harness.copilot.enums.CopilotTaskStatus;
import com.telletro.infra.harness.copilot.mapper.CopilotTaskEventMapper;
import com.telletro.infra.harness.copilot.mapper.CopilotTaskMapper;
import com.telletro.infra.harness.copilot.round.CopilotRoundFolder;
import com.telletro.infra.harness.copilot.round.RoundSnapshot;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.SmartLifecycle;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 对话轮次回填后台作业——为已终态、但尚无轮次记录的历史任务补录轮次。
 *
 * <p>候选条件用反连接直接剔除"已经有轮次的任务"（{@code NO_ROUND_YET}），只处理终态任务；
 * 回填是可重入的，已写出轮次的任务下一次自动不再进入候选。</p>
 *
 * <h3>回填语义</h3>
 * <ul>
 *   <li>事件行按 USER_MESSAGE 切轮，逐轮重演成 {@link RoundSnapshot}，写入 {@code copilot_task_round}；</li>
 *   <li>seq 按落库顺序重新盖章（1,2,3…），原始 seq 只记录为本轮的 seqFrom/seqTo 范围；</li>
 *   <li>一个事件都读不到的任务写一条由任务标题与最终报告合成的降级轮；</li>
 *   <li>所有补录带 origin=backfilled。</li>
 * </ul>
 *
 * <h3>节流</h3>
 * <ul>
 *   <li>启动 60s 后首次回填，未成功时每 5 分钟重试，最多 3 次；</li>
 *   <li>每日 02:45 定时续跑，重叠调用靠 AtomicBoolean 单并发跳过；</li>
 *   <li>任务按 id 升序游标翻页，每任务事件按 500 行分页重播；</li>
 *   <li>单次回填有时间预算，超出即提前收工；</li>
 *   <li>持久化未就绪或轮次折叠已停用时本次直接跳过。</li>
 * </ul>
 */
@Service
@Slf4j
public class CopilotRoundBackfillJob implements SmartLifecycle {

    /** 生命周期相位。 */
    public static final int PHASE = -2147480576;
    /** 反连接子查询：任务尚无任何轮次。 */
    static final String NO_ROUND_YET = "SELECT 1 FROM copilot_task_round r WHERE r.task_id = copilot_task.task_id";
    /** 终态任务值（completed/failed/cancelled 之一才进候选）。 */
    static final List<String> TERMINAL_TASK_STATUS = List.of(
            CopilotTaskStatus.COMPLETED.getCode(),
            CopilotTaskStatus.FAILED.getCode(),
            CopilotTaskStatus.CANCELLED.getCode());
    /** 轮次被下一条 USER_MESSAGE 截断、或任务本身未终态时的轮次状态兜底。 */
    static final String STATUS_INTERRUPTED = "interrupted";
    /** origin 标注说明——回填 seq 与落库顺序一致，但不保证与当年实时所见逐字一致。 */
    static final String BACKFILL_NOTE = "由存量事件回填：块与步骤按历史事件重演，seq 已按落库顺序重盖"
            + "，不保证与当时实时所见逐字一致";
    /** 降级轮的合成说明——只有骨架、没有过程明细。 */
    static final String DEGRADED_NOTE = "事件行已不存在，本轮由任务标题与最终报告重建，过程明细未采集";
    /** 逐任务事件游标页大小。 */
    static final int EVENT_PAGE_ROWS = 500;
    /** 单次回填最大允许时长——超出即提前收工，剩余任务由下一次触发接着做。 */
    private static final long MAX_BACKFILL_MILLIS = 30 * 60_000L;

    /**
     * With these values the startup path tries at about 1, 6 and 11 minutes after start(), then
     * gives up and leaves the rest to the nightly run.
     */
    private static final long START_DELAY_MILLIS = 60_000L;
    private static final long READY_RETRY_MILLIS = 5 * 60_000L;
    private static final int READY_ATTEMPTS = 3;
    /**
     * Upper bound on the configured batch size, applied in backfillOnce.
     */
    private static final int MAX_BATCH_TASKS = 500;

    @Autowired
    private CopilotTaskMapper taskMapper;

    @Autowired
    private CopilotTaskEventMapper eventMapper;

    @Autowired
    private CopilotTaskPersistService taskPersist;

    @Autowired
    private CopilotRoundPersistService roundPersist;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private CopilotRoundProperties roundProperties;

    /**
     * Set only while backfillOnce is inside its loop. Calls made while it is held return false at
     * once instead of waiting.
     */
    private final AtomicBoolean guard = new AtomicBoolean(false);
    /**
     * A single thread, so a nightly submission made while the startup loop is still running or
     * sleeping waits in the queue. The thread is a daemon, so it does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "copilot-round-backfill");
        t.setDaemon(true);
        return t;
    });

    /**
     * Volatile because stop() writes it from the lifecycle thread while the worker thread polls it
     * in every loop.
     */
    private volatile boolean stopped;
    private volatile boolean running;

    // ===== 生命周期 =====

    @Override
    public void start() {
        running = true;
        // The startup delay and retries sleep on the worker thread, so the lifecycle thread that
        // calls start() returns at once.
        executor.submit(() -> {
            sleepQuietly(START_DELAY_MILLIS);
            // Stops early on the first clean run, or when stop() has been called. A third failed
            // attempt is still followed by one last retry sleep.
            for (int attempt = 1; attempt <= READY_ATTEMPTS && !stopped; attempt++) {
                if (backfillOnce("startup#" + attempt)) {
                    return;
                }
                sleepQuietly(READY_RETRY_MILLIS);
            }
        });
    }

    /**
     * Spring cron with seconds first: fires daily at 02:45:00 in the server's time zone.
     */
    @Scheduled(cron = "0 45 2 * * ?")
    public void nightlyResume() {
        if (stopped) {
            return;
        }
        executor.submit(() -> backfillOnce("nightly"));
    }

    @Override
    public void stop() {
        stopped = true;
        // Interrupts a running backfill. sleepQuietly then returns early, and the loops exit at
        // their next stopped check.
        executor.shutdownNow();
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getPhase() {
        // A very low phase, so under SmartLifecycle ordering this bean starts before beans with
        // higher phases and stops after them.
        return PHASE;
    }

    /** 单次回填的时间预算。 */
    long budgetMillis() {
        return MAX_BACKFILL_MILLIS;
    }

    /**
     * 回填收工摘要日志——任务数/轮次/产物归属/无法解析的事件行/失败数与耗时。
     *
     * @param trigger       触发来源（startup#N / nightly）
     * @param total         本次累计
     * @param elapsedMillis 耗时毫秒
     */
    void reportSummary(String trigger, Tally total, long elapsedMillis) {
        log.info("[CopilotBackfill] 回填结束: trigger={}, 任务={}, 轮次={}, 产物归属={}, "
                        + "无法解析的事件行={}, 落库失败的轮={}, 失败任务={}, 耗时={}ms",
                trigger, total.tasks, total.rounds, total.artifacts, total.unparsable,
                total.failedRounds, total.failedTasks, elapsedMillis);
    }

    // ===== 主循环 =====

    /**
     * 执行一轮增量回填。
     *
     * @param trigger 触发来源（startup/nightly，仅日志用）
     * @return true=本轮把候选任务清空且无落库失败；false=被占用/持久化未就绪/中途异常/超时/已停止
     */
    boolean backfillOnce(String trigger) {
        // Checks run in this order so that a skipped run (stopped or not ready) never takes the
        // guard.
        if (stopped) {
            return false;
        }
        if (!ready()) {
            log.warn("[CopilotBackfill] 持久层未就绪或折叠已停用，本次跳过（下次触发重试）: trigger={}", trigger);
            return false;
        }
        if (!guard.compareAndSet(false, true)) {
            log.info("[CopilotBackfill] 上一次回填尚未结束，跳过本次触发: trigger={}", trigger);
            return false;
        }
        long startAt = System.currentTimeMillis();
        // Clamps the configured size to 1..500. For example, 0 becomes 1, 2000 becomes 500, and
        // missing properties give 50.
        int batch = Math.max(1, Math.min(batchTasks(), MAX_BATCH_TASKS));
        Tally total = new Tally();
        boolean outOfTime = false;
        boolean clean = true;
        // A cursor of 0 means no lower id bound on the first page.
        long cursor = 0L;
        try {
            while (!stopped) {
                // The budget is only checked between batches, so one batch that is already in
                // progress can run past it.
                if (System.currentTimeMillis() - startAt >= budgetMillis()) {
                    outOfTime = true;
                    break;
                }
                List<CopilotTaskEntity> tasks = nextTaskBatch(cursor, batch);
                if (tasks.isEmpty()) {
                    break;
                }
                for (CopilotTaskEntity task : tasks) {
                    if (stopped) {
                        break;
                    }
                    // The cursor moves past every row it reads, including skipped or failed tasks.
                    // Those tasks still have no rounds, so they come back as candidates on the
                    // next run, not in this one.
                    if (task.getId() != null) {
                        cursor = Math.max(cursor, task.getId());
                    }
                    if (task.getTaskId() == null || task.getTaskId().isBlank()) {
                        continue;
                    }
                    // A failure in one task is counted and logged but does not stop the batch.
                    try {
                        total.merge(backfillOne(task));
                    } catch (Exception e) {
                        total.failedTasks++;
                        log.warn("[CopilotBackfill] 单任务回填失败，已跳过: taskId={}, error={}",
                                task.getTaskId(), e.getMessage());
                    }
                }
                // A short page can only be the last one, so the loop ends without one more empty
                // query.
                if (tasks.size() < batch) {
                    break;
                }
            }
        } catch (Exception e) {
            clean = false;
            log.warn("[CopilotBackfill] 回填中断: trigger={}, 已回填任务={}, error={}",
                    trigger, total.tasks, e.getMessage());
        } finally {
            // Released in finally, so an exception can never leave later triggers locked out.
            guard.set(false);
        }
        // 有落库失败的轮或任务就不报干净
        if (total.failedRounds > 0 || total.failedTasks > 0) {
            clean = false;
        }
        reportSummary(trigger, total, System.currentTimeMillis() - startAt);
        if (outOfTime) {
            // 预算耗尽属预期边界：候选条件只收"还没有轮次"的任务，已写入的轮次自动从候选中剔除，
            // 下一次触发接着做
            log.warn("[CopilotBackfill] 撞单次时间预算（{} 分钟）提前收工，剩下的由下一次触发接着做。"
                            + "首次跑全量积压时连着几天出现这条属预期；回填是可重入的，已写出的轮次下一次会被候选集自动排除",
                    budgetMillis() / 60_000L);
        }
        // For example, a run that empties the candidates but has one round that failed to persist
        // returns false, so the startup loop tries again.
        return clean && !outOfTime && !stopped;
    }

    private boolean ready() {
        // Missing round properties count as enabled. Every other dependency must be present and
        // report ready.
        return taskPersist != null
                && taskPersist.isReady()
                && roundPersist != null
                && roundPersist.isReady()
                && taskMapper != null
                && eventMapper != null
                && (roundProperties == null || roundProperties.isRoundEnabled());
    }

    private int batchTasks() {
        return roundProperties == null ? 50 : roundProperties.getBackfillBatchTasks();
    }

    /** 候选查询：终态 + 尚无轮次 + id 升序游标。 */
    List<CopilotTaskEntity> nextTaskBatch(long cursor, int limit) {
        // Reads only id, task_id and status. Title and report are loaded separately in
        // loadTaskRow, and only when a degraded round is needed.
        QueryWrapper<CopilotTaskEntity> wrapper = new QueryWrapper<CopilotTaskEntity>()
                .select("id", "task_id", "status")
                .in("status", TERMINAL_TASK_STATUS)
                .notExists(NO_ROUND_YET)
                .orderByAsc("id")
                .last("LIMIT " + limit);
        // Keyset paging: combined with the ascending id order and LIMIT, each page starts just
        // after the largest id already seen.
        if (cursor > 0) {
            wrapper.gt("id", cursor);
        }
        return taskMapper.selectList(wrapper);
    }

    /** 单任务事件游标页。 */
    List<CopilotTaskEventEntity> nextEventPage(String taskId, long lastId, int limit) {
        // Same keyset paging per task. Ascending id order is what the round split relies on, since
        // each USER_MESSAGE closes the round opened before it.
        QueryWrapper<CopilotTaskEventEntity> wrapper = new QueryWrapper<CopilotTaskEventEntity>()
                .select("id", "seq", "event_type", "data_json", "event_timestamp", "add_time")
                .eq("task_id", taskId)
                .orderByAsc("id")
                .last("LIMIT " + limit);
        if (lastId > 0) {
            wrapper.gt("id", lastId);
        }
        return eventMapper.selectList(wrapper);
    }

    /** 读任务标题/最终报告（降级轮骨架用）——读不到返回 null。 */
    CopilotTaskEntity loadTaskRow(String taskId) {
        // Errors are swallowed here. The degraded round then gets an empty title and the current
        // time instead of breaking the task.
        try {
            List<CopilotTaskEntity> rows = taskMapper.selectList(new QueryWrapper<CopilotTaskEntity>()
                    .select("id", "task_id", "title", "report", "status", "add_time", "completed_at")
                    .eq("task_id", taskId)
                    .orderByAsc("id")
                    .last("LIMIT 1"));
            return rows.isEmpty() ? null : rows.get(0);
        } catch (Exception e) {
            log.warn("[CopilotBackfill] 读取任务标题/报告失败，退化轮将只剩轮次骨架: taskId={}, error={}",
                    taskId, e.getMessage());
            return null;
        }
    }

    /**
     * 回填单个任务——逐页重播事件、按轮写入；一个事件都读不到（事件行已被清理）就写一条
     * 合成降级轮，保留标题与最终报告——否则这批任务会一直留在候选集里。
     * 返回本任务的轮次/产物/失败/无法解析统计。
     */
    Tally backfillOne(CopilotTaskEntity task) {
        String taskId = task.getTaskId();
        // The owner is resolved once and passed with every round this task writes.
        CopilotTaskOwner owner = taskPersist == null ? null : taskPersist.findOwner(taskId);
        Replay replay = new Replay(taskId, task.getStatus(), owner, objectMapper, roundPersist);
        long lastId = 0L;
        // Paging runs to the end even if stop() arrives mid-task, so a started task always gets
        // all of its rounds written.
        while (true) {
            List<CopilotTaskEventEntity> rows = nextEventPage(taskId, lastId, EVENT_PAGE_ROWS);
            if (rows.isEmpty()) {
                break;
            }
            for (CopilotTaskEventEntity row : rows) {
                // lastId moves past unparsable rows too, so a bad row is never fetched again.
                if (row.getId() != null) {
                    lastId = Math.max(lastId, row.getId());
                }
                replay.accept(row);
            }
            if (rows.size() < EVENT_PAGE_ROWS) {
                break;
            }
        }
        replay.finish();
        // Zero also covers tasks whose rows all failed to parse, not only tasks with no rows.
        // These get a degraded round so they leave the candidate set.
        if (replay.consumed() == 0) {
            replay.writeDegradedRound(loadTaskRow(taskId));
        }
        Tally tally = replay.tally();
        // Replay counts only rounds, artifacts and failures, so the task count is set here.
        tally.tasks = 1;
        return tally;
    }

    private static void sleepQuietly(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so later blocking calls on this thread still see the
            // interrupt from shutdownNow.
            Thread.currentThread().interrupt();
        }
    }

    // ===== 单任务事件重播（按轮切分 + 写入） =====

    /**
     * 单任务事件重播器。
     *
     * <p>按 USER_MESSAGE 切轮，每轮内交给 {@link CopilotRoundFolder} 折叠，闭合时写入持久层。
     * 事件带 roundId 时沿用，否则使用合成轮次号。</p>
     *
     * <p>seq 一律按落库顺序重新盖章（1,2,3…，跨轮连续递增），不沿用 payload 原 seq；
     * 事件行原始 seq 只用于记录本轮的 seqFrom/seqTo 范围。</p>
     *
     * <p>降级轮同样走 {@link #feed} 重盖 seq、{@link #flush} 写入。</p>
     */
    static final class Replay {

        private final String taskId;
        private final String taskStatus;
        private final CopilotTaskOwner owner;
        private final ObjectMapper objectMapper;
        private final CopilotRoundPersistService roundPersist;
        private final Tally tally = new Tally();

        private CopilotRoundFolder folder;
        /**
         * Counter for the new seq values. It is never reset between rounds, so seq keeps rising
         * across the whole task.
         */
        private long restamped;
        /**
         * Sentinels mean no positive original seq has been seen in the current round.
         */
        private long roundSeqMin = Long.MAX_VALUE;
        private long roundSeqMax = Long.MIN_VALUE;
        private long roundLastTs;
        /**
         * Counts every round opened, including rounds that reuse an explicit roundId, and drives
         * the synthetic ids.
         */
        private int roundNo;
        private int consumed;

        Replay(String taskId, String taskStatus, CopilotTaskOwner owner,
                ObjectMapper objectMapper, CopilotRoundPersistService roundPersist) {
            this.taskId = taskId;
            this.taskStatus = taskStatus;
            this.owner = owner;
            this.objectMapper = objectMapper;
            this.roundPersist = roundPersist;
        }

        /** 已折叠事件数——0 表示没有任何可用事件。 */
        int consumed() {
            return consumed;
        }

        /** 重播统计增量（tasks 字段留 0，由外层计数）。 */
        Tally tally() {
            return tally;
        }

        void accept(CopilotTaskEventEntity row) {
            // Blank or unparsable payloads and payloads without an event type are counted and
            // skipped before any round is opened.
            if (row == null || row.getDataJson() == null || row.getDataJson().isBlank()) {
                tally.unparsable++;
                return;
            }
            CopilotEventDto dto;
            try {
                dto = objectMapper.readValue(row.getDataJson(), CopilotEventDto.class);
            } catch (Exception e) {
                tally.unparsable++;
                return;
            }
            if (dto == null || dto.getEventType() == null) {
                tally.unparsable++;
                return;
            }
            if (dto.getEventType() == CopilotEventType.USER_MESSAGE) {
                // A new user message closes the previous round. It only becomes interrupted if the
                // folder has not set a final status. Example: rows seq 10 USER, 11 TOKEN, 12 USER,
                // 13 COMPLETE give round 1 (new seq 1–2, range 10–11) and round 2 (new seq 3–4,
                // range 12–13).
                flush(STATUS_INTERRUPTED);
                openRound(dto.getRoundId());
            } else if (folder == null) {
                // 首个事件不是 USER_MESSAGE 时以合成轮次号开轮
                openRound(null);
            }
            // 记录本轮原始 seq 范围；事件自身的 seq 在 feed 中重盖
            long originalSeq = row.getSeq() == null ? 0L : row.getSeq();
            // A null or non-positive original seq is left out of the seqFrom/seqTo range.
            if (originalSeq > 0) {
                roundSeqMin = Math.min(roundSeqMin, originalSeq);
                roundSeqMax = Math.max(roundSeqMax, originalSeq);
            }
            feed(dto, timestampOf(row, dto));
            consumed++;
        }

        void finish() {
            // The last open round falls back to the task's own final status, because it was not
            // cut off by a later user message.
            if (folder != null) {
                flush(terminalStatusFor(taskStatus));
            }
        }

        /**
     * 事件行已被清理的任务，没有可重播的过程——用任务标题与最终报告重建一条最小轮次，
     * 并按任务终态收尾。
     *
     * @param full 任务行（可能为 null，此时标题为空串）
     */
    void writeDegradedRound(CopilotTaskEntity full) {
        String title = full == null ? null : full.getTitle();
        String report = full == null ? null : full.getReport();
        // Missing times are read as 0 and repaired below.
        long startTs = full == null || full.getAddTime() == null ? 0L : full.getAddTime().getTime();
        long endTs = full == null || full.getCompletedAt() == null ? 0L : full.getCompletedAt().getTime();
        // For example, addTime missing and completedAt 5000 gives start 5000 and end 5000. If both
        // are missing, both become the current time.
        if (startTs <= 0L) {
            startTs = endTs > 0L ? endTs : System.currentTimeMillis();
        }
        if (endTs < startTs) {
            endTs = startTs;
        }
        // No round has been opened on this path, so this id matches what openRound would produce
        // for round 1.
        String roundId = syntheticRoundId(taskId, 1);
        // 合成事件顺序：用户问 → 报告 → 终态
        openRound(roundId);
        feed(CopilotEventDto.userMessage(taskId, title == null ? "" : title, roundId), startTs);
        boolean hasReport = report != null && !report.isBlank();
        if (hasReport) {
            feed(CopilotEventDto.token(taskId, report), endTs);
        }
        // 合成轮按任务终态收尾
        String status = terminalStatusFor(taskStatus);
        // Candidates are always terminal tasks, so the last branch covers completed: it gets a
        // complete event carrying the report, or an empty string.
        if (CopilotTaskStatus.FAILED.getCode().equals(status)) {
            feed(CopilotEventDto.error(taskId, hasReport ? report : "任务失败（历史任务，失败明细未采集）"),
                    endTs);
        } else if (CopilotTaskStatus.CANCELLED.getCode().equals(status)) {
            feed(CopilotEventDto.abort(taskId), endTs);
        } else {
            feed(CopilotEventDto.complete(taskId, hasReport ? report : "", 0), endTs);
        }
        // Marks the round as partial as well as backfilled, so readers can tell it has no process
        // details.
        folder.markPartial(DEGRADED_NOTE);
        flush(status);
    }

        private void openRound(String explicitRoundId) {
            roundNo++;
            // A non-blank roundId from the event wins. Otherwise the id becomes
            // bf_{taskId}_{roundNo}.
            String roundId = (explicitRoundId != null && !explicitRoundId.isBlank())
                    ? explicitRoundId : syntheticRoundId(taskId, roundNo);
            folder = new CopilotRoundFolder(taskId, roundId, roundNo);
            // Per-round seq range and last timestamp restart with every round, unlike the seq
            // counter.
            roundSeqMin = Long.MAX_VALUE;
            roundSeqMax = Long.MIN_VALUE;
            roundLastTs = 0L;
        }

        private void feed(CopilotEventDto dto, long ts) {
            // Overwrites the payload's timestamp with the value chosen by timestampOf, or the
            // degraded-round times.
            dto.setTimestamp(ts);
            // 按落库顺序重盖 seq，跨轮单调递增
            dto.setSeq(++restamped);
            folder.apply(dto);
            roundLastTs = ts;
        }

        private void flush(String fallbackStatus) {
            if (folder == null) {
                return;
            }
            folder.markBackfilled(BACKFILL_NOTE);
            RoundSnapshot snapshot = folder.snapshot();
            // The fallback status is used only when folding left no status or left the round
            // running.
            if (snapshot.getStatus() == null || "running".equals(snapshot.getStatus())) {
                snapshot.setStatus(fallbackStatus);
            }
            // Uses the last event time when the folder set no end. Example: createdAt 1000 and
            // last event 2600 give 1.6s, which rounds to 2. A negative difference becomes 0.
            if (snapshot.getEndedAt() == null && roundLastTs > 0) {
                snapshot.setEndedAt(roundLastTs);
                snapshot.setElapsedSeconds(snapshot.getCreatedAt() == null ? 0L
                        : Math.max(0L, Math.round((roundLastTs - snapshot.getCreatedAt()) / 1000.0)));
            }
            snapshot.setOrigin("backfilled");
            // Checking only the max is enough: the min sentinel stays at Long.MAX_VALUE exactly
            // when the max has not moved.
            if (roundSeqMax > 0L) {
                snapshot.setSeqFrom(roundSeqMin);
                snapshot.setSeqTo(roundSeqMax);
            }
            // A false result or a missing persist service counts as a failed round, which makes
            // the whole run unclean.
            if (roundPersist != null && roundPersist.upsertRound(snapshot, owner, true)) {
                tally.rounds++;
                tally.artifacts += snapshot.getArtifacts() == null ? 0 : snapshot.getArtifacts().size();
            } else {
                tally.failedRounds++;
            }
            // Clearing the folder means a later finish() or flush() will not write this round a
            // second time.
            folder = null;
        }

        /** 回填轮最终状态：任务终态直出（含取消态），否则 interrupted。 */
        private static String terminalStatusFor(String taskStatus) {
            // Returns the task status itself when it is completed, failed or cancelled.
            return TERMINAL_TASK_STATUS.contains(taskStatus) ? taskStatus : STATUS_INTERRUPTED;
        }

        /** 合成轮次号：bf_{taskId}_{roundNo}。 */
        static String syntheticRoundId(String taskId, int roundNo) {
            return "bf_" + taskId + "_" + roundNo;
        }

        /** 事件时间戳优先级：event_timestamp 列 → payload → add_time → 当前时间。 */
        private static long timestampOf(CopilotTaskEventEntity row, CopilotEventDto dto) {
            // The event_timestamp column counts only when it is positive. The payload timestamp
            // comes next, then add_time, then the current time.
            Long fromRow = row.getEventTimestamp();
            if (fromRow != null && fromRow > 0) {
                return fromRow;
            }
            if (dto.getTimestamp() > 0) {
                return dto.getTimestamp();
            }
            Date added = row.getAddTime();
            return added == null ? System.currentTimeMillis() : added.getTime();
        }
    }

    /** 回填统计——单任务与整次回填共用，累计靠 merge。 */
    static final class Tally {
        /**
         * Each field is a count that merge() adds up across tasks to build the totals for one run.
         */
        int tasks;
        int rounds;
        int artifacts;
        int unparsable;
        /** upsertRound 未成功落库的轮数。 */
        int failedRounds;
        /** 回填途中抛异常的任务数。 */
        int failedTasks;

        void merge(Tally other) {
            tasks += other.tasks;
            rounds += other.rounds;
            artifacts += other.artifacts;
            unparsable += other.unparsable;
            failedRounds += other.failedRounds;
            failedTasks += other.failedTasks;
        }
    }
}
