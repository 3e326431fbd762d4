/*
 * Stores Copilot task snapshots in the task table and their runtime events in the event table, and
 * reads them back for lookups, paged lists, daily statistics, ownership checks, orphan recovery
 * and steer audits. Task reads and writes run on the caller's thread. Every public method first
 * checks isReady and turns a missing mapper or a failed query into an empty, null, false, zero or
 * unavailable result, so no database exception reaches the caller. Events go through one
 * single-thread executor, which keeps inserts in submission order without making the caller wait.
 * When the Spring container stops, shutdown drains that queue for a bounded time. A nightly job
 * deletes expired events in capped batches under a time budget, and only for tasks whose rounds
 * are folded and none of which is still running.
 */
package com.telletro.infra.harness.copilot.persist;

import com.telletro.infra.common.facade.mapper.entity.BaseEntity;
import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.telletro.infra.harness.copilot.config.CopilotRoundProperties;
import com.telletro.infra.harness.copilot.dto.CopilotDailyTaskStatDto;
import com.telletro.infra.harness.copilot.dto.CopilotEventDto;
import com.telletro.infra.harness.copilot.dto.CopilotPlanItemDto;
import com.telletro.infra.harness.copilot.dto.CopilotSteerAuditDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskOwner;
import com.telletro.infra.harness.copilot.dto.CopilotTaskPageDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskQueryDto;
import com.telletro.infra.harness.copilot.dto.CopilotTaskStatusDto;
import com.telletro.infra.harness.copilot.dto.StatsBlock;
import com.telletro.infra.harness.copilot.entity.CopilotTaskEntity;
import com.telletro.infra.harness.copilot.entity.CopilotTaskEventEntity;
import com.telletro.infra.harness.copilot.enums.CopilotEventType;
import com.telletro.infra.harness.copilot.enums.CopilotTaskSource;
import com.telletro.infra.harness.copilot.enums.CopilotTaskStatus;
import com.telletro.infra.harness.copilot.mapper.CopilotTaskEventMapper;
import com.telletro.infra.harness.copilot.mapper.CopilotTaskMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.SmartLifecycle;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Copilot 任务落库服务：任务主表快照读写、事件流水异步落库与超期事件清理。
 * <p>
 * 关进程时事件队列由 {@link #shutdown()} 排空。
 */
@Service
@Slf4j
public class CopilotTaskPersistService implements SmartLifecycle {

    /** SmartLifecycle 相位：停机按相位降序进行，取接近最小值的相位使本 Bean 较晚停止。 */
    public static final int PHASE = -2147481600;
    /**
     * Both mappers gate every public entry point through isReady, so the service degrades to
     * neutral results instead of failing when either one is absent.
     */
    @Autowired
    private CopilotTaskMapper agentTaskMapper;

    @Autowired
    private CopilotTaskEventMapper agentTaskEventMapper;

    /**
     * Serializes plan items and event payloads to JSON, and parses them back in toDto and
     * loadSteerAudit.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Optional: when no round persistence bean exists, deleteTask removes only the event rows and
     * the task rows.
     */
    @Autowired(required = false)
    private CopilotRoundPersistService roundPersist;

    /**
     * Optional: when absent, drainSeconds falls back to 20 seconds.
     */
    @Autowired(required = false)
    private CopilotRoundProperties roundProperties;

    /** 停机锁存：保证 shutdown 只执行一次。 */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /** SmartLifecycle 启停标记（容器是否处于运行态）。 */
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * 单线程事件落盘执行器：保证事件按提交顺序写入；DB 慢时在无界队列中缓冲，不阻塞调用方。
     */
    private final ThreadPoolExecutor eventExecutor = new ThreadPoolExecutor(
            1, 1,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            r -> {
                // Names the executor's only worker thread.
                Thread t = new Thread(r, "copilot-event-persist");
                // A daemon thread does not keep the JVM alive, so events still queued when the JVM
                // exits without stop() running are never written.
                t.setDaemon(true);
                return t;
            });

    /** 事件落盘开关：关闭后仅保留任务主表快照，事件流不入库。 */
    @Value("${copilot.event-persist.enabled:true}")
    private boolean eventPersistEnabled = true;

    /** 超期事件清理保留天数：>0 启用分批清理；<=0 关闭清理（只增不删）。 */
    @Value("${copilot.event-persist.retention-days:180}")
    private int retentionDays = 180;

    /** 超期事件清理每批删除行数：分批小事务，避免长表全量 DELETE 锁表拖垮正常写入。 */
    @Value("${copilot.event-persist.cleanup-batch-size:500}")
    private int cleanupBatchSize = 500;

    /**
     * True only when both mappers were injected; callers use it to tell "no storage" apart from
     * "no data".
     */
    public boolean isReady() {
        return agentTaskMapper != null && agentTaskEventMapper != null;
    }

    /** 创建或全量更新 copilot_task 行（以 task_id 为幂等键，先查后写）。 */
    public void saveTask(CopilotTaskStatusDto dto) {
        // A null snapshot or an unready service is ignored silently; nothing is written and
        // nothing is logged.
        if (!isReady() || dto == null) {
            return;
        }
        // Any failure, including JSON serialization of plan items inside toEntity, is logged at
        // warn and swallowed, so the caller cannot tell whether the write landed.
        try {
            CopilotTaskEntity entity = toEntity(dto);
            // Reads first so the same task_id updates one row instead of adding more; when
            // duplicates already exist, the oldest row (smallest id) is the one updated.
            CopilotTaskEntity existing = selectByTaskId(dto.getTaskId());
            if (existing == null) {
                try {
                    // Another writer may insert the same task_id between the select and this
                    // insert; if a unique key exists, the insert raises DuplicateKeyException.
                    agentTaskMapper.insert(entity);
                } catch (DuplicateKeyException conflicted) {
                    // Re-reads to find the row that won the race; if none is found, the conflict
                    // was on some other key, so the exception is rethrown to the outer catch and
                    // logged there.
                    CopilotTaskEntity winner = selectByTaskId(dto.getTaskId());
                    if (winner == null) {
                        throw conflicted;
                    }
                    // Takes over the winner's primary key so this snapshot overwrites it: the last
                    // writer wins.
                    entity.setId(winner.getId());
                    agentTaskMapper.updateById(entity);
                    log.debug("[CopilotPersist] saveTask 撞键转更新: taskId={}", dto.getTaskId());
                }
            } else {
                // Reusing the primary key makes updateById overwrite the existing row in place.
                entity.setId(existing.getId());
                agentTaskMapper.updateById(entity);
            }
        } catch (Exception e) {
            log.warn("[CopilotPersist] saveTask 失败: taskId={}, error={}", dto.getTaskId(), e.getMessage());
        }
    }

    private CopilotTaskEntity selectByTaskId(String taskId) {
        // Ordering by id with LIMIT 1 makes the pick deterministic when a task_id has several
        // rows: it is always the oldest one.
        List<CopilotTaskEntity> rows = agentTaskMapper.selectList(
                new LambdaQueryWrapper<CopilotTaskEntity>()
                        .eq(CopilotTaskEntity::getTaskId, taskId)
                        .orderByAsc(CopilotTaskEntity::getId)
                        .last("LIMIT 1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 运维巡检：找出同一 task_id 的重复任务主表行。
     */
    public List<Map<String, Object>> findDuplicateTaskIds(int limit) {
        if (!isReady()) {
            return List.of();
        }
        try {
            // Returns one map per duplicated task_id with the keys task_id, dup_count and keep_id;
            // keep_id is the smallest id, the same row selectByTaskId reads. A limit below 1 is
            // raised to 1, so 0 becomes LIMIT 1.
            return agentTaskMapper.selectMaps(new QueryWrapper<CopilotTaskEntity>()
                    .select("task_id", "COUNT(*) AS dup_count", "MIN(id) AS keep_id")
                    .groupBy("task_id")
                    .having("COUNT(*) > 1")
                    .last("LIMIT " + Math.max(limit, 1)));
        } catch (Exception e) {
            log.warn("[CopilotPersist] findDuplicateTaskIds 失败: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * 按天聚合归属用户的任务总数与状态分布。
     *
     * <p>聚合在数据库侧完成：按组织 + (用户 | 操作人) 归属过滤后按 {@code DATE(add_time)} 分组，
     * 每天一行；没有任务的日期不返回行。</p>
     *
     * @param account
     *            任务归属；为 null 或无法解析时返回不可用块
     * @param from
     *            时间窗起点（含）
     * @param to
     *            时间窗终点（不含）；传 null 表示不设上界
     * @return
     *            日统计块（查库异常折叠为不可用块）
     */
    public StatsBlock<CopilotDailyTaskStatDto> dailyTaskStats(CopilotTaskOwner account, Date from, Date to) {
        // A null source adds no source predicate, so every task source is counted.
        return dailyTaskStats(account, from, to, null);
    }

    /**
     * 同 {@link #dailyTaskStats(CopilotTaskOwner, Date, Date)}，但只统计定时任务
     * （{@code source=scheduled}）。
     */
    public StatsBlock<CopilotDailyTaskStatDto> dailyScheduledTaskStats(CopilotTaskOwner account, Date from, Date to) {
        // Same aggregation narrowed to rows whose source equals the scheduled code.
        return dailyTaskStats(account, from, to, CopilotTaskSource.SCHEDULED.getCode());
    }

    /**
     * 按天聚合任务总量/状态分布的通用实现（{@link #dailyTaskStats} / {@link #dailyScheduledTaskStats}
     * 的公共体）。{@code source} 为 {@code null} 不加 source 谓词（=全部任务）；非 {@code null} 仅统计该来源。
     */
    private StatsBlock<CopilotDailyTaskStatDto> dailyTaskStats(
            CopilotTaskOwner account, Date from, Date to, String source) {
        if (!isReady()) {
            // 库未就绪 = 真不可用（未开持久化/表没建），走降级块供区分“出错”与“无数据”
            return StatsBlock.unavailable("任务库未就绪（持久化未开启或表还没建好）");
        }
        // A null or unresolvable owner yields an unavailable block rather than an empty list, so
        // the caller can tell "no scope" apart from "no tasks".
        if (account == null || !account.isResolvable()) {
            return StatsBlock.unavailable("当前登录没有可用的组织/用户归属");
        }
        try {
            String accountUserId = account.userId();
            Long accountOperatorId = account.operatorId();
            // A blank user id and an operator id of 0 both count as absent. If neither passes
            // these checks, the else branch below filters on operator_id alone.
            boolean hasUserId = accountUserId != null && !accountUserId.isBlank();
            boolean hasOperatorId = accountOperatorId != null && accountOperatorId != 0L;
            // Each status column is a SUM(CASE ...) built by statusCase, so one grouped query
            // returns every count for every day. The elapsed sum and the elapsed count are kept
            // apart, so sum divided by count averages only tasks that recorded a duration: sum 90
            // over count 3 gives 30 seconds.
            QueryWrapper<CopilotTaskEntity> wrapper = new QueryWrapper<CopilotTaskEntity>()
                    .select(
                            "DATE(add_time) AS stat_day",
                            "COUNT(*) AS stat_total",
                            statusCase(CopilotTaskStatus.COMPLETED) + " AS stat_completed",
                            statusCase(CopilotTaskStatus.FAILED) + " AS stat_failed",
                            statusCase(CopilotTaskStatus.RUNNING) + " AS stat_running",
                            statusCase(CopilotTaskStatus.CANCELLED) + " AS stat_cancelled",
                            "SUM(CASE WHEN elapsed_seconds IS NOT NULL THEN elapsed_seconds ELSE 0 END) AS stat_elapsed_sum",
                            "SUM(CASE WHEN elapsed_seconds IS NOT NULL THEN 1 ELSE 0 END) AS stat_elapsed_count")
                    .eq("org_id", account.orgId())
                    .and(w -> {
                        // The and(...) lambda puts the OR in parentheses, giving org_id = ? AND
                        // (user_id = ? OR operator_id = ?), so the org filter applies to both
                        // sides.
                        if (hasUserId && hasOperatorId) {
                            w.eq("user_id", accountUserId).or().eq("operator_id", accountOperatorId);
                        } else if (hasUserId) {
                            w.eq("user_id", accountUserId);
                        } else {
                            w.eq("operator_id", accountOperatorId);
                        }
                    })
                    .ge("add_time", from)
                    .groupBy("DATE(add_time)")
                    .orderByAsc("stat_day");
            // The upper bound is exclusive and is applied only when given; the lower bound from is
            // always applied, inclusive.
            if (to != null) {
                wrapper.lt("add_time", to);
            }
            // A blank source is treated like null: no source filter.
            if (source != null && !source.isBlank()) {
                wrapper.eq("source", source);
            }

            List<CopilotDailyTaskStatDto> result = new ArrayList<>();
            // selectMaps keys each map by the SQL aliases chosen above, so the get calls below
            // must use exactly those alias names.
            for (Map<String, Object> row : agentTaskMapper.selectMaps(wrapper)) {
                if (row == null) {
                    continue;
                }
                // The day column can arrive as a date, a datetime or a string depending on the
                // driver; normalizeDay reduces all of them to the date part.
                String day = normalizeDay(row.get("stat_day"));
                if (day == null) {
                    // 日期列未返回/无法识别：跳过该行
                    log.warn("[CopilotPersist] dailyTaskStats 返回无法识别的日期列，跳过该行: raw={}",
                            row.get("stat_day"));
                    continue;
                }
                // asLong turns a missing or non-numeric value into 0, so an absent column counts
                // as zero and does not throw.
                long total = asLong(row.get("stat_total"));
                long completed = asLong(row.get("stat_completed"));
                long failed = asLong(row.get("stat_failed"));
                long running = asLong(row.get("stat_running"));
                long cancelled = asLong(row.get("stat_cancelled"));
                // The seventh value holds tasks whose status is none of the four counted ones,
                // clamped at 0. Example: total 10, completed 6, failed 1, running 2, cancelled 0
                // gives 10-6-1-2-0 = 1.
                result.add(new CopilotDailyTaskStatDto(
                        day,
                        total,
                        completed,
                        failed,
                        running,
                        cancelled,
                        Math.max(0L, total - completed - failed - running - cancelled),
                        asLong(row.get("stat_elapsed_sum")),
                        asLong(row.get("stat_elapsed_count"))));
            }
            // 不在此补零行：无任务的日期不出现在结果中
            return StatsBlock.ok(result);
        } catch (Exception e) {
            // The exception message becomes the unavailable reason the caller receives.
            log.warn("[CopilotPersist] dailyTaskStats 失败: source={}, error={}", source, e.getMessage());
            return StatsBlock.unavailable(e.getMessage());
        }
    }

    private static String statusCase(CopilotTaskStatus status) {
        // The status code is inlined as an SQL literal; it comes only from the enum constant
        // passed in.
        return "SUM(CASE WHEN status = '" + status.getCode() + "' THEN 1 ELSE 0 END)";
    }

    /** 把日期列规整为 {@code yyyy-MM-dd}：截掉 'T' 或空格之后的时间部分；空值返回 null。 */
    private static String normalizeDay(Object raw) {
        // Null, empty or all-whitespace input returns null, and the caller then skips the row.
        if (raw == null) {
            return null;
        }
        String text = String.valueOf(raw).trim();
        if (text.isEmpty()) {
            return null;
        }
        // A 'T' separator (ISO datetime) is looked for first, then a space, so "yyyy-MM-dd
        // HH:mm:ss" and "yyyy-MM-ddTHH:mm" both reduce to "yyyy-MM-dd".
        int cut = text.indexOf('T');
        if (cut < 0) {
            cut = text.indexOf(' ');
        }
        // cut > 0 rather than >= 0, so a separator at index 0 returns the text whole. A value
        // without a separator, such as the toString of java.sql.Date, passes through unchanged.
        return cut > 0 ? text.substring(0, cut) : text;
    }

    private static long asLong(Object raw) {
        // Covers Long, Integer, BigDecimal and BigInteger from the driver; longValue drops any
        // fractional part, so a SUM of 12.7 becomes 12.
        return raw instanceof Number n ? n.longValue() : 0L;
    }

    /** 按 task_id 查询全量任务快照。 */
    public CopilotTaskStatusDto loadTask(String taskId) {
        // A null result means "invalid id", "not found" or "query failed" alike; the failure case
        // is visible only in the warn log.
        if (!isReady() || taskId == null || taskId.isEmpty()) {
            return null;
        }
        try {
            // selectByTaskId returns null when no row matches, and toDto passes that null through.
            return toDto(selectByTaskId(taskId));
        } catch (Exception e) {
            log.warn("[CopilotPersist] loadTask 失败: taskId={}, error={}", taskId, e.getMessage());
            return null;
        }
    }

    /**
     * 按条件分页查询任务快照。
     * <p>筛选在数据库侧完成：归属（orgId + userId/operatorId）+ 可选的 {@code status}、{@code source}、
     * {@code scheduledJobId}、{@code keyword}（标题模糊），按 {@code add_time} 倒序，分页靠
     * {@code last("LIMIT")}，只取当前页到内存。</p>
     *
     * <p>{@code query} 必须能解析出租户归属，否则返空并告警。传 null 返空。</p>
     *
     * @param query
     *            查询条件;其租户口径为组织 + (用户 | 操作人);状态/来源/关键字可选
     * @return
     *            本页任务快照(可能为空列表)
     */
    public List<CopilotTaskStatusDto> queryTasks(CopilotTaskQueryDto query) {
        if (!isReady() || query == null) {
            return List.of();
        }
        CopilotTaskOwner account = query.ownerContext();
        // An unresolvable owner never produces an unscoped query; the caller gets an empty page
        // and a warn log.
        if (!account.isResolvable()) {
            log.warn("[CopilotPersist] 列表查询缺少可用归属，按空结果处理: orgId={}, userId={}", account.orgId(), account.userId());
            return List.of();
        }
        try {
            // 排序 + 分页：按 add_time 倒序；LIMIT 用 last() 拼原生片段，偏移与页大小均为整数
            LambdaQueryWrapper<CopilotTaskEntity> wrapper = listFilter(query, account)
                    .orderByDesc(CopilotTaskEntity::getAddTime)
                    .last("LIMIT " + query.normalizedOffset() + ", " + query.normalizedPageSize());
            List<CopilotTaskStatusDto> result = new ArrayList<>();
            for (CopilotTaskEntity e : agentTaskMapper.selectList(wrapper)) {
                // toDto returns null only for a null entity, so this guard drops null rows only.
                CopilotTaskStatusDto dto = toDto(e);
                if (dto != null) {
                    result.add(dto);
                }
            }
            return result;
        } catch (Exception e) {
            log.warn("[CopilotPersist] queryTasks 失败: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * 分页查询任务并返回总数。
     * 页行与总数同一份过滤口径({@link #listFilter}),保证翻页一致。
     */
    public CopilotTaskPageDto queryTasksPage(CopilotTaskQueryDto query) {
        // A null query still returns a well-formed empty page, built from a default query object
        // so paging fields are filled.
        if (query == null) {
            return CopilotTaskPageDto.of(new CopilotTaskQueryDto(), 0L, List.of());
        }
        // Counting runs first, and a zero total skips the row query entirely. Count and rows are
        // two separate statements over the same listFilter.
        long total = countTasks(query);
        List<CopilotTaskStatusDto> rows = total == 0L ? List.of() : queryTasks(query);
        return CopilotTaskPageDto.of(query, total, rows);
    }

    /**
     * 按同一份查询条件统计匹配总条数——列表分页的总数来源（见 {@link #queryTasksPage}）。
     * 与 {@link #queryTasks} 共用 {@link #listFilter}，保证分页总数与当页数据口径一致。
     */
    public long countTasks(CopilotTaskQueryDto query) {
        if (!isReady() || query == null) {
            return 0L;
        }
        CopilotTaskOwner account = query.ownerContext();
        // Same owner check as queryTasks, so the total and the rows come out empty for the same
        // inputs.
        if (!account.isResolvable()) {
            log.warn("[CopilotPersist] 计数缺少可用归属，按 0 处理: orgId={}, userId={}", account.orgId(), account.userId());
            return 0L;
        }
        try {
            // Uses exactly the predicate queryTasks pages over, minus order and limit.
            return agentTaskMapper.selectCount(listFilter(query, account));
        } catch (Exception e) {
            log.warn("[CopilotPersist] countTasks 失败: {}", e.getMessage());
            return 0L;
        }
    }

    /**
     * 构建列表/计数共用的过滤谓词（仅过滤，不排序/不分页）—— {@link #queryTasks} 与
     * {@link #countTasks} 共用，保证分页总数与当页数据口径一致。租户归属由调用方解析好传入
     * （{@code account}），本方法只拼谓词、不取上下文。
     *
     * <p>口径:组织(orgId)必带;用户(userId)与操作人(operatorId)都有时取二者之一匹配(OR),
     * 只有一个时按该项等值匹配。</p>
     */
    private LambdaQueryWrapper<CopilotTaskEntity> listFilter(CopilotTaskQueryDto query, CopilotTaskOwner account) {
        // The org predicate is always present; user and operator form a parenthesized group joined
        // to it by AND.
        LambdaQueryWrapper<CopilotTaskEntity> wrapper = new LambdaQueryWrapper<CopilotTaskEntity>()
                // 组织:必带租户轴
                .eq(InfraBaseEntity::getOrgId, account.orgId());
        // 用户/操作人:两者皆有 → (userId=? OR operatorId=?);只有一个 → 单等值
        String accountUserId = account.userId();
        Long accountOperatorId = account.operatorId();
        boolean hasUserId = accountUserId != null && !accountUserId.isBlank();
        boolean hasOperatorId = accountOperatorId != null && accountOperatorId != 0L;
        // Same owner rule as dailyTaskStats: both present gives an OR, one present gives a single
        // equality, and neither present falls to operator_id.
        wrapper.and(w -> {
            if (hasUserId && hasOperatorId) {
                w.eq(CopilotTaskEntity::getUserId, accountUserId).or().eq(BaseEntity::getOperatorId, accountOperatorId);
            } else if (hasUserId) {
                w.eq(CopilotTaskEntity::getUserId, accountUserId);
            } else {
                w.eq(BaseEntity::getOperatorId, accountOperatorId);
            }
        });
        // Each optional filter is skipped when its value is null or blank, so an empty query
        // string means "no filter".
        if (notBlank(query.getStatus())) {
            wrapper.eq(CopilotTaskEntity::getStatus, query.getStatus());
        }
        if (notBlank(query.getSource())) {
            wrapper.eq(CopilotTaskEntity::getSource, query.getSource());
        }
        if (notBlank(query.getScheduledJobId())) {
            wrapper.eq(CopilotTaskEntity::getScheduledJobId, query.getScheduledJobId());
        }
        if (notBlank(query.getKeyword())) {
            // The title match is a LIKE with the keyword wrapped on both sides, so it matches
            // anywhere in the title.
            wrapper.like(CopilotTaskEntity::getTitle, query.getKeyword());
        }
        return wrapper;
    }

    private static boolean notBlank(String value) {
        return value != null && !value.isBlank();
    }

    /** 删除任务主表、事件流水及轮次记录。 */
    public boolean deleteTask(String taskId) {
        // A null or empty id returns false without touching the database.
        if (!isReady() || taskId == null || taskId.isEmpty()) {
            return false;
        }
        try {
            // Children are removed first: events, then rounds, then task rows. If a later step
            // throws, the steps already done stay done, the method returns false, and a repeat
            // call finishes the rest.
            agentTaskEventMapper.delete(new LambdaQueryWrapper<CopilotTaskEventEntity>()
                    .eq(CopilotTaskEventEntity::getTaskId, taskId));
            if (roundPersist != null) {
                roundPersist.deleteByTask(taskId);
            }
            // Deletes by task_id, so any duplicate rows for the id go too.
            int deleted = agentTaskMapper.delete(new LambdaQueryWrapper<CopilotTaskEntity>()
                    .eq(CopilotTaskEntity::getTaskId, taskId));
            log.info("[CopilotPersist] 删除任务: taskId={}, 任务记录删除行数={}", taskId, deleted);
            // The result reflects only the task rows: true if at least one was removed, even when
            // no events or rounds existed.
            return deleted > 0;
        } catch (Exception e) {
            log.warn("[CopilotPersist] deleteTask 失败: taskId={}, error={}", taskId, e.getMessage());
            return false;
        }
    }

    /** 按 {@code task_id} 取任务归属(org/user/operator)。取不到返 {@code null}。 */
    public CopilotTaskOwner findOwner(String taskId) {
        if (!isReady() || taskId == null || taskId.isEmpty()) {
            return null;
        }
        try {
            // Only the three owner columns are selected, so the rest of the entity stays unset.
            List<CopilotTaskEntity> rows = agentTaskMapper.selectList(
                    new LambdaQueryWrapper<CopilotTaskEntity>()
                            .select(CopilotTaskEntity::getOrgId, CopilotTaskEntity::getUserId, BaseEntity::getOperatorId)
                            .eq(CopilotTaskEntity::getTaskId, taskId)
                            .last("LIMIT 1"));
            if (rows.isEmpty()) {
                return null;
            }
            CopilotTaskEntity e = rows.get(0);
            // Constructor order is org, user, operator.
            return new CopilotTaskOwner(e.getOrgId(), e.getUserId(), e.getOperatorId());
        } catch (Exception e) {
            log.warn("[CopilotPersist] findOwner 失败: taskId={}, error={}", taskId, e.getMessage());
            return null;
        }
    }

    /**
     * 取任务所在节点标识；查不到或为空返 {@code null}。
     */
    public String findOwnerNode(String taskId) {
        if (!isReady() || taskId == null || taskId.isEmpty()) {
            return null;
        }
        try {
            // Reads only owner_node to keep the lookup narrow.
            List<CopilotTaskEntity> rows = agentTaskMapper.selectList(
                    new LambdaQueryWrapper<CopilotTaskEntity>()
                            .select(CopilotTaskEntity::getOwnerNode)
                            .eq(CopilotTaskEntity::getTaskId, taskId)
                            .last("LIMIT 1"));
            if (rows.isEmpty()) {
                return null;
            }
            String node = rows.get(0).getOwnerNode();
            // A blank stored value is normalized to null, so callers test only for null.
            return (node == null || node.isBlank()) ? null : node;
        } catch (Exception e) {
            log.warn("[CopilotPersist] findOwnerNode 失败: taskId={}, error={}", taskId, e.getMessage());
            return null;
        }
    }

    /**
     * 给任务写入所在节点标识。返 true=命中并写入。
     */
    public boolean stampOwnerNode(String taskId, String ownerNode) {
        // A null node is rejected, but an empty string is accepted and written as-is.
        if (!isReady() || taskId == null || taskId.isEmpty() || ownerNode == null) {
            return false;
        }
        try {
            // Passing null as the entity means only the column named in set() changes; every row
            // with this task_id is updated.
            int rows = agentTaskMapper.update(null, new LambdaUpdateWrapper<CopilotTaskEntity>()
                    .set(CopilotTaskEntity::getOwnerNode, ownerNode)
                    .eq(CopilotTaskEntity::getTaskId, taskId));
            // Zero rows means no task with this id exists yet; this is logged at debug only and
            // returned as false.
            if (rows == 0) {
                log.debug("[CopilotPersist] owner_node 盖章未命中任何行: taskId={}", taskId);
            }
            return rows > 0;
        } catch (Exception e) {
            log.warn("[CopilotPersist] stampOwnerNode 失败: taskId={}, error={}", taskId, e.getMessage());
            return false;
        }
    }

    /**
     * 按更新时间升序取运行中(status=running)的任务，只查 taskId/ownerNode/updateTime 列。
     */
    public List<CopilotTaskEntity> selectRunningTasks(int limit) {
        if (!isReady()) {
            return List.of();
        }
        try {
            // Returns partial entities where only taskId, ownerNode and updateTime are filled.
            // Oldest updates come first, so the most stale running tasks lead; a limit below 1
            // becomes 1.
            return agentTaskMapper.selectList(
                    new LambdaQueryWrapper<CopilotTaskEntity>()
                            .select(CopilotTaskEntity::getTaskId, CopilotTaskEntity::getOwnerNode, BaseEntity::getUpdateTime)
                            .eq(CopilotTaskEntity::getStatus, CopilotTaskStatus.RUNNING.getCode())
                            .orderByAsc(BaseEntity::getUpdateTime)
                            .last("LIMIT " + Math.max(limit, 1)));
        } catch (Exception e) {
            log.warn("[CopilotPersist] selectRunningTasks 失败: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * 把孤儿任务置为 FAILED。
     * <p>
     * 条件更新:仅当任务仍为 RUNNING 且 ownerNode 匹配(未给 ownerNode 时要求其为空)时才改,
     * 同时写入报告与完成时间、清除等待交互标记与 ownerNode。
     *
     * @return 实际更新行数(0=已非 RUNNING 或节点不匹配)
     */
    public int markOrphanInterrupted(String taskId, String ownerNode, String report) {
        if (!isReady() || taskId == null || taskId.isEmpty()) {
            return 0;
        }
        try {
            Date now = new Date();
            // The whole change is one conditional UPDATE. If the task has already left RUNNING, or
            // another node owns it, no row matches and 0 is returned, so competing recovery passes
            // cannot overwrite a finished task.
            LambdaUpdateWrapper<CopilotTaskEntity> wrapper = new LambdaUpdateWrapper<CopilotTaskEntity>()
                    .set(CopilotTaskEntity::getStatus, CopilotTaskStatus.FAILED.getCode())
                    .set(CopilotTaskEntity::getReport, report)
                    .set(CopilotTaskEntity::getCompletedAt, now)
                    .set(CopilotTaskEntity::getWaitingForInteraction, 0)
                    .set(CopilotTaskEntity::getPendingInteractionType, null)
                    .set(BaseEntity::getUpdateTime, now)
                    .set(CopilotTaskEntity::getOwnerNode, null)
                    .eq(CopilotTaskEntity::getTaskId, taskId)
                    .eq(CopilotTaskEntity::getStatus, CopilotTaskStatus.RUNNING.getCode());
            // With a node given, the row must carry that exact node. Without one, only rows whose
            // node is null or empty qualify, so a task already claimed by a node is left alone.
            if (ownerNode != null && !ownerNode.isBlank()) {
                wrapper.eq(CopilotTaskEntity::getOwnerNode, ownerNode);
            } else {
                // and(...) wraps the null-or-empty test in parentheses so its OR does not escape
                // the task_id and status conditions.
                wrapper.and(w -> w.isNull(CopilotTaskEntity::getOwnerNode).or().eq(CopilotTaskEntity::getOwnerNode, ""));
            }
            return agentTaskMapper.update(null, wrapper);
        } catch (Exception e) {
            log.warn("[CopilotPersist] markOrphanInterrupted 失败: taskId={}, error={}", taskId, e.getMessage());
            return 0;
        }
    }

    // ==================== 事件流水 ====================

    /**
     * 需要落盘的运行期事件类型。
     */
    static final Set<CopilotEventType> PERSISTED_EVENT_TYPES = EnumSet.of(
            CopilotEventType.USER_MESSAGE,
            CopilotEventType.TOOL_CALL_START,
            CopilotEventType.TOOL_CALL_END,
            CopilotEventType.TOOL_NOTICE,
            CopilotEventType.PLAN_CREATED,
            CopilotEventType.PLAN_ITEM_UPDATE,
            CopilotEventType.PLAN_ITEM_REMOVE,
            CopilotEventType.SUBAGENT_START,
            CopilotEventType.SUBAGENT_END,
            CopilotEventType.CODEMODE_START,
            CopilotEventType.CODEMODE_END,
            CopilotEventType.FILE_ARTIFACT,
            CopilotEventType.STEER,
            CopilotEventType.STEER_APPLIED,
            CopilotEventType.CLARIFICATION,
            CopilotEventType.CLARIFICATION_ANSWERED,
            CopilotEventType.SENSITIVE_CONFIRM,
            CopilotEventType.SENSITIVE_CONFIRM_ANSWERED,
            CopilotEventType.SCHEDULE_CONFIG,
            CopilotEventType.SCHEDULE_CONFIG_ANSWERED,
            CopilotEventType.BUSINESS_INTERACTION,
            CopilotEventType.ENV_PREPARE_START,
            CopilotEventType.ENV_PREPARE_READY,
            CopilotEventType.COMPLETE,
            CopilotEventType.ERROR,
            CopilotEventType.ABORT);

    /** 流式帧类型（不落盘）。 */
    static final Set<CopilotEventType> STREAM_FRAME_TYPES = EnumSet.of(
            CopilotEventType.TOKEN,
            CopilotEventType.THINKING,
            CopilotEventType.PLAN_THINKING,
            CopilotEventType.PLAN_TOKEN,
            CopilotEventType.SUBAGENT_TOKEN,
            CopilotEventType.SUBAGENT_ITERATION,
            CopilotEventType.CONTEXT_USAGE);

    /** 标记类事件类型（不落盘）。 */
    static final Set<CopilotEventType> MARKER_EVENT_TYPES = EnumSet.of(
            CopilotEventType.THINKING_START,
            CopilotEventType.TEXT_START,
            CopilotEventType.PLAN_START,
            CopilotEventType.STEP,
            CopilotEventType.MEMORY_CONSOLIDATING,
            CopilotEventType.BROWSER_EMBED,
            CopilotEventType.PAGE_NAVIGATE,
            CopilotEventType.CODEMODE_CALL);

    /** 清理守卫：该任务存在轨迹已折叠（非 partial）的轮次。 */
    static final String GUARD_FOLDED = "SELECT 1 FROM copilot_task_round r WHERE r.task_id = copilot_task_event.task_id AND r.trace_state <> 'partial'";

    /** 清理守卫：该任务存在运行中的轮次（配合 NOT EXISTS 使用）。 */
    static final String GUARD_NOT_RUNNING = "SELECT 1 FROM copilot_task_round r2 WHERE r2.task_id = copilot_task_event.task_id AND r2.status = 'running'";

    /**
     * 异步写入单条落盘事件（白名单见 {@link #PERSISTED_EVENT_TYPES}）。
     */
    public void appendEvent(String taskId, CopilotEventDto event) {
        // Events are dropped when storage is unready, when event persistence is switched off by
        // configuration, or when the event is null.
        if (!isReady() || !eventPersistEnabled || event == null) {
            return;
        }
        CopilotEventType type = event.getEventType();
        // Only whitelisted types are written; stream frames, markers and any type outside
        // PERSISTED_EVENT_TYPES are discarded here.
        if (type == null || !PERSISTED_EVENT_TYPES.contains(type)) {
            return;
        }
        // The returned Future is ignored. Once shutdown has run, the executor's default policy
        // rejects new work with RejectedExecutionException, which reaches the caller of
        // appendEvent.
        eventExecutor.submit(() -> {
            try {
                CopilotTaskEventEntity entity = new CopilotTaskEventEntity();
                entity.setTaskId(taskId);
                // The task id and event are captured by the lambda. Order in the table follows
                // submission order because the executor has a single worker.
                entity.setSeq(event.getSeq());
                entity.setEventType(type.getCode());
                // Large output and script fields are stripped only for the types listed in
                // stripsOutput; every other event is serialized whole.
                entity.setDataJson(objectMapper.writeValueAsString(
                        stripsOutput(type) ? withoutOutput(event) : event));
                // The cleanup compares this value with a cutoff taken from
                // System.currentTimeMillis, so expiry works only if the timestamp is in epoch
                // milliseconds.
                entity.setEventTimestamp(event.getTimestamp());
                agentTaskEventMapper.insert(entity);
            } catch (Exception e) {
                // Insert and serialization failures are logged at debug only, so a lost event
                // leaves no trace at default log levels.
                log.debug("[CopilotPersist] appendEvent 失败: taskId={}, seq={}, error={}",
                        taskId, event.getSeq(), e.getMessage());
            }
        });
    }

    /**
     * 工具调用结束及 codemode 起止事件落库前剥掉 data 中的大字段（output/script）。
     */
    private static boolean stripsOutput(CopilotEventType type) {
        return type == CopilotEventType.TOOL_CALL_END
                || type == CopilotEventType.CODEMODE_END
                || type == CopilotEventType.CODEMODE_START;
    }

    /** 转成 JSON 树副本并剔除 data.output、data.script、data.scriptTruncated，不改原事件对象。 */
    private Object withoutOutput(CopilotEventDto event) {
        // valueToTree builds a separate tree, so removing fields never alters the event that live
        // listeners still hold.
        JsonNode node = objectMapper.valueToTree(event);
        // Fields are removed only when both the root and data are JSON objects; any other shape is
        // serialized unchanged.
        if (node instanceof ObjectNode root && root.get("data") instanceof ObjectNode data) {
            data.remove("output");
            data.remove("script");
            data.remove("scriptTruncated");
        }
        return node;
    }

    /**
     * 读一个任务的转向审计：STEER 与 STEER_APPLIED 事件按 seq 顺序依次配对。
     */
    public List<CopilotSteerAuditDto> loadSteerAudit(String taskId) {
        if (!isReady() || taskId == null || taskId.isEmpty()) {
            return List.of();
        }
        try {
            List<String> codes = List.of(CopilotEventType.STEER.getCode(), CopilotEventType.STEER_APPLIED.getCode());
            // Rows come back ordered by seq, and the index pairing below depends on that order.
            List<CopilotTaskEventEntity> rows = agentTaskEventMapper.selectList(
                    new LambdaQueryWrapper<CopilotTaskEventEntity>()
                            .eq(CopilotTaskEventEntity::getTaskId, taskId)
                            .in(CopilotTaskEventEntity::getEventType, codes)
                            .orderByAsc(CopilotTaskEventEntity::getSeq));

            List<CopilotSteerAuditDto> steers = new ArrayList<>();
            List<CopilotEventDto> applied = new ArrayList<>();
            for (CopilotTaskEventEntity row : rows) {
                // Rows with no JSON are skipped, and so are rows that fail to parse, which only
                // get a debug log.
                if (row.getDataJson() == null) {
                    continue;
                }
                CopilotEventDto evt;
                try {
                    evt = objectMapper.readValue(row.getDataJson(), CopilotEventDto.class);
                } catch (Exception ex) {
                    log.debug("[CopilotPersist] 转向审计事件反序列化失败: taskId={}, seq={}, error={}",
                            taskId, row.getSeq(), ex.getMessage());
                    continue;
                }
                // The type is read from the parsed JSON, not from the event_type column.
                if (evt.getEventType() == CopilotEventType.STEER) {
                    steers.add(CopilotSteerAuditDto.fromSteerEvent(evt));
                } else if (evt.getEventType() == CopilotEventType.STEER_APPLIED) {
                    applied.add(evt);
                }
            }
            // STEER_APPLIED 按出现顺序与 STEER 成对配对
            int paired = Math.min(steers.size(), applied.size());
            // Pairing is by position: with three STEER and two STEER_APPLIED events, the first two
            // steers get their applied data, the third stays unapplied, and any applied events
            // beyond the steer count are ignored.
            for (int i = 0; i < paired; i++) {
                steers.get(i).applyFrom(applied.get(i));
            }
            return steers;
        } catch (Exception e) {
            log.warn("[CopilotPersist] loadSteerAudit 失败: taskId={}, error={}", taskId, e.getMessage());
            return List.of();
        }
    }

    /**
     * 每天凌晨清理超出保留期的事件流水（分批小事务，避免长表全 DELETE 锁表）。
     * <p>
     * <b>保留期守卫</b>：任务轨迹尚无已折叠（非 partial）的轮次、或任务仍有运行中轮次时，
     * 其事件即使超期也不删，等下次清理再评估。
     * <p>
     * <b>单次时间预算</b>：单次运行不超过 {@link #MAX_CLEANUP_MILLIS}，删不完的留到下次继续。
     */
    @Scheduled(cron = "0 0 3 * * ?")
    public void cleanupExpiredEvents() {
        // A retention of 0 or less turns the cleanup off entirely.
        if (!isReady() || retentionDays <= 0) {
            return;
        }
        // The 24L makes the arithmetic long, so large retention values cannot overflow int: 180
        // days gives 180 × 86,400,000 = 15,552,000,000 ms before now.
        long cutoff = System.currentTimeMillis() - retentionDays * 24L * 60L * 60L * 1000L;
        // 单批行数钳到 MAX_CLEANUP_BATCH，防误配过大的 batch-size
        int batch = Math.max(1, Math.min(cleanupBatchSize, MAX_CLEANUP_BATCH));
        long startAt = System.currentTimeMillis();
        boolean outOfTime = false;
        int total = 0;
        try {
            while (true) {
                // 超出单次时间预算即停止，剩余留到下次
                if (System.currentTimeMillis() - startAt >= cleanupBudgetMillis()) {
                    outOfTime = true;
                    break;
                }
                // Each batch is its own DELETE statement, so every deleted batch stays deleted
                // even if a later one fails.
                int deleted = deleteOneBatch(cutoff, batch);
                // Zero rows means nothing deletable remains; any expired rows still left are the
                // ones the guards hold back.
                if (deleted <= 0) {
                    break;
                }
                total += deleted;
                log.info("[CopilotPersist] 清理超期事件进行中: 本批删除={}, 累计={}", deleted, total);
            }
            if (total > 0) {
                log.info("[CopilotPersist] 超期事件清理完成: 保留天数={}, 共删除={}", retentionDays, total);
            }
            // On timeout the guard report is skipped, because the remaining expired rows would
            // still include deletable ones and inflate the count.
            if (outOfTime) {
                log.warn("[CopilotPersist] 超期事件清理撞了单次时间预算（{} 分钟）而提前收工，本轮已删 {} 行；剩下的明天接着删。"
                                + "首次清历史积压时连着几天出现这条属预期；长期天天出现说明写入量超过清理能力，该调大 copilot.event-persist.cleanup-batch-size 或查为什么还在写这么多行",
                        cleanupBudgetMillis() / 60_000L, total);
                return;
            }
            // Runs only after a complete pass, when every expired row that remains is one the
            // guards kept.
            warnAboutGuarded(cutoff);
        } catch (Exception e) {
            log.warn("[CopilotPersist] 超期事件清理失败（已删除 {} 行）: {}", total, e.getMessage());
        }
    }

    /**
     * 守卫式超期事件条件：超期 + 轨迹已折叠 + 无运行中轮次，封顶 {@code batchSize} 行。
     */
    QueryWrapper<CopilotTaskEventEntity> expiredGuardedWrapper(long cutoff, int batchSize) {
        // The guard subqueries refer to copilot_task_event by table name, so this wrapper only
        // works in statements on that table without an alias. A task with no round rows fails the
        // EXISTS check, so its events are never deleted.
        return new QueryWrapper<CopilotTaskEventEntity>()
                .lt("event_timestamp", cutoff)
                .exists(GUARD_FOLDED)
                .notExists(GUARD_NOT_RUNNING)
                .last("LIMIT " + batchSize);
    }

    /**
     * 删除一批守卫式超期事件。
     */
    int deleteOneBatch(long cutoff, int batchSize) {
        // Returns the number of rows this one DELETE removed; the caller treats 0 as "done".
        return agentTaskEventMapper.delete(expiredGuardedWrapper(cutoff, batchSize));
    }

    /** 单次清理时间预算（毫秒）。 */
    long cleanupBudgetMillis() {
        // Every run uses the same fixed budget, MAX_CLEANUP_MILLIS.
        return MAX_CLEANUP_MILLIS;
    }

    /** 清理结束后统计仍超期未删的事件，告警并列出涉及的 taskId，供排查折叠链路。 */
    void warnAboutGuarded(long cutoff) {
        // Counts every expired row with no guard condition. After a full pass that equals the
        // guarded rows, apart from any rows that expired since the pass ended.
        long guarded = countExpired(cutoff);
        if (guarded <= 0) {
            return;
        }
        log.warn("[CopilotPersist] {} 行超期事件被保留期守卫拦下未删（轨迹未折叠完整，或任务仍在跑）: 涉及任务={}；连续多日出现同一批 taskId 说明折叠链路有问题",
                guarded, guardedTaskIds(cutoff));
    }

    /** 超期事件行数。 */
    long countExpired(long cutoff) {
        Long n = agentTaskEventMapper.selectCount(
                new QueryWrapper<CopilotTaskEventEntity>().lt("event_timestamp", cutoff));
        // A null count is read as 0.
        return n == null ? 0 : n;
    }

    /** 仍有超期事件的任务 ID（运维定位用，上限封顶）。 */
    List<String> guardedTaskIds(long cutoff) {
        // DISTINCT task_id is mapped into partial entities where only taskId is set. The list is
        // capped at MAX_GUARDED_TASKS_SAMPLE so the log line stays short.
        List<CopilotTaskEventEntity> rows = agentTaskEventMapper.selectList(
                new QueryWrapper<CopilotTaskEventEntity>()
                        .select("DISTINCT task_id")
                        .lt("event_timestamp", cutoff)
                        .last("LIMIT " + MAX_GUARDED_TASKS_SAMPLE));
        List<String> ids = new ArrayList<>();
        for (CopilotTaskEventEntity r : rows) {
            if (r.getTaskId() != null) {
                ids.add(r.getTaskId());
            }
        }
        return ids;
    }

    /** 单批删除行数上限：防 batch-size 配得过大把单批还原成"长表全量 DELETE 锁表"。 */
    private static final int MAX_CLEANUP_BATCH = 5000;

    /** 告警日志中列出的 taskId 数量上限。 */
    private static final int MAX_GUARDED_TASKS_SAMPLE = 20;

    /** 超期事件单次清理时间预算：5 分钟，超了留到下次继续。 */
    private static final long MAX_CLEANUP_MILLIS = 5 * 60_000L;

    /**
     * 让事件异步执行器优雅排空（幂等）：容器停机时由 {@link #stop()} 触发，也可直接调用。
     * <p>
     * 先 {@code shutdown()}（拒收新任务并继续执行队列中的任务），在 {@code awaitTermination} 内等待排空；
     * 超时未排空才 {@code shutdownNow()} 丢弃剩余任务并打印丢弃条数。
     * 等待时长取 {@code shutdown-drain-seconds}。
     */
    public void shutdown() {
        // compareAndSet lets exactly one caller run the drain; later calls return at once, even
        // while the first is still waiting.
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        // Clears the running flag first, so the container sees the bean as stopped even while
        // draining.
        this.started.set(false);
        int drainSeconds = drainSeconds();
        // The queue size is snapshotted before shutdown, for the logs only; the event being
        // written at that moment is not counted.
        int pending = eventExecutor.getQueue().size();
        // shutdown rejects new submissions but still runs everything already queued.
        eventExecutor.shutdown();
        try {
            // Waits up to drainSeconds for the queue to empty; on success, every queued event was
            // attempted.
            if (eventExecutor.awaitTermination(drainSeconds, TimeUnit.SECONDS)) {
                log.info("[CopilotPersist] 事件落盘队列已排空: 关闭时待写={}", pending);
                return;
            }
            // shutdownNow interrupts the worker and returns the queued tasks that never started;
            // their count is what the log reports as dropped.
            List<Runnable> discarded = eventExecutor.shutdownNow();
            log.error("[CopilotPersist] 事件落盘队列在 {} 秒内未排空，丢弃 {} 条待写事件（关闭时待写={}）—— 尾部对话可能缺失，请检查 DB 写入耗时或抬大 copilot.persist.shutdown-drain-seconds / K8s terminationGracePeriodSeconds",
                    drainSeconds, discarded.size(), pending);
        } catch (InterruptedException e) {
            // Drops the queue the same way, then restores the interrupt flag so the stopping
            // thread still sees the interruption.
            List<Runnable> discarded = eventExecutor.shutdownNow();
            Thread.currentThread().interrupt();
            log.error("[CopilotPersist] 排空事件落盘队列时被中断，丢弃 {} 条待写事件", discarded.size());
        }
    }

    @Override
    public void start() {
        // Only flips the flag; the executor exists from construction and is not recreated here.
        this.started.compareAndSet(false, true);
    }

    @Override
    public void stop() {
        // Container stop goes through the same run-once drain as a direct shutdown call.
        shutdown();
    }

    @Override
    public boolean isRunning() {
        return started.get();
    }

    /** 停机按相位降序进行：相位越小越晚停。 */
    @Override
    public int getPhase() {
        // A very low phase means this bean stops after beans with higher phases, so components
        // that may still emit events stop before the queue is drained.
        return PHASE;
    }

    /** 排空等待秒数：取 {@code shutdown-drain-seconds}，无配置时为 20，至少 1。 */
    private int drainSeconds() {
        // The configured value is raised to at least 1, so 0 or -5 still waits 1 second.
        int configured = roundProperties == null ? 20 : roundProperties.getShutdownDrainSeconds();
        return Math.max(1, configured);
    }

    // ==================== 转换 ====================

    private CopilotTaskEntity toEntity(CopilotTaskStatusDto dto) throws Exception {
        // Builds a new entity without a primary key; saveTask sets the id only when it updates an
        // existing row.
        CopilotTaskEntity e = new CopilotTaskEntity();
        e.setTaskId(dto.getTaskId());
        e.setTitle(dto.getTitle());
        e.setLastMessage(dto.getLastMessage());
        e.setUserId(dto.getUserId());
        e.setOrgId(dto.getOrgId());
        e.setOperatorId(dto.getOperatorId());
        // A null status is stored as null instead of failing.
        e.setStatus(dto.getStatus() != null ? dto.getStatus().getCode() : null);
        e.setWorkDir(dto.getWorkDir());
        e.setModelId(dto.getModelId());
        e.setSource(dto.getSource());
        e.setScheduledJobId(dto.getScheduledJobId());
        e.setElapsedSeconds(dto.getElapsedSeconds());
        // LocalDateTime is converted to Date using the JVM default time zone.
        e.setCompletedAt(toDate(dto.getCompletedAt()));
        e.setReport(dto.getReport());
        // The boolean flag is stored as 1 or 0, and toDto reads it back as "equals 1".
        e.setWaitingForInteraction(dto.isWaitingForInteraction() ? 1 : 0);
        e.setPendingInteractionType(dto.getPendingInteractionType());
        e.setProcessDefinitionId(dto.getProcessDefinitionId());
        // Plan items are serialized only when present; a JsonProcessingException propagates to
        // saveTask's catch.
        if (dto.getPlanItems() != null) {
            e.setPlanItemsJson(objectMapper.writeValueAsString(dto.getPlanItems()));
        }
        return e;
    }

    private CopilotTaskStatusDto toDto(CopilotTaskEntity e) {
        // Null in gives null out, which lets loadTask map a missing row straight to null.
        if (e == null) {
            return null;
        }
        CopilotTaskStatusDto dto = new CopilotTaskStatusDto();
        dto.setTaskId(e.getTaskId());
        dto.setTitle(e.getTitle());
        dto.setLastMessage(e.getLastMessage());
        dto.setUserId(e.getUserId());
        dto.setOrgId(e.getOrgId());
        dto.setOperatorId(e.getOperatorId());
        if (e.getStatus() != null) {
            try {
                // An unknown status code leaves the status unset instead of failing the whole
                // read.
                dto.setStatus(CopilotTaskStatus.fromCode(e.getStatus()));
            } catch (Exception ex) {
                // 忽略
            }
        }
        dto.setWorkDir(e.getWorkDir());
        dto.setModelId(e.getModelId());
        dto.setSource(e.getSource());
        dto.setScheduledJobId(e.getScheduledJobId());
        // Copied only when non-null, so a null column keeps the DTO's default value.
        if (e.getElapsedSeconds() != null) {
            dto.setElapsedSeconds(e.getElapsedSeconds());
        }
        // The creation time comes from the entity's add_time column.
        dto.setCreatedAt(toLocalDateTime(e.getAddTime()));
        dto.setCompletedAt(toLocalDateTime(e.getCompletedAt()));
        dto.setReport(e.getReport());
        // Any value other than 1, including null, reads as false.
        dto.setWaitingForInteraction(e.getWaitingForInteraction() != null && e.getWaitingForInteraction() == 1);
        dto.setPendingInteractionType(e.getPendingInteractionType());
        dto.setProcessDefinitionId(e.getProcessDefinitionId());
        // Blank or unparseable plan JSON leaves the plan items unset; the parse error is
        // swallowed.
        if (e.getPlanItemsJson() != null && !e.getPlanItemsJson().isBlank()) {
            try {
                dto.setPlanItems(objectMapper.readValue(e.getPlanItemsJson(),
                        objectMapper.getTypeFactory().constructCollectionType(List.class, CopilotPlanItemDto.class)));
            } catch (Exception ex) {
                // 忽略
            }
        }
        return dto;
    }

    private static Date toDate(LocalDateTime ldt) {
        if (ldt == null) {
            return null;
        }
        // Uses the same system zone as toLocalDateTime, so a write followed by a read returns the
        // same wall-clock time when the zone does not change.
        return Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDateTime toLocalDateTime(Date date) {
        if (date == null) {
            return null;
        }
        // Converts back with the JVM default zone, the same one used by toDate.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }
}
