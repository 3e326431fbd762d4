/*
 * Records each command run of a task as a database row and lets callers list, count and delete
 * those rows. A caller first calls begin, which inserts a RUNNING row and returns its id. It later
 * passes that id to completeSuccess or completeFailed, which fill in the output, status and
 * duration. Every method first checks isReady and catches all exceptions, logging a warning
 * instead of throwing. A failure therefore yields null, an empty list or zero rather than stopping
 * the caller.
 */
package com.telletro.infra.harness.copilot.persist;

import com.telletro.infra.harness.copilot.entity.CopilotCommandRecordEntity;
import com.telletro.infra.harness.copilot.mapper.CopilotCommandRecordMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 命令执行记录服务 —— 把每次命令执行的 stdout/stderr 落盘
 * <p>
 * 设计原则：
 * <ul>
 *   <li>不影响主流程：任何 DB 异常都被吞掉并 log.warn，主执行链路照常运行</li>
 *   <li>{@link #begin(String, String, String)} 在启动命令前调用，返回 recordId 供 complete 回填；</li>
 *   <li>{@link #completeSuccess(Long, String, String, String, long)} / {@link #completeFailed(Long, String, long)}
 *       在命令结束时回填最终状态与产物；</li>
 *   <li>recordId 为 null 时 complete* 静默跳过，便于在 DB 异常时不引发二次异常</li>
 * </ul>
 */
@Slf4j
@Service
public class CopilotCommandRecordService {

    @Autowired
    private CopilotCommandRecordMapper commandRecordMapper;

    /**
     * Defaults to true when the property is absent; setting it to false makes every method a no-op
     * that returns null, an empty list or 0.
     */
    @Value("${copilot.command-persist.enabled:true}")
    private boolean enabled;

    public boolean isReady() {
        return enabled && commandRecordMapper != null;
    }

    /**
     * 命令开始前调用：插入一条 RUNNING 状态记录
     *
     * @return 记录主键，DB 异常时返回 null（后续 complete* 会跳过回填）
     */
    public Long begin(String taskId, String type, String command) {
        // Returning null here, as on a database error, makes the later complete call skip its
        // update.
        if (!isReady() || taskId == null || taskId.isEmpty()) {
            return null;
        }
        try {
            CopilotCommandRecordEntity entity = new CopilotCommandRecordEntity();
            entity.setTaskId(taskId);
            // The seq comes from rows already stored for this task, so the first command of a task
            // gets 1. Any exception from this query is caught by the catch block below.
            entity.setSeq(nextSeq(taskId));
            entity.setType(type);
            entity.setCommand(command);
            entity.setStatus("RUNNING");
            // Start time is stored as epoch milliseconds; the duration is never computed here and
            // comes from the caller at completion.
            entity.setStartTime(System.currentTimeMillis());
            commandRecordMapper.insert(entity);
            // The id is read from the entity after insert, where MyBatis-Plus writes the generated
            // key back.
            return entity.getId();
        } catch (Exception e) {
            log.warn("[CommandRecord] begin 落盘失败（不影响执行）: taskId={}, type={}, error={}",
                    taskId, type, e.getMessage());
            return null;
        }
    }

    /**
     * 命令成功结束后回填
     */
    public void completeSuccess(Long id, String stdout, String stderr, String status, long durationMs) {
        // The caller chooses the final status here, while completeFailed always writes FAILED.
        complete(id, stdout, stderr, status, durationMs);
    }

    /**
     * 命令失败结束后回填
     */
    public void completeFailed(Long id, String stderr, long durationMs) {
        // No stdout is captured for a failed command, so only stderr and the duration are passed
        // along.
        complete(id, null, stderr, "FAILED", durationMs);
    }

    private void complete(Long id, String stdout, String stderr, String status, long durationMs) {
        if (!isReady() || id == null) {
            return;
        }
        try {
            // A fresh entity holding only the id and the result fields is updated by primary key,
            // without reloading the row first.
            CopilotCommandRecordEntity entity = new CopilotCommandRecordEntity();
            entity.setId(id);
            entity.setStdout(stdout);
            entity.setStderr(stderr);
            entity.setStatus(status);
            entity.setDurationMs(durationMs);
            commandRecordMapper.updateById(entity);
        } catch (Exception e) {
            log.warn("[CommandRecord] complete 落盘失败（不影响执行）: id={}, error={}",
                    id, e.getMessage());
        }
    }

    /**
     * 列出某个任务的所有命令记录（按 seq 升序）
     */
    public List<CopilotCommandRecordEntity> list(String taskId) {
        if (!isReady() || taskId == null || taskId.isEmpty()) {
            return List.of();
        }
        try {
            // Sorting by seq ascending returns commands in the order begin numbered them.
            return commandRecordMapper.selectList(new LambdaQueryWrapper<CopilotCommandRecordEntity>()
                    .eq(CopilotCommandRecordEntity::getTaskId, taskId)
                    .orderByAsc(CopilotCommandRecordEntity::getSeq));
        } catch (Exception e) {
            log.warn("[CommandRecord] list 查询失败: taskId={}, error={}", taskId, e.getMessage());
            return List.of();
        }
    }

    /**
     * 统计某个任务的命令记录条数。
     */
    public long count(String taskId) {
        if (!isReady() || taskId == null || taskId.isEmpty()) {
            return 0L;
        }
        try {
            Long count = commandRecordMapper.selectCount(new LambdaQueryWrapper<CopilotCommandRecordEntity>()
                    .eq(CopilotCommandRecordEntity::getTaskId, taskId));
            // A null count is treated as 0, so callers always get a number.
            return count == null ? 0L : count;
        } catch (Exception e) {
            log.warn("[CommandRecord] count 查询失败: taskId={}, error={}", taskId, e.getMessage());
            return 0L;
        }
    }

    /**
     * 清理某个任务的所有命令记录。
     */
    public void deleteByTask(String taskId) {
        if (!isReady() || taskId == null || taskId.isEmpty()) {
            return;
        }
        try {
            int deleted = commandRecordMapper.delete(new LambdaQueryWrapper<CopilotCommandRecordEntity>()
                    .eq(CopilotCommandRecordEntity::getTaskId, taskId));
            log.info("[CommandRecord] 删除任务命令记录: taskId={}, rows={}", taskId, deleted);
        } catch (Exception e) {
            log.warn("[CommandRecord] deleteByTask 失败: taskId={}, error={}", taskId, e.getMessage());
        }
    }

    /**
     * 计算下一个 seq = 当前最大 seq + 1；该任务无记录时从 1 开始。
     */
    private long nextSeq(String taskId) {
        List<CopilotCommandRecordEntity> rows = commandRecordMapper.selectList(
                new LambdaQueryWrapper<CopilotCommandRecordEntity>()
                        .eq(CopilotCommandRecordEntity::getTaskId, taskId)
                        .orderByDesc(CopilotCommandRecordEntity::getSeq)
                        .last("LIMIT 1"));
        // The query sorts by seq descending and appends a raw LIMIT 1 to read only the top row.
        // For example, a top seq of 3 yields 4, and a task with no rows yields 1.
        return rows.isEmpty() ? 1L : rows.get(0).getSeq() + 1L;
    }
}
