package com.telletro.infra.harness.copilot.persist;

import com.telletro.infra.harness.copilot.config.CopilotRoundProperties;
import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.entity.CopilotTaskRoundEntity;
import com.telletro.infra.harness.copilot.round.RoundSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * 轮次快照异步写入器。
 *
 * <p>任务线程只投递待写标记，由独立 worker 线程异步调用持久化服务落库。</p>
 *
 * <h3>关键设计点</h3>
 *
 * <ol>
 *   <li><b>同一轮只保留最新快照（合并推进）</b>：同一 {@code (taskId, roundNo)} 多次快照共用
 *       {@code pending.compute} 的 key，重复投递只刷新待写载荷；worker 取出后总是读取
 *       {@code pending} 中的<b>当前最新</b>快照。</li>
 *   <li><b>有界队列与背压</b>：队列满时 key 记入 {@code overflow}，由 worker 在有空位时补投。</li>
 *   <li><b>优雅停机排空</b>：{@link #stop()} 置停机标志并投递毒丸，worker 排空剩余轮次快照后退出。</li>
 *   <li><b>ack 正确传递</b>：合并推进时旧 write 的等待者通过 {@code superseded} 链在新 write
 *       完成后一并完成，避免等待者悬挂。</li>
 *   <li><b>实现 SmartLifecycle</b>：在容器生命周期中被自动 start / stop。</li>
 * </ol>
 */
@Slf4j
@Component
public class CopilotRoundWriter implements SmartLifecycle {

    /** 较低的生命周期阶段：较早启动、较晚停止。 */
    public static final int PHASE = Integer.MIN_VALUE + 1024;

    private static final String POISON = "\u0000__round_writer_shutdown__";

    private final CopilotRoundPersistService roundPersist;
    private final CopilotRoundProperties props;

    /** 待写快照：key 为轮次键，保证同一轮最后一个快照覆盖旧值。 */
    private final ConcurrentHashMap<String, RoundWrite> pending = new ConcurrentHashMap<>();
    /** 有界待写队列；载荷保留在 pending 中，队列满时不丢最新快照。 */
    private final LinkedBlockingDeque<String> order;
    /** 已入队（或待补投）的轮次 key，防止同一轮反复入队。 */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    /** 因队列满而待再次投递的轮次 key。 */
    private final Set<String> overflow = ConcurrentHashMap.newKeySet();

    private final AtomicLong written = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong deferred = new AtomicLong();

    private volatile Thread worker;
    private volatile boolean running;
    private volatile boolean stopping;

    public CopilotRoundWriter(CopilotRoundPersistService roundPersist, CopilotRoundProperties props) {
        this.roundPersist = roundPersist;
        this.props = props;
        int capacity = Math.max(16, props.getQueueCapacity());
        this.order = new LinkedBlockingDeque<>(capacity);
    }

    /**
     * 过程快照：入队即返回，不等待落库。
     */
    public void checkpoint(RoundSnapshot snapshot, CopilotTaskOwner owner, boolean includeArtifacts) {
        if (!accept(snapshot)) {
            return;
        }
        submit(snapshot, owner, includeArtifacts, /*priority*/false, /*ack*/null);
    }

    /**
     * 终态快照：优先入队，并<b>有界等待本轮落库完成后才返回</b>；
     * 等待超时、被中断或异常时转为同步写入。在 worker 线程上调用时直接执行写入。
     */
    public void terminal(RoundSnapshot snapshot, CopilotTaskOwner owner, boolean includeArtifacts) {
        if (!accept(snapshot)) {
            return;
        }
        if (Thread.currentThread() == worker) {
            pending.compute(keyOf(snapshot), (k, prev) -> new RoundWrite(snapshot, owner, includeArtifacts, null,
                    hasWaiters(prev) ? prev : null));
            execute(keyOf(snapshot));
            return;
        }
        final String key = keyOf(snapshot);
        final CompletableFuture<Void> ack = new CompletableFuture<>();
        submit(snapshot, owner, includeArtifacts, /*priority*/true, ack);
        // 有界等待终态快照落库，避免把调用线程无限期卡住。
        try {
            ack.get(Math.max(1000L, props.getTerminalAwaitMs()), TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            /* 等待超时：终态快照长时间未被消费，同步落库兜底，避免轮次缺失。 */
            log.error("[CopilotRoundWriter] 终态快照等待落库超时（{}ms），转同步写: key={}, 队列积压={}",
                    props.getTerminalAwaitMs(), key, order.size());
            writeNow(snapshot, owner, includeArtifacts);
        } catch (InterruptedException ie) {
            /* 线程被中断也同样：同步兜底，防止丢失终态轮次。 */
            Thread.currentThread().interrupt();
            log.warn("[CopilotRoundWriter] 终态快照等待被中断，转同步写: key={}", key);
            writeNow(snapshot, owner, includeArtifacts);
        } catch (Exception e) {
            log.error("[CopilotRoundWriter] 终态快照等待异常，转同步写: key={}, error={}", key, e.getMessage());
            writeNow(snapshot, owner, includeArtifacts);
        }
    }

    /**
     * 委托持久化服务将任务的残留轮次标记为已中断，返回其结果。
     */
    public int interrupt(String taskId, String ownerNode, String note) {
        return roundPersist.markInterrupted(taskId, ownerNode, note);
    }

    private boolean accept(RoundSnapshot snapshot) {
        if (snapshot == null || snapshot.getTaskId() == null || snapshot.getTaskId().isEmpty()) {
            return false;
        }
        // 未就绪直接跳过（不阻塞执行线程）。
        if (!roundPersist.isReady()) {
            log.debug("[CopilotRoundWriter] 持久化未就绪，跳过快照: taskId={}", snapshot.getTaskId());
            return false;
        }
        return true;
    }

    /** 投递合并：同一轮覆盖待写载荷，并串联等待者（priority 时投到队首）。 */
    private void submit(RoundSnapshot snapshot, CopilotTaskOwner owner, boolean includeArtifacts,
                        boolean priority, CompletableFuture<Void> ack) {
        final String key = keyOf(snapshot);
        pending.compute(key, (k, prev) -> new RoundWrite(snapshot, owner, includeArtifacts, ack,
                hasWaiters(prev) ? prev : null));
        if (!queued.add(key)) {
            return;
        }
        if (offer(key, priority)) {
            return;
        }
        // 队列满：保留 pending 最新状态，由 worker 在有空位时再补投。
        overflow.add(key);
        final long n = deferred.incrementAndGet();
        log.error("[CopilotRoundWriter] 队列已满（容量={}），本次快照延迟投递: key={}, 累计延迟={}, pending={}",
                props.getQueueCapacity(), key, n, pending.size());
    }

    private boolean offer(String key, boolean priority) {
        final long timeout = Math.max(0L, props.getQueueOfferTimeoutMs());
        try {
            if (priority) {
                return timeout > 0
                        ? order.offerFirst(key, timeout, TimeUnit.MILLISECONDS)
                        : order.offerFirst(key);
            }
            return timeout > 0
                    ? order.offerLast(key, timeout, TimeUnit.MILLISECONDS)
                    : order.offerLast(key);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** 将背压 key 非阻塞地补投到队首；队列再次满时停止，已无待写载荷的 key 直接清除。 */
    private void retryOverflow() {
        if (overflow.isEmpty()) {
            return;
        }
        for (String key : new ArrayList<>(overflow)) {
            if (!pending.containsKey(key)) {
                overflow.remove(key);
                queued.remove(key);
                continue;
            }
            if (!order.offerFirst(key)) {
                return;
            }
            overflow.remove(key);
        }
    }

    private static boolean hasWaiters(RoundWrite w) {
        return w != null && (w.ack != null || w.superseded != null);
    }

    private static String keyOf(RoundSnapshot s) {
        return CopilotTaskRoundEntity.roundKey(s.getTaskId(), s.getRoundNo());
    }

    /**
     * 同步落库一轮快照（仅在终态等待超时/中断/异常时兜底）。
     */
    private void writeNow(RoundSnapshot snapshot, CopilotTaskOwner owner, boolean includeArtifacts) {
        final RoundWrite w = new RoundWrite(snapshot, owner, includeArtifacts, null, null);
        try {
            roundPersist.upsertRound(snapshot, owner, includeArtifacts);
        } catch (Throwable t) {
            failed.incrementAndGet();
            log.error("[CopilotRoundWriter] 同步落盘失败: key={}, error={}",
                    keyOf(snapshot), t.getMessage());
        } finally {
            ack(w);
        }
    }

    private void execute(String key) {
        queued.remove(key);
        final RoundWrite w = pending.remove(key);
        if (w == null) {
            return;
        }
        try {
            if (roundPersist.upsertRound(w.snapshot, w.owner, w.includeArtifacts)) {
                written.incrementAndGet();
            } else {
                failed.incrementAndGet();
            }
        } catch (Throwable t) {
            failed.incrementAndGet();
            log.error("[CopilotRoundWriter] 快照落库异常: key={}, error={}", key, t.getMessage(), t);
        } finally {
            ack(w);
        }
    }

    /** 完成本 write 及其合并来源（superseded 链）上的等待者。 */
    private static void ack(RoundWrite w) {
        RoundWrite cur = w;
        while (cur != null) {
            if (cur.ack != null) {
                cur.ack.complete(null);
            }
            cur = cur.superseded;
        }
    }

    // ---------------------------------------------------------------- SmartLifecycle

    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;
        stopping = false;
        Thread t = new Thread(this::run, "copilot-round-writer");
        t.setDaemon(true);
        worker = t;
        t.start();
        log.info("[CopilotRoundWriter] 已启动: queueCapacity={}, offerTimeoutMs={}, terminalAwaitMs={}",
                props.getQueueCapacity(), props.getQueueOfferTimeoutMs(), props.getTerminalAwaitMs());
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        stopping = true;
        running = false;
        final long writtenBefore = written.get();
        log.info("[CopilotRoundWriter] 停机排空开始: pending={}, order={}, overflow={}",
                pending.size(), order.size(), overflow.size());
        // 毒丸投到队尾，驱动 worker 排空后退出；超时仍未退出则中断 worker。
        order.offerLast(POISON);
        Thread t = worker;
        final long drainMs = Math.max(1000L, props.getShutdownDrainSeconds() * 1000L);
        if (null != t) {
            try {
                t.join(drainMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (t.isAlive()) {
                t.interrupt();
            }
        }
        final int discarded = pending.size();
        if (discarded > 0) {
            log.error("[CopilotRoundWriter] 停机排空超时（{}ms），{} 个轮次快照未落库: keys={}",
                    drainMs, discarded, sampleKeys());
        } else {
            log.info("[CopilotRoundWriter] 停机排空完成: 排空期间落库={}, 累计落库={}, 累计失败={}, 累计延迟={}",
                    written.get() - writtenBefore, written.get(), failed.get(), deferred.get());
        }
    }

    private List<String> sampleKeys() {
        java.util.List<String> keys = new java.util.ArrayList<>(pending.keySet());
        return keys.size() <= 20 ? keys : keys.subList(0, 20);
    }

    private void run() {
        while (true) {
            final String key;
            try {
                key = order.pollFirst(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                if (stopping) {
                    drainRemaining();
                }
                return;
            }
            if (key == null) {
                retryOverflow();
                if (stopping && order.isEmpty() && overflow.isEmpty() && pending.isEmpty()) {
                    return;
                }
                continue;
            }
            if (POISON.equals(key)) {
                drainRemaining();
                return;
            }
            execute(key);
            retryOverflow();
        }
    }

    /** 停机排空：写完队列与背压中的 key，再直接写完 pending 中剩余的快照。 */
    private void drainRemaining() {
        int drained = 0;
        while (true) {
            retryOverflow();
            String key = order.pollFirst();
            if (key == null || POISON.equals(key)) {
                if (!overflow.isEmpty()) {
                    continue;
                }
                break;
            }
            execute(key);
            drained++;
        }
        for (String remaining : new ArrayList<>(pending.keySet())) {
            execute(remaining);
            drained++;
        }
        log.info("[CopilotRoundWriter] 排空结束: 本次写入={}, 剩余={}", drained, pending.size());
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getPhase() {
        return PHASE;
    }

    /** 累计落库成功数。 */
    public long writtenCount() {
        return written.get();
    }

    /** 累计落库失败数。 */
    public long failedCount() {
        return failed.get();
    }

    /** 累计因队列满而延迟投递的快照数。 */
    public long deferredCount() {
        return deferred.get();
    }

    /** 当前待写快照数（pending，已去重同轮）。 */
    public int pendingCount() {
        return pending.size();
    }

    /** 当前 worker 待处理有序队列大小。 */
    public int queueSize() {
        return order.size();
    }

    /** 待写快照载荷。 */
    private static final class RoundWrite {
        final RoundSnapshot snapshot;
        final CopilotTaskOwner owner;
        final boolean includeArtifacts;
        /** 本 write 的等待者；无人等待时为 null。 */
        final CompletableFuture<Void> ack;
        /** 被本 write 覆盖且仍有等待者的旧 write（用于串联 ack）；否则为 null。 */
        final RoundWrite superseded;

        RoundWrite(RoundSnapshot snapshot, CopilotTaskOwner owner, boolean includeArtifacts,
                   CompletableFuture<Void> ack, RoundWrite superseded) {
            this.snapshot = snapshot;
            this.owner = owner;
            this.includeArtifacts = includeArtifacts;
            this.ack = ack;
            this.superseded = superseded;
        }
    }
}
