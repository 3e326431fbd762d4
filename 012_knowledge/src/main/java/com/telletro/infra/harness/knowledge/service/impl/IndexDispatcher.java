/*
 * Every 8 seconds, reads up to 500 outbox rows that are still PENDING and have fewer than 3
 * retries, lowest id first. Each row goes by its target and event type to IndexSyncService. The
 * row is then marked DONE, or its retry count is raised, and it becomes FAILED on the third
 * failure. For document INDEX events, the final outcome is copied into the document's parse status
 * through documentService. The rows come from IndexOutboxService, whose type constants drive the
 * routing. A daily job deletes DONE rows last updated more than seven days ago.
 */
package com.telletro.infra.harness.knowledge.service.impl;

import com.telletro.infra.harness.knowledge.entity.IndexOutboxEventEntity;
import com.telletro.infra.harness.knowledge.mapper.IndexOutboxEventMapper;
import com.telletro.infra.harness.knowledge.service.IKnowledgeDocumentService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 索引事件投递器（批量处理）。
 *
 * <p>处理流程：
 *  1. 扫描 status=PENDING 且 retry_count<3 的事件批次
 *  2. 逐条投递，成功标记 DONE，失败 +1 重试
 *  3. 重试达上限标记 FAILED，写错误日志
 */
@Slf4j
@Service
public class IndexDispatcher {

    @Autowired
    private IndexOutboxEventMapper outboxMapper;

    @Autowired
    private IndexSyncService indexSyncService;

    @Autowired
    private IKnowledgeDocumentService documentService;

    /**
     * Caps the rows read per tick. Rows beyond 500 wait for later ticks, which again take the
     * lowest ids first.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Serves both as the query filter and as the failure threshold. An event recorded with retry
     * count 0 is therefore attempted at most three times here.
     */
    private static final int MAX_RETRY = 3;

    /**
     * 每 8 秒扫描一批待投递事件
     */
    @Scheduled(fixedRate = 8000)
    public void dispatch() {
        LambdaQueryWrapper<IndexOutboxEventEntity> w = new LambdaQueryWrapper<>();
        // The LIMIT clause is appended as raw SQL through last(), built from the constant batch
        // size.
        w.eq(IndexOutboxEventEntity::getStatus, "PENDING")
         .lt(IndexOutboxEventEntity::getRetryCount, MAX_RETRY)
         .orderByAsc(IndexOutboxEventEntity::getId)
         .last("LIMIT " + BATCH_SIZE);

        List<IndexOutboxEventEntity> events = outboxMapper.selectList(w);
        if (events.isEmpty()) return;

        // Events run one after another. Because doDispatch catches exceptions, one failing event
        // does not stop the rest of the batch.
        for (IndexOutboxEventEntity event : events) {
            boolean ok = doDispatch(event);

            if (ok) {
                markDone(event.getId());
                // Only document INDEX events touch parse status; DELETE and knowledge-base events
                // leave document rows alone.
                if (IndexOutboxService.TARGET_DOCUMENT.equals(event.getTargetType())
                        && IndexOutboxService.EVENT_INDEX.equals(event.getEventType())) {
                    documentService.updateParseStatus(event.getTargetId(),
                            "SUCCESS", null);
                }
            } else {
                // Parse status changes only when the event goes dead. Earlier failed attempts
                // leave the document in whatever state it already had.
                boolean dead = markRetryOrFail(event);
                if (dead
                        && IndexOutboxService.TARGET_DOCUMENT.equals(event.getTargetType())
                        && IndexOutboxService.EVENT_INDEX.equals(event.getEventType())) {
                    documentService.updateParseStatus(event.getTargetId(),
                            "FAILED", "MeiliSearch索引失败，已达最大重试次数");
                }
            }
        }
    }

    /**
     * 每天凌晨 3 点清理一周前已完成的事件
     */
    @Scheduled(cron = "0 0 3 * * ?")
    public void cleanDone() {
        UpdateWrapper<IndexOutboxEventEntity> uw = new UpdateWrapper<>();
        // The cutoff is 7×24×3600×1000 = 604,800,000 ms before now. Only DONE rows match, so
        // PENDING and FAILED rows are never removed by this job.
        uw.eq("status", "DONE")
          .lt("update_time", new Date(System.currentTimeMillis() - 7L * 24 * 3600 * 1000));
        int count = outboxMapper.delete(uw);
        if (count > 0) log.info("清理已完成索引事件: {} 条", count);
    }

    // ---------------------- 内部方法 ----------------------

    /** 执行投递 */
    private boolean doDispatch(IndexOutboxEventEntity event) {
        try {
            // DOCUMENT+INDEX goes to indexDocument, DOCUMENT+DELETE to deleteDocument, and
            // KNOWLEDGE_BASE+INDEX to indexKnowledgeBase. A false return counts as a failure, just
            // like an exception.
            if (IndexOutboxService.TARGET_DOCUMENT.equals(event.getTargetType())) {
                if (IndexOutboxService.EVENT_INDEX.equals(event.getEventType())) {
                    return indexSyncService.indexDocument(event.getTargetId());
                } else if (IndexOutboxService.EVENT_DELETE.equals(event.getEventType())) {
                    return indexSyncService.deleteDocument(event.getTargetId());
                }
            } else if (IndexOutboxService.TARGET_KB.equals(event.getTargetType())
                    && IndexOutboxService.EVENT_INDEX.equals(event.getEventType())) {
                return indexSyncService.indexKnowledgeBase(event.getTargetId());
            }
            // 未知类型直接标记完成
            log.warn("未知事件类型，标记完成: {}", event);
            // Any other pair, such as KNOWLEDGE_BASE with DELETE, ends here. The caller then marks
            // it DONE instead of retrying it.
            return true;
        } catch (Exception e) {
            log.error("投递索引事件异常: eventId={}, target={}#{}", event.getId(), event.getTargetType(), event.getTargetId(), e);
            // Turning the exception into false sends it down the caller's retry path.
            return false;
        }
    }

    /** 标记成功 */
    private void markDone(Long id) {
        UpdateWrapper<IndexOutboxEventEntity> uw = new UpdateWrapper<>();
        // Only the status is written; retry_count and error_msg keep their values.
        uw.eq("id", id).set("status", "DONE");
        outboxMapper.update(null, uw);
    }

    /** 失败 +1 重试，达上限标记 FAILED。返回 true 表示已死信失败 */
    private boolean markRetryOrFail(IndexOutboxEventEntity event) {
        // A null count is treated as 0. The count comes from the row as loaded in this batch, so a
        // loaded value of 2 gives 3, which meets MAX_RETRY and marks the row FAILED.
        int newRetry = (event.getRetryCount() == null ? 0 : event.getRetryCount()) + 1;
        UpdateWrapper<IndexOutboxEventEntity> uw = new UpdateWrapper<>();
        uw.eq("id", event.getId()).set("retry_count", newRetry);
        boolean dead = false;
        if (newRetry >= MAX_RETRY) {
            uw.set("status", "FAILED");
            uw.set("error_msg", "重试 " + newRetry + " 次仍失败");
            dead = true;
            log.error("索引事件投递死信: eventId={}, target={}#{}", event.getId(), event.getTargetType(), event.getTargetId());
        }
        // One update writes the new count and, when dead, the FAILED status and message together.
        outboxMapper.update(null, uw);
        return dead;
    }
}
