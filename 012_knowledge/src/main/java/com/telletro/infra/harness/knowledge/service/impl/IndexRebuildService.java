/*
 * Rebuilds the search index directly, without going through the outbox, and compares its size with
 * the relational data. rebuildAll first tries to empty the MeiliSearch index. For each knowledge
 * base, it then re-segments the documents in SUCCESS or INDEXING state and asks IndexSyncService
 * to index the whole base. When that succeeds, the base's INDEXING documents are promoted to
 * SUCCESS. reconcile compares the index's document count with unsegmented documents plus indexable
 * segments. Both methods run synchronously and return their results as a map.
 */
package com.telletro.infra.harness.knowledge.service.impl;

import com.telletro.infra.harness.knowledge.entity.KnowledgeBaseEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeDocumentEntity;
import com.telletro.infra.harness.knowledge.mapper.KnowledgeBaseMapper;
import com.telletro.infra.harness.knowledge.mapper.KnowledgeDocumentMapper;
import com.telletro.infra.harness.knowledge.service.DocumentSegmentService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 索引重建与对账服务。
 *
 * <p>提供两种能力：
 * <ul>
 *   <li>{@link #rebuildAll()} — 全量重建，遍历所有知识库写入索引</li>
 *   <li>{@link #reconcile()} — MySQL 与 MeiliSearch 文档数对账</li>
 * </ul>
 */
@Slf4j
@Service
public class IndexRebuildService {

    @Autowired
    private IndexSyncService indexSyncService;

    @Autowired
    private KnowledgeBaseMapper knowledgeBaseMapper;

    @Autowired
    private KnowledgeDocumentMapper documentMapper;

    @Autowired
    private DocumentSegmentService segmentService;

    @Autowired
    private com.meilisearch.sdk.Client meiliClient;

    @Autowired
    private com.telletro.infra.harness.knowledge.config.MeiliSearchConfig meiliSearchConfig;

    /**
     * 全量重建索引：遍历所有知识库，重算文档片段并投递索引。
     *
     * @return 重建报告 {totalKb, successKb, failedKb, totalDocs, segmentDocs, segmentEntries}
     */
    public Map<String, Object> rebuildAll() {
        // 0. 清空索引文档，失败则改为覆盖式重建
        try {
            // The index name comes from configuration; reconcile reads the same index.
            com.meilisearch.sdk.Index index = meiliClient.index(meiliSearchConfig.getIndexName());
            // 异步删除，需要等待任务完成
            com.meilisearch.sdk.model.TaskInfo delTask = index.deleteAllDocuments();
            // deleteAllDocuments only returns task info, so this call waits for the task before
            // the rebuild continues.
            meiliClient.waitForTask(delTask.getTaskUid());
            log.info("索引文档已清空，开始全量重建");
        } catch (Exception e) {
            // Any failure here, including in the wait, is only logged. The rebuild then goes on
            // over whatever the index still holds.
            log.warn("清空索引失败，改为覆盖式重建: {}", e.getMessage());
        }

        LambdaQueryWrapper<KnowledgeBaseEntity> w = new LambdaQueryWrapper<>();
        // The wrapper is empty, so every knowledge base is loaded at once.
        List<KnowledgeBaseEntity> kbs = knowledgeBaseMapper.selectList(w);

        int success = 0;
        int failed = 0;
        long totalDocs = 0;
        long segmentDocs = 0;    // 重算出片段的文档数
        long segmentEntries = 0; // 成功知识库的可索引片段条目数

        for (KnowledgeBaseEntity kb : kbs) {
            LambdaQueryWrapper<KnowledgeDocumentEntity> dw = new LambdaQueryWrapper<>();
            // Documents in any other parse status are neither re-segmented nor counted in
            // totalDocs.
            dw.eq(KnowledgeDocumentEntity::getKnowledgeId, kb.getId())
                    .in(KnowledgeDocumentEntity::getParseStatus,
                            "SUCCESS", "INDEXING");
            List<KnowledgeDocumentEntity> docs = documentMapper.selectList(dw);
            // Counted whether or not this base later succeeds.
            totalDocs += docs.size();

            boolean ok = true;
            for (KnowledgeDocumentEntity doc : docs) {
                try {
                    // 重算文档片段，产生片段的文档计数
                    if (segmentService.rebuildSegments(doc.getId()) > 0) {
                        segmentDocs++;
                    }
                } catch (Exception e) {
                    // One failed document marks the whole base as failed, but the remaining
                    // documents are still re-segmented.
                    ok = false;
                    log.error("重算文档片段失败: docId={}", doc.getId(), e);
                }
            }

            // indexKnowledgeBase is called even if some segmentation failed, so the base's other
            // documents are still indexed; the base is then still counted as failed.
            ok = indexSyncService.indexKnowledgeBase(kb.getId()) && ok;

            if (ok) {
                success++;
                // 累加该知识库全部可索引片段条目数
                segmentEntries += segmentService.countIndexableSegments(kb.getId());
                // 批量将该知识库中处于 INDEXING 的文档标记为 SUCCESS
                UpdateWrapper<KnowledgeDocumentEntity> uw = new UpdateWrapper<>();
                // On failure this step is skipped, so the base's documents stay in INDEXING.
                uw.eq("knowledge_id", kb.getId())
                  .eq("parse_status", "INDEXING")
                  .set("parse_status", "SUCCESS");
                documentMapper.update(null, uw);
            } else {
                failed++;
            }
        }

        Map<String, Object> report = new HashMap<>();
        // Each base adds to exactly one of success or failed, so totalKb always equals successKb +
        // failedKb.
        report.put("totalKb", kbs.size());
        report.put("successKb", success);
        report.put("failedKb", failed);
        report.put("totalDocs", totalDocs);
        report.put("segmentDocs", segmentDocs);
        report.put("segmentEntries", segmentEntries);

        log.info("全量索引重建完成: {}", report);
        return report;
    }

    /**
     * 索引对账：比较 MeiliSearch 文档数与 MySQL 索引条目数。
     *
     * <p>期望值 = 无片段文档数 + 片段总条目数。
     *
     * @return 对账报告 {meiliCount, docEntries, segmentEntries, mysqlCount, diff, consistent}
     */
    public Map<String, Object> reconcile() {
        Map<String, Object> report = new HashMap<>();

        try {
            com.meilisearch.sdk.Index index = meiliClient.index(meiliSearchConfig.getIndexName());
            com.meilisearch.sdk.model.IndexStats stats = index.getStats();
            long meiliCount = stats.getNumberOfDocuments();

            // 期望值 = 无片段文档数 + 所有片段条目数
            long docEntries = segmentService.countUnsegmentedDocs(null);
            // Both counters get null instead of a knowledge base id, because the count is compared
            // against the whole index.
            long segmentEntries = segmentService.countIndexableSegments(null);
            // For example, 10 unsegmented documents and 40 segments give an expected 50.
            long mysqlCount = docEntries + segmentEntries;

            report.put("meiliCount", meiliCount);
            report.put("docEntries", docEntries);
            report.put("segmentEntries", segmentEntries);
            report.put("mysqlCount", mysqlCount);
            // A positive diff means the index holds more entries than expected. With 52 in
            // MeiliSearch against an expected 50, diff is 2 and consistent is false.
            long diff = meiliCount - mysqlCount;
            report.put("diff", diff);
            report.put("consistent", diff == 0);

            if (diff != 0) {
                log.warn("索引对账不一致: meili={}, 整篇={}, 片段={}, diff={}", meiliCount, docEntries, segmentEntries, diff);
            }
        } catch (com.meilisearch.sdk.exceptions.MeilisearchException e) {
            // Only MeilisearchException is caught; other exceptions reach the caller. When
            // getStats fails, the report contains only the error key.
            log.error("索引对账失败：MeiliSearch 不可用", e);
            report.put("error", "MeiliSearch 不可用: " + e.getMessage());
        }

        // The map is returned on both paths, so callers tell them apart by the error key versus
        // consistent.
        return report;
    }
}
