/*
 * Writes one audit row per matched security signal code, and serves list queries and per-signal
 * counts over those rows, always restricted to one orgId and operatorId pair. record() passes four
 * checks before it inserts: isReady(), a non-empty owner pair, and the per task-and-signal counter
 * in allowRow(). deleteByTask() and allowRow() both change that counter map: deleteByTask()
 * removes one task's keys, and allowRow() empties the whole map when it grows too large. Every
 * database call catches its own exceptions and logs a warning, so callers never see a failure. A
 * nightly job removes rows older than the retention window in batches of 2000 ids.
 */
package com.telletro.infra.harness.copilot.persist;

import com.telletro.infra.common.facade.mapper.entity.BaseEntity;
import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.telletro.infra.harness.copilot.entity.CopilotSecurityEventEntity;
import com.telletro.infra.harness.copilot.mapper.CopilotSecurityEventMapper;
import com.telletro.infra.harness.toolkit.common.ToolkitSecuritySignal;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 副作用安全特征留痕服务：把命中的安全特征编码原样落库，供审计检索与统计，不做任何意义判断。
 *
 * <ul>
 *   <li>{@link #isReady()} 语义：<b>仅影响留痕，不影响任务执行</b>
 *       ——未就绪时直接跳过，任一异常都只 WARN 后吞掉。</li>
 *   <li>租户隔离：所有落库记录都强制携带 {@link HitContext} 的 orgId/operatorId；
 *       任一为空或为 0 → 不落库，不制造无租户归属的数据。</li>
 *   <li>限流在写入侧完成：同 task + 同 signal 落库上限由
 *       {@code copilot.security-event.max-rows-per-task-signal} 控制（内存计数器，
 *       单机语义；多副本下是「每实例各自 N 条」的上界）。</li>
 * </ul>
 */
@Slf4j
@Service
public class CopilotSecurityEventService {

    /** 命中来源：工具结果、子代理结果、待确认卡片。 */
    public static final String SOURCE_TOOL_RESULT = "tool_result";
    /**
     * These are the values callers pass in through HitContext.source(). record() stores the source
     * as given and does not check it against these constants.
     */
    public static final String SOURCE_SUBAGENT_RESULT = "subagent_result";
    public static final String SOURCE_HITL_CARD = "hitl_card";

    /** signalCode 不在枚举登记表内时的占位分类。 */
    static final String CATEGORY_UNKNOWN = "unknown";

    /** excerpt 落库截断上限（按字符），避免单行事实拖垮查询。 */
    static final int EXCERPT_MAX_CHARS = 600;

    /** 内存限流计数器 key 软上限：超过即整体清零（宁可短暂放宽也不内存泄漏）。 */
    private static final int TRACKER_KEY_LIMIT = 20000;

    /** 安全特征留痕台账 mapper。 */
    @Autowired(required = false)
    private CopilotSecurityEventMapper securityEventMapper;

    /** 留痕总开关，关闭后不落库。 */
    @Value("${copilot.security-event.enabled:true}")
    private boolean enabled;

    /** 定时清理任务的保留天数阈值，超过这个天数的留痕行将被删除。 */
    @Value("${copilot.security-event.retention-days:180}")
    private int retentionDays;

    /** 单 task + 单 signal 最大落库行数（写入侧上限），≤0 视为默认 5。 */
    @Value("${copilot.security-event.max-rows-per-task-signal:5}")
    private int maxRowsPerTaskSignal;

    /**
     * task + signal 已落库行数的内存限流计数器（单机语义，多副本下仅是上界放大）。
     * <p>{@link #deleteByTask(String)} 会删除所有前缀为 taskId 的条目，
     * 超过 TRACKER_KEY_LIMIT 则整体清零。</p>
     */
    private final Map<String, AtomicInteger> taskSignalRows = new ConcurrentHashMap<>();

    /** 留痕能力是否可用；只影响留痕，不影响任务执行。 */
    public boolean isReady() {
        // The mapper is injected with required = false. If it is absent, the service is never
        // ready, even when the enabled flag is true.
        return enabled && securityEventMapper != null;
    }

    /**
     * 一段内容 / 一条调用命中了哪些安全特征编码，逐条落留痕库（单条只 INSERT，不更新）。
     *
     * @param hit      命中上下文（租户归属 + 来源 + 工具标识）；归属为空则整批不落库
     * @param signals  命中的安全特征编码，为空则不处理
     * @param excerpt  原始内容片段，留痕只截断命中内容本身不加任何解释
     */
    public void record(HitContext hit, List<String> signals, String excerpt) {
        // A null hit or an empty signal list makes the call a no-op. These returns come before the
        // owner check, so nothing is logged for them.
        if (!isReady() || hit == null || signals == null || signals.isEmpty()) {
            return;
        }
        // 留痕归属：任一缺失 → 不落库
        if (isUnowned(hit.orgId()) || isUnowned(hit.operatorId())) {
            log.debug("[SecurityEvent] 缺归属，不落库: taskId={}, source={}, orgId={}, operatorId={}, signals={}",
                    hit.taskId(), hit.source(), hit.orgId(), hit.operatorId(), signals);
            return;
        }
        // One timestamp is taken per call, so every row written from the same signal list has the
        // same occurredAt.
        long now = System.currentTimeMillis();
        for (String code : signals) {
            ToolkitSecuritySignal signal = ToolkitSecuritySignal.fromCode(code);
            if (signal == null) {
                // 未登记的 signalCode 按原样留痕，仅记录日志
                log.warn("[SecurityEvent] 未登记的安全特征编码，按原样入库: {}", code);
            }

            // 限流检查：超阈值则本条 signal 跳过（不影响其他 signal）
            if (!allowRow(hit.taskId(), code)) continue;

            // allowRow() has already incremented the counter before this insert runs. A row that
            // then fails to insert still uses one of that task's slots for the signal.
            try {
                CopilotSecurityEventEntity entity = new CopilotSecurityEventEntity();
                entity.setTaskId(hit.taskId());
                entity.setOrgId(hit.orgId());
                entity.setOperatorId(hit.operatorId());
                entity.setSource(hit.source());
                // Text columns are truncated to 128, 64 and 64 characters. cut() keeps null as
                // null and shortens only strings that are longer than the limit.
                entity.setToolName(cut(hit.toolName(), 128));
                entity.setToolCallId(cut(hit.toolCallId(), 64));
                entity.setSignalCode(cut(code, 64));
                // These are the fallbacks for a code that fromCode() could not resolve: category
                // unknown and severity medium.
                entity.setCategory(signal != null ? signal.getCategory() : CATEGORY_UNKNOWN);
                entity.setSeverity(signal != null ? signal.getSeverity() : "medium");
                entity.setExcerpt(cut(excerpt, EXCERPT_MAX_CHARS));
                entity.setOccurredAt(now);
                securityEventMapper.insert(entity);
            } catch (Exception e) {
                log.warn("[SecurityEvent] 留痕落库失败（不影响执行）: taskId={}, signal={}, error={}",
                        hit.taskId(), code, e.getMessage());
                // A failed insert ends the whole call. Signals later in the list are neither
                // counted nor written for this hit.
                return;
            }

        }

    }

    /**
     * 按条件查留痕列表（按发生时间倒序，条数限制在 1~500）。未就绪 / 缺归属返回空集合。
     *
     * @param orgId      租户
     * @param operatorId 操作人
     */
    public List<CopilotSecurityEventEntity> list(Long orgId, Long operatorId, String taskId,
                                                 String signalCode, String category,
                                                 Long beginAt, int limit) {
        // Both owner ids must be non-null. Unlike record(), a zero id is not rejected here; it is
        // passed to the owner filter unchanged.
        if (!isReady() || orgId == null || operatorId == null) return List.of();
        try {
            LambdaQueryWrapper<CopilotSecurityEventEntity> query = ownedWrapper(orgId, operatorId);
            // Each optional filter applies only when its value is present. A blank string, or a
            // null or non-positive beginAt, leaves that condition out of the query.
            query.eq(taskId != null && !taskId.isBlank(), CopilotSecurityEventEntity::getTaskId, taskId);
            query.eq(signalCode != null && !signalCode.isBlank(), CopilotSecurityEventEntity::getSignalCode, signalCode);
            query.eq(category != null && !category.isBlank(), CopilotSecurityEventEntity::getCategory, category);
            query.ge(beginAt != null && beginAt > 0L, CopilotSecurityEventEntity::getOccurredAt, beginAt);
            // The row limit is clamped into 1..500 before it is appended as raw SQL. For example,
            // 0 becomes LIMIT 1 and 1000 becomes LIMIT 500. Because limit is an int, only a number
            // can reach this string.
            query.orderByDesc(CopilotSecurityEventEntity::getOccurredAt).last("LIMIT " + Math.min(Math.max(limit, 1), 500));
            return securityEventMapper.selectList(query);
        } catch (Exception e) {
            log.warn("[SecurityEvent] list 查询失败: orgId={}, error={}", orgId, e.getMessage());
            return List.of();
        }
    }

    /**
     * 按租户维度统计各安全特征的命中次数（时间窗以 occurred_at 过滤）。未就绪 / 缺归属返回空集合。
     *
     * @param orgId      租户
     * @param operatorId 操作人
     * @param beginAt    最早时间（含），为空或 ≤0 则全量
     * @return 每个已登记 signal 一行的统计列表，按枚举登记顺序排列
     */
    public List<SignalCount> summary(Long orgId, Long operatorId, Long beginAt) {
        if (!isReady() || orgId == null || operatorId == null) return List.of();

        List<SignalCount> counts = new ArrayList<>();

        try {
            // This runs one count query per registered signal. Rows stored with category unknown
            // never appear in the summary, and every registered signal gets a row, even when its
            // count is zero.
            for (ToolkitSecuritySignal signal : ToolkitSecuritySignal.values()) {
                Long count = securityEventMapper.selectCount(ownedWrapper(orgId, operatorId)
                        .eq(CopilotSecurityEventEntity::getSignalCode, signal.getCode())
                        .ge(beginAt != null && beginAt > 0L, CopilotSecurityEventEntity::getOccurredAt, beginAt));

                // A null count from the mapper is reported as 0.
                counts.add(new SignalCount(signal.getCode(), signal.getLabel(), signal.getCategory(), signal.getSeverity(),
                        count != null ? count : 0L));
            }

            return counts;
        } catch (Exception e) {
            log.warn("[SecurityEvent] summary 查询失败: orgId={}, error={}", orgId, e.getMessage());
            // If any count query fails, the counts gathered so far are discarded and an empty list
            // is returned instead of a partial one.
            return List.of();
        }
    }

    /**
     * 任务删除联动清理：该 task 的留痕事实与限流计数随任务一并删除。
     */
    public void deleteByTask(String taskId) {
        if (!isReady() || taskId == null || taskId.isEmpty()) return;
        try {
            int deleted = securityEventMapper.delete(new LambdaQueryWrapper<CopilotSecurityEventEntity>()
                    .eq(CopilotSecurityEventEntity::getTaskId, taskId));
            if (deleted > 0) {
                log.info("[SecurityEvent] 删除任务留痕: taskId={}, rows={}", taskId, deleted);
            }
        } catch (Exception e) {
            log.warn("[SecurityEvent] deleteByTask 失败: taskId={}, error={}", taskId, e.getMessage());
        }

        // Counter keys have the form taskId|signalCode. Matching on taskId plus the separator
        // removes only this task's entries. This line runs even when the row delete above failed.
        taskSignalRows.keySet().removeIf(key -> key.startsWith(taskId + "|"));
    }

    /**
     * 定时清理超期留痕，避免永久堆积。
     * <p>每日凌晨 03:30 运行，分批删除（单批上限 2000 行）。清理失败只记录日志。</p>
     */
    @Scheduled(cron = "0 30 3 * * ?")
    public void cleanupExpiredEvents() {
        // A zero or negative retention value turns the cleanup off.
        if (!isReady() || retentionDays <= 0) return;

        // The cast to long comes before the multiplication so the product does not overflow int.
        // With the default of 180 days, the offset is 180 × 86,400,000 = 15,552,000,000 ms, which
        // is beyond int range.
        long cutoff = System.currentTimeMillis() - ((long) retentionDays * 24 * 60 * 60 * 1000);
        int total = 0;

        try {
            // Each pass selects up to 2000 ids of rows older than the cutoff and deletes them by
            // id. The loop stops when a select finds nothing or a delete removes nothing, so it
            // cannot spin on rows that fail to delete.
            do {
                List<CopilotSecurityEventEntity> expired = securityEventMapper.selectList(new LambdaQueryWrapper<CopilotSecurityEventEntity>()
                        .lt(CopilotSecurityEventEntity::getOccurredAt, cutoff)
                        .select(BaseEntity::getId)
                        .last("LIMIT 2000"));
                if (expired.isEmpty()) break;

                List<Long> ids = expired.stream().map(BaseEntity::getId).toList();
                int deleted = securityEventMapper.deleteBatchIds(ids);
                total += deleted;
                if (deleted == 0) break;
            } while (true);

            if (total > 0) {
                log.info("[SecurityEvent] 清理超期留痕完成: 保留天数={}, 共删除={}", retentionDays, total);
            }
        } catch (Exception e) {
            // total counts the batches deleted before the failure, and those deletions stay in
            // place.
            log.warn("[SecurityEvent] 清理超期留痕失败（已删除 {} 行）: {}", total, e.getMessage());
        }
    }

    // ==================== 内部实现 ====================

    private LambdaQueryWrapper<CopilotSecurityEventEntity> ownedWrapper(Long orgId, Long operatorId) {
        // This is the base filter used by list() and summary(). It limits every read to rows of a
        // single orgId and operatorId.
        return new LambdaQueryWrapper<CopilotSecurityEventEntity>()
                .eq(InfraBaseEntity::getOrgId, orgId)
                .eq(BaseEntity::getOperatorId, operatorId);
    }

    private static boolean isUnowned(Long value) {
        // Zero is treated the same as null, so record() never writes a row with a zero owner id.
        return value == null || value == 0L;
    }

    /** 单 task + 单 signal 写入侧限流计数。 */
    boolean allowRow(String taskId, String signalCode) {
        // 限流上限默认 5 行，防止单个任务内的特征出现大量相似命中导致事实表过度膨胀
        int limit = maxRowsPerTaskSignal > 0 ? maxRowsPerTaskSignal : 5;
        // A null or blank taskId always rejects the row, so record() writes nothing for hits
        // without a task.
        if (taskId == null || taskId.isBlank()) return false;
        // The size check runs before the increment, so the map can briefly hold TRACKER_KEY_LIMIT
        // + 1 keys. After a clear, every task and signal starts again at zero and may write up to
        // the limit once more.
        if (taskSignalRows.size() > TRACKER_KEY_LIMIT) {
            // 计数器规模超过阈值后直接清空所有计数器（而非驱逐最老的一批 key），以保持代码简单和确定性
            log.info("[SecurityEvent] 限流计数器已达上限，整体清零重算: keys={}", taskSignalRows.size());
            taskSignalRows.clear();
        }

        // 每次写入时增加计数器，超出限流则不再写入
        return taskSignalRows.computeIfAbsent(taskId + "|" + signalCode, k -> new AtomicInteger())
                .incrementAndGet() <= limit;
    }

    private static String cut(String text, int maxChars) {
        if (text == null) return null;
        return text.length() <= maxChars ? text : text.substring(0, maxChars);
    }

    // ==================== 调用点上下文 ====================

    /**
     * 命中调用点上下文。
     *
     * @param taskId     任务标识
     * @param orgId      租户
     * @param operatorId 发起人
     * @param source     来源常量（SOURCE_*）
     * @param toolName   触发留痕的工具名（可为 null）
     * @param toolCallId 触发留痕的调用标识（可为 null）
     */
    public record HitContext(String taskId, Long orgId, Long operatorId,
                             String source, String toolName, String toolCallId) {
    }

    /**
     * 单 signal 的聚合计数行（summary 查询返回值）。
     *
     * @param signalCode 安全特征编码
     * @param label      标签
     * @param category   分类
     * @param severity   风险等级
     * @param count      命中次数（时间窗内全量行数）
     */
    public record SignalCount(String signalCode, String label, String category, String severity, long count) {
    }
}
