/*
 * Keeps one bounded FIFO of user messages per running task, so text sent mid-execution can be
 * queued and later injected into the loop. Calls follow register, then any number of add, drain,
 * isEmpty and isRegistered, then unregister; add returns NOT_RUNNING outside that window. Three
 * concurrent maps share the taskId key: the deque, its capacity and a set of client message ids
 * for idempotent delivery. Each deque serves as its own lock, guarding both draining and the step
 * that enqueues a message and records its id.
 */
package com.telletro.infra.harness.copilot.engine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 执行中会话的「转向邮箱」注册表（taskId → 有界 FIFO）。
 *
 * 这是「转向注入」的载体：
 * <ul>
 *   <li>会话开始时 {@link #register}，结束时 {@link #unregister}；</li>
 *   <li>用户在执行中再发的消息文本经 {@link #add} 入箱；</li>
 *   <li>{@link #drain} 一次取出全部待注入消息。</li>
 * </ul>
 *
 * 用进程内 ConcurrentHashMap 保存。队列有界，满时 {@link #add} 返回 {@link SteerAddResult#FULL}。
 *
 */
@Slf4j
@Component
public class CopilotSteerMailbox {

    /** taskId → 有界待注入消息队列（邮箱的建立与移除仅由 register/unregister 控制） */
    private final Map<String, Deque<String>> boxes = new ConcurrentHashMap<>();

    /** taskId → 队列容量上限 */
    private final Map<String, Integer> capacities = new ConcurrentHashMap<>();

    /** taskId → 已入箱 clientMsgId 集合（跨 drain 保留，专用于入箱幂等去重；仅 register/unregister 维护）。 */
    private final Map<String, Set<String>> seenMsgIds = new ConcurrentHashMap<>();

    /**
     * 登记一个可接受转向的会话。会话结束后必须 {@link #unregister}，否则该 taskId 会一直占位。
     *
     * @param taskId       会话任务 ID
     * @param maxQueueSize 队列容量上限（待处理消息数，至少为 1）
     * @return true 表示本次确为「首次登记」；false 表示 taskId 为空或早已登记——幂等，不重置队列/容量原有配额。
     */
    public boolean register(String taskId, int maxQueueSize) {
        // A null taskId is rejected without touching any map.
        if (taskId == null) {
            return false;
        }
        // putIfAbsent on capacities is the single gate for first registration, and the capacity is
        // clamped so 0 or negative sizes become 1; a repeat register keeps the original capacity
        // even if a different size is passed.
        boolean absent = capacities.putIfAbsent(taskId, Math.max(1, maxQueueSize)) == null;
        if (absent) {
            // Only the first registration creates the deque and dedup set, so queued messages and
            // seen ids survive a duplicate register.
            boxes.put(taskId, new ArrayDeque<>());
            // dedup 集与 capacities 同生命周期：仅首次登记建立，已存在则复用原邮箱（不重置 dedup）。
            seenMsgIds.put(taskId, ConcurrentHashMap.newKeySet());
        }
        return absent;
    }

    /**
     * 向执行中的会话投递一条转向消息。仅当该 taskId 仍处于转向注册表中才接受。
     *
     * @param taskId 目标会话任务 ID
     * @param text   消息文本
     * @return 投递结果枚举（仅 {@link SteerAddResult#ACCEPTED} 表示已入箱或已入过箱）
     */
    public SteerAddResult add(String taskId, String text) {
        // 不带 clientMsgId，不参与幂等去重
        return add(taskId, text, null);
    }

    /**
     * 带 {@code clientMsgId} 的入箱（支持入箱幂等去重）。顺序：
     * <ol>
     *   <li>taskId / 文本为空，或未登记 → {@link SteerAddResult#NOT_RUNNING}；</li>
     *   <li>同一锁保护下：
     *       <ul>
     *         <li>clientMsgId 已在 dedup 集 → 命中重复，<b>静默忽略，返回 ACCEPTED</b>（不入箱、不计 FULL）；</li>
     *         <li>未命中：未满则入箱并登记 clientMsgId → {@link SteerAddResult#ACCEPTED}；满则 {@link SteerAddResult#FULL}（不写 dedup）。</li>
     *       </ul>
     *       同锁保证入队与 dedup 登记的原子性。</li>
     * </ol>
     *
     * @param taskId      目标会话任务 ID
     * @param text        消息文本
     * @param clientMsgId 客户端为本条文本生成的稳定标识；为空则不参与去重
     * @return 入箱结果枚举
     */
    public SteerAddResult add(String taskId, String text, String clientMsgId) {
        // Blank text is reported as NOT_RUNNING, the same as an unregistered task.
        if (taskId == null || text == null || text.isBlank()) {
            return SteerAddResult.NOT_RUNNING;
        }
        Deque<String> box = boxes.get(taskId);
        if (box == null) {
            // 该任务未登记转向或已 unregister → 视为未运行
            return SteerAddResult.NOT_RUNNING;
        }
        Integer cap = capacities.get(taskId);
        Set<String> seen = seenMsgIds.get(taskId);
        // Dedup applies only with a non-blank clientMsgId and an existing seen set; otherwise
        // identical texts may be queued repeatedly.
        boolean dedup = clientMsgId != null && !clientMsgId.isBlank() && seen != null;
        // Locking on the deque makes the seen check, capacity check, append and id record one
        // step, so two concurrent sends with the same id cannot both be queued.
        synchronized (box) {
            if (dedup && seen.contains(clientMsgId)) {
                // 幂等：同一 clientMsgId 已经入过箱，重复投递静默忽略——不入箱、不计 FULL。
                log.debug("[SteerMailbox] 幂等命中，忽略重复投递: taskId={}, clientMsgId={}", taskId, clientMsgId);
                return SteerAddResult.ACCEPTED;
            }
            // Capacity counts undrained messages: with a cap of 2 and two queued, a third add
            // returns FULL until drain empties the box.
            if (cap != null && box.size() >= cap) {
                return SteerAddResult.FULL;
            }
            box.addLast(text);
            // The id is recorded only after a successful append, so a FULL rejection can be
            // retried later with the same id.
            if (dedup) {
                seen.add(clientMsgId);
            }
        }
        log.debug("[SteerMailbox] 入队: taskId={}, queueSize={}", taskId, box.size());
        return SteerAddResult.ACCEPTED;
    }

    /**
     * 取出并清空当前所有待注入的转向消息（FIFO）。无待处理消息时返回空列表。
     *
     * @param taskId 会话任务 ID
     * @return 取出的消息文本列表（FIFO 顺序）
     */
    public List<String> drain(String taskId) {
        Deque<String> box = boxes.get(taskId);
        if (box == null) {
            return Collections.emptyList();
        }
        // Drain takes the same lock as add, so each message lands either in this batch or in a
        // later one.
        synchronized (box) {
            if (box.isEmpty()) {
                return Collections.emptyList();
            }
            List<String> items = new ArrayList<>(box.size());
            String item;
            // pollFirst empties the deque in insertion order; the seen ids are not cleared, so a
            // resend of a drained message is still ignored.
            while ((item = box.pollFirst()) != null) {
                items.add(item);
            }
            log.debug("[SteerMailbox] 收割: taskId={}, count={}", taskId, items.size());
            return items;
        }
    }

    /** 该会话转向邮箱是否为空（无待注入消息）。 */
    public boolean isEmpty(String taskId) {
        Deque<String> box = boxes.get(taskId);
        if (box == null) {
            // An unregistered taskId reads as empty.
            return true;
        }
        synchronized (box) {
            return box.isEmpty();
        }
    }

    /** 该 taskId 是否处于转向注册表中（即可接受转向投递）。 */
    public boolean isRegistered(String taskId) {
        // Registration is judged by the deque map, the same map add checks before accepting text.
        return boxes.containsKey(taskId);
    }

    /** 会话结束时清理该 taskId 的全部邮箱条目（含 dedup 集）。 */
    public void unregister(String taskId) {
        // All three entries are removed together, ending dedup for the task, so a later register
        // starts with a fresh queue and id set.
        boxes.remove(taskId);
        capacities.remove(taskId);
        seenMsgIds.remove(taskId);
    }
}
