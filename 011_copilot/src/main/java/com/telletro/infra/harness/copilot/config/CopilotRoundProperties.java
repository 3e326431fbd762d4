package com.telletro.infra.harness.copilot.config;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Round 检查点与快照持久化配置。
 *
 * <p>所有参数均可通过 {@code application.yml} 的 {@code copilot.round.*} / {@code copilot.persist.*}
 * 等键覆盖。
 */
@Getter
@Component
public class CopilotRoundProperties {

    /** Round 检查点特性总开关。 */
    @Value("${copilot.round.enabled:true}")
    private boolean roundEnabled;

    /** 检查点触发：自上次 checkpoint 后累计的帧数阈值。 */
    @Value("${copilot.round.checkpoint-interval-frames:200}")
    private int checkpointIntervalFrames;

    /** 检查点触发：距上次 checkpoint 的时间间隔（毫秒）。 */
    @Value("${copilot.round.checkpoint-interval-ms:1000}")
    private long checkpointIntervalMs;

    /** 检查点触发：自上次 checkpoint 后累计的 delta 字节数阈值。 */
    @Value("${copilot.round.checkpoint-min-delta-bytes:65536}")
    private int checkpointMinDeltaBytes;

    /** 快照落库上限（字节）。默认 1MiB。 */
    @Value("${copilot.round.snapshot-max-bytes:1048576}")
    private int snapshotMaxBytes;

    /** 持久化有界队列容量。 */
    @Value("${copilot.round.queue-capacity:2000}")
    private int queueCapacity;

    /** 入队 offer 超时（毫秒）。 */
    @Value("${copilot.round.queue-offer-timeout-ms:500}")
    private long queueOfferTimeoutMs;

    /** 终态入队后等待落库的上限（毫秒）。 */
    @Value("${copilot.round.terminal-await-ms:5000}")
    private long terminalAwaitMs;

    /** 优雅停机：关闭持久化消费者时，等待队列排空的上限秒数。 */
    @Value("${copilot.persist.shutdown-drain-seconds:20}")
    private int shutdownDrainSeconds;

    /** 流式合并窗口（毫秒）。默认 120。 */
    @Value("${copilot.stream.coalesce-interval-ms:120}")
    private long coalesceIntervalMs;

    /** 进程内会话最大条数上限。默认 2000。 */
    @Value("${copilot.round.session-max-entries:2000}")
    private int sessionMaxEntries;

    /** 进程内会话最短空闲时长（毫秒）才允许被逐出。默认 5 分钟。 */
    @Value("${copilot.round.session-idle-evict-ms:300000}")
    private long sessionIdleEvictMs;

    /** 优雅停机时等待进行中任务结束的上限秒数。默认 30。 */
    @Value("${copilot.shutdown.active-task-wait-seconds:30}")
    private int activeTaskWaitSeconds;

    /** rounds 分页：单页最大轮次数。默认 20。 */
    @Value("${copilot.round.rounds-page-size:20}")
    private int roundsPageSize;

    /** rounds 分页：单页累计内容软上限（字节）。默认 256KiB。 */
    @Value("${copilot.round.rounds-page-max-bytes:262144}")
    private int roundsPageMaxBytes;

    /** 会话列表内容预览的最大字符数。默认 200。 */
    @Value("${copilot.round.list-content-max-chars:200}")
    private int listContentMaxChars;

    /** 回填：每批处理的任务数上限。默认 50。 */
    @Value("${copilot.round.backfill-batch-tasks:50}")
    private int backfillBatchTasks;

}
