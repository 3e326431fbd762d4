/*
 * Keeps each task's plan items in memory, keyed by taskId, and pushes an SSE event to that task's
 * stream when add, update or remove changes an item. set() replaces a task's whole list without
 * pushing anything and records the planning round id that roundId() returns later. removeTask()
 * clears both maps for a task. Lists are CopyOnWriteArrayList, so iteration in update() and
 * convergeUnfinished() runs over a snapshot while the item objects are changed in place. The
 * statuses pending and in_progress count as unfinished; completed and failed set an end time.
 */
package com.telletro.infra.harness.copilot.plan;

import com.telletro.infra.harness.copilot.dto.CopilotEventDto;
import com.telletro.infra.harness.copilot.dto.CopilotPlanItemDto;
import com.telletro.infra.harness.copilot.enums.CopilotEventType;
import com.telletro.infra.harness.copilot.stream.ICopilotSSEService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 计划项内存存储（按 taskId 分区，线程安全，进程内存）。
 *
 * <p>支持 Agent 在对话过程中动态维护的计划看板：add/update/remove/list。
 * 新增、更新、删除后通过 SSE 推送，前端实时刷新。</p>
 *
 * <p>不引入数据库表，计划项只保存在进程内存中。</p>
 */
@Slf4j
@Component
public class CopilotPlanItemStore {

    @Autowired
    private ICopilotSSEService sseService;

    /** taskId → 本次任务 PLANNING 回合的 roundId。 */
    private final Map<String, String> planRoundIds = new ConcurrentHashMap<>();

    /** taskId → 计划项列表。 */
    private final Map<String, List<CopilotPlanItemDto>> store = new ConcurrentHashMap<>();

    /** 获取某任务的计划看板。 */
    public List<CopilotPlanItemDto> get(String taskId) {
        List<CopilotPlanItemDto> items = store.get(taskId);
        // The returned list is a copy, so callers cannot add or remove stored items. The item
        // objects are shared, though, so changing one is visible in the store.
        return items != null ? new ArrayList<>(items) : Collections.emptyList();
    }

    /**
     * 用完整计划替换某任务的计划看板，并登记本次任务的 PLANNING 回合。
     *
     * <p>只替换存储，不推送 SSE。</p>
     *
     * @param taskId 任务 ID
     * @param items  重写后的计划项全量
     * @param roundId 本次回合的 PLANNING roundId（可为空）
     */
    public void set(String taskId, List<CopilotPlanItemDto> items, String roundId) {
        // The caller's list is copied into a new CopyOnWriteArrayList, so later changes to the
        // argument do not reach the store. Unlike add(), nothing is pushed here.
        store.put(taskId, new CopyOnWriteArrayList<>(items));
        // roundId 为空时清除此前登记的回合
        if (roundId != null && !roundId.isBlank()) {
            planRoundIds.put(taskId, roundId);
        } else {
            planRoundIds.remove(taskId);
        }
    }

    /**
     * 返回本次任务 PLANNING 回合的 roundId（由 {@link #set} 登记）。
     *
     * @param taskId 任务 ID
     * @return roundId；taskId 为空或未登记时为 null
     */
    public String roundId(String taskId) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return taskId != null ? planRoundIds.get(taskId) : null;
    }

    /**
     * 添加计划项。
     */
    public void add(String taskId, CopilotPlanItemDto item) {
        // The task's list is created on first use. Ids are not checked for duplicates: adding an
        // item with an existing id leaves two entries, and update() only changes the first of
        // them.
        List<CopilotPlanItemDto> items = store.computeIfAbsent(taskId, k -> new CopyOnWriteArrayList<>());
        items.add(item);
        pushUpdate(taskId, item.getId(), item.getStatus(), item.getTitle());
        log.debug("[Plan] 添加计划项: taskId={}, id={}, title={}", taskId, item.getId(), item.getTitle());
    }

    /**
     * 更新计划项状态。自动推送 SSE。
     *
     * @param taskId 任务 ID
     * @param itemId 计划项 ID
     * @param status 新状态：pending/in_progress/completed/failed
     * @param title  可选，非空白时更新标题
     * @return 是否找到并更新
     */
    public boolean update(String taskId, String itemId, String status, String title) {
        List<CopilotPlanItemDto> items = store.get(taskId);
        if (items == null || itemId == null) return false;

        for (CopilotPlanItemDto item : items) {
            if (itemId.equals(item.getId())) {
                item.setStatus(status);
                if (title != null && !title.isBlank()) item.setTitle(title);
                // startTime is set only once, on the first move to in_progress. endTime is
                // overwritten every time the item becomes completed or failed.
                if ("in_progress".equals(status) && item.getStartTime() == null) {
                    item.setStartTime(System.currentTimeMillis());
                }
                if ("completed".equals(status) || "failed".equals(status)) {
                    item.setEndTime(System.currentTimeMillis());
                }
                // The pushed title is the item's current title, so an update without a new title
                // still sends the existing one.
                pushUpdate(taskId, itemId, status, item.getTitle());
                log.debug("[Plan] 更新计划项: taskId={}, id={}, status={}", taskId, itemId, status);
                return true;
            }
        }
        log.warn("[Plan] 计划项不存在: taskId={}, itemId={}", taskId, itemId);
        return false;
    }

    /** 删除计划项。 */
    public void remove(String taskId, String itemId) {
        List<CopilotPlanItemDto> items = store.get(taskId);
        if (items == null) return;
        // The removal event is sent from inside the predicate, once for each item whose id
        // matches, before the list drops that item.
        items.removeIf(item -> {
            if (item.getId().equals(itemId)) {
                pushRemove(taskId, itemId);
                return true;
            }
            return false;
        });
    }

    /** 是否有未完成的计划项。 */
    public boolean hasPending(String taskId) {
        List<CopilotPlanItemDto> items = store.get(taskId);
        if (items == null || items.isEmpty()) return false;
        return items.stream().anyMatch(i -> "pending".equals(i.getStatus()) || "in_progress".equals(i.getStatus()));
    }

    /** 待执行 / 执行中的计划项数量（为 0 代表全部收尾，含空计划）。 */
    public long countPending(String taskId) {
        List<CopilotPlanItemDto> items = store.get(taskId);
        if (items == null) return 0L;
        return items.stream()
                .filter(i -> "pending".equals(i.getStatus()) || "in_progress".equals(i.getStatus()))
                .count();
    }

    /**
     * 把遗留的未收尾计划项收敛为 failed。
     *
     * <p>把仍处于 pending / in_progress 的计划项一次性标记为 failed 并推送 SSE，
     * 避免新计划项与遗留未收尾项在看板上并存。</p>
     *
     * @return 实际被收敛的计划项数量
     */
    public int convergeUnfinished(String taskId) {
        List<CopilotPlanItemDto> items = store.get(taskId);
        if (items == null || items.isEmpty()) return 0;
        int converged = 0;
        // pendingCount is taken once before the loop and used only for the early return and the
        // log line. For example, two unfinished items that are both updated log 2/2.
        long pendingCount = countPending(taskId);

        if (pendingCount == 0) return 0;

        for (CopilotPlanItemDto item : items) {
            if ("pending".equals(item.getStatus()) || "in_progress".equals(item.getStatus())) {
                // Each unfinished item goes through update(), which sets its endTime and pushes
                // one SSE event. converged counts only the updates that found their item.
                if (update(taskId, item.getId(), "failed", null)) converged++;
            }
        }

        if (converged > 0) {
            log.info("[Plan] 收敛上轮遗留的未完成计划项: taskId={}, 条数={}/{}", taskId, converged, pendingCount);
        }

        return converged;
    }

    /** 是否存在计划看板。 */
    public boolean hasPlan(String taskId) {
        List<CopilotPlanItemDto> items = store.get(taskId);
        return items != null && !items.isEmpty();
    }

    /** 清理任务。 */
    public void removeTask(String taskId) {
        // Both maps are cleared together, so a later roundId() call for this task returns null.
        store.remove(taskId);
        planRoundIds.remove(taskId);
    }

    // ==================== SSE 推送 ====================

    private void pushUpdate(String taskId, String id, String status, String title) {
        // A HashMap is used here because title can be null, and Map.of rejects null values.
        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("status", status);
        data.put("title", title);
        sseService.pushEvent(taskId,
                CopilotEventDto.of(taskId, CopilotEventType.PLAN_ITEM_UPDATE, data));
    }

    private void pushRemove(String taskId, String itemId) {
        sseService.pushEvent(taskId,
                CopilotEventDto.of(taskId, CopilotEventType.PLAN_ITEM_REMOVE, Map.of("itemId", itemId)));
    }
}
