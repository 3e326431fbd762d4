/*
 * Serves knowledge-base documents stored as rows with a parent id, forming a folder tree: tree,
 * child and paged queries, COUNT statistics, content updates, moves, recursive deletes,
 * parse-status bookkeeping, and character-range reads and keyword search inside one document.
 * Every write that changes content (save, reindex, parse result with INDEXING) rebuilds the
 * document's segments through DocumentSegmentService and then records an outbox event via
 * IndexOutboxService, inside one transaction, so segments and event roll back together. Deletes
 * remove segments and record a delete event per removed id. Read and grep convert stored content
 * with IndexSyncService.toPlainText and report all offsets in Unicode code points, so a grep
 * nextStart can be passed straight back as a read or grep start.
 */
package com.telletro.infra.harness.knowledge.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.knowledge.dto.DocumentGrepDto;
import com.telletro.infra.harness.knowledge.dto.DocumentReadDto;
import com.telletro.infra.harness.knowledge.dto.DocumentStatsDto;
import com.telletro.infra.harness.knowledge.entity.KnowledgeBaseEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeDocumentEntity;
import com.telletro.infra.harness.knowledge.mapper.KnowledgeBaseMapper;
import com.telletro.infra.harness.knowledge.mapper.KnowledgeDocumentMapper;
import com.telletro.infra.harness.knowledge.service.DocumentSegmentService;
import com.telletro.infra.harness.knowledge.service.IKnowledgeDocumentService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 知识文档 Service 实现。
 *
 * <p>文档写入后同步重建切片，并写一条 outbox 事件，由其异步刷新索引。
 */
@Slf4j
@Service
public class KnowledgeDocumentServiceImpl
        extends IBaseServiceImpl<KnowledgeDocumentEntity, KnowledgeDocumentMapper>
        implements IKnowledgeDocumentService {

    /** 按字符范围读取时的默认读取字符数 */
    private static final int DEFAULT_READ_LENGTH = 8000;
    /** 单次读取允许的最大字符数（即便调用方指定更大值，也会被截断） */
    private static final int MAX_READ_LENGTH = 20000;
    /** grep 默认返回的最大命中数 */
    private static final int DEFAULT_MAX_MATCHES = 20;
    /** grep 允许的最大命中数上限 */
    private static final int MAX_MATCHES_LIMIT = 50;
    /** 默认命中上下文半径（前后各取的字符数） */
    private static final int DEFAULT_CONTEXT_RADIUS = 120;
    /** 上下文半径上限，防止单条预览过长 */
    private static final int MAX_CONTEXT_RADIUS = 400;
    /** 单次 grep 最多扫描的字符数窗口，防止巨大超长文档一次性线性扫描 */
    private static final int MAX_SCAN_CHARS = 500_000;
    /** 文档分页查看默认每页条数 */
    private static final int DEFAULT_PAGE_SIZE = 20;
    /** 文档分页查看允许的最大每页条数 */
    private static final int MAX_PAGE_SIZE = 200;

    /** 文件夹类型（不纳入文档统计）。 */
    private static final String DOC_TYPE_FOLDER = "FOLDER";
    /** 解析中的状态集合（含排队/处理中/索引中）。 */
    private static final List<String> PENDING_PARSE_STATUSES =
            List.of("PENDING", "PROCESSING", "INDEXING");

    /**
     * Records index and delete events after segment changes; always called after the segment step
     * in the same transaction.
     */
    @Autowired
    private IndexOutboxService outboxService;

    /**
     * Used only to look up the knowledge-base name shown in read and grep results.
     */
    @Autowired
    private KnowledgeBaseMapper knowledgeBaseMapper;

    /**
     * Rebuilds or removes a document's segments; rebuildSegments also supplies the count returned
     * by reindex.
     */
    @Autowired
    private DocumentSegmentService segmentService;

    /**
     * Returns every row of the knowledge base with all columns, ordered by sort and then id so
     * rows with equal sort keep a stable order.
     */
    @Override
    public List<KnowledgeDocumentEntity> tree(Long knowledgeId) {
        LambdaQueryWrapper<KnowledgeDocumentEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(KnowledgeDocumentEntity::getKnowledgeId, knowledgeId)
                .orderByAsc(KnowledgeDocumentEntity::getSort)
                .orderByAsc(KnowledgeDocumentEntity::getId);
        return list(wrapper);
    }

    /**
     * Only folder rows are returned, so callers can rebuild the folder hierarchy without loading
     * documents.
     */
    @Override
    public List<KnowledgeDocumentEntity> treeLite(Long knowledgeId) {
        // 只拉文件夹节点，且只取树重建必需的列：id / knowledge_id / parent_id / title / doc_type / sort
        LambdaQueryWrapper<KnowledgeDocumentEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.select(KnowledgeDocumentEntity::getId,
                        KnowledgeDocumentEntity::getKnowledgeId,
                        KnowledgeDocumentEntity::getParentId,
                        KnowledgeDocumentEntity::getTitle,
                        KnowledgeDocumentEntity::getDocType,
                        KnowledgeDocumentEntity::getSort)
                .eq(KnowledgeDocumentEntity::getKnowledgeId, knowledgeId)
                .eq(KnowledgeDocumentEntity::getDocType, DOC_TYPE_FOLDER)
                .orderByAsc(KnowledgeDocumentEntity::getSort)
                .orderByAsc(KnowledgeDocumentEntity::getId);
        return list(wrapper);
    }

    /** 聚合知识库文档统计（COUNT 查询，不拉取行数据） */
    @Override
    public DocumentStatsDto stats(Long knowledgeId) {
        // A null knowledgeId returns the DTO as freshly constructed, without querying.
        DocumentStatsDto s = new DocumentStatsDto();
        if (knowledgeId == null) return s;
        // Five separate COUNT queries; each long result is cast to int.
        s.setFolderCount((int) count(new LambdaQueryWrapper<KnowledgeDocumentEntity>()
                .eq(KnowledgeDocumentEntity::getKnowledgeId, knowledgeId)
                .eq(KnowledgeDocumentEntity::getDocType, DOC_TYPE_FOLDER)));
        // Each docScope call builds a new wrapper, because wrappers are mutable and adding the
        // status condition to a shared one would stack filters across the counts.
        s.setDocCount((int) count(docScope(knowledgeId)));
        // PENDING, PROCESSING and INDEXING all count as parsing, so a document stays in this
        // figure until its status leaves INDEXING.
        s.setParsingCount((int) count(docScope(knowledgeId)
                .in(KnowledgeDocumentEntity::getParseStatus, PENDING_PARSE_STATUSES)));
        s.setFailedCount((int) count(docScope(knowledgeId)
                .eq(KnowledgeDocumentEntity::getParseStatus, "FAILED")));
        // A document counts as segmented once its stored segmentCount is above zero, whatever its
        // parse status.
        s.setSegmentedCount((int) count(docScope(knowledgeId)
                .gt(KnowledgeDocumentEntity::getSegmentCount, 0)));
        return s;
    }

    /** 构建「非文件夹」的文档查询基类，供统计口径复用。 */
    private LambdaQueryWrapper<KnowledgeDocumentEntity> docScope(Long knowledgeId) {
        return new LambdaQueryWrapper<KnowledgeDocumentEntity>()
                .eq(KnowledgeDocumentEntity::getKnowledgeId, knowledgeId)
                .ne(KnowledgeDocumentEntity::getDocType, DOC_TYPE_FOLDER);
    }

    /** 懒加载：只拉某 parentId 下的直接子节点（不含 content 大字段）。 */
    @Override
    public List<KnowledgeDocumentEntity> children(Long knowledgeId, Long parentId) {
        // 排除 content 大字段，只用于树结构展示
        LambdaQueryWrapper<KnowledgeDocumentEntity> wrapper = new LambdaQueryWrapper<>();
        // The column predicate drops only the column named content; every other mapped column is
        // still selected.
        wrapper.select(KnowledgeDocumentEntity.class, field -> !"content".equals(field.getColumn()))
                .eq(KnowledgeDocumentEntity::getKnowledgeId, knowledgeId)
                .eq(KnowledgeDocumentEntity::getParentId, parentId)
                .orderByAsc(KnowledgeDocumentEntity::getSort)
                .orderByAsc(KnowledgeDocumentEntity::getId);
        return list(wrapper);
    }

    /**
     * 分页查看文档 — 普通模式按 parent_id 过滤直接子节点，搜索模式跨全树按 title 模糊匹配。
     * 只选列表需要的列（不含 content 大字段）。
     */
    @Override
    public IPage<KnowledgeDocumentEntity> pageDocs(Long knowledgeId, Long parentId, String keyword,
                                                    String docType, String parseStatus, int pageNum, int pageSize) {
        LambdaQueryWrapper<KnowledgeDocumentEntity> qw = new LambdaQueryWrapper<>();
        qw.select(KnowledgeDocumentEntity::getId,
                KnowledgeDocumentEntity::getKnowledgeId,
                KnowledgeDocumentEntity::getParentId,
                KnowledgeDocumentEntity::getTitle,
                KnowledgeDocumentEntity::getSort,
                KnowledgeDocumentEntity::getDocType,
                KnowledgeDocumentEntity::getFileName,
                KnowledgeDocumentEntity::getFileSize,
                KnowledgeDocumentEntity::getFileExt,
                KnowledgeDocumentEntity::getParseStatus,
                KnowledgeDocumentEntity::getWordCount,
                KnowledgeDocumentEntity::getSegmentCount,
                KnowledgeDocumentEntity::getErrorMsg,
                KnowledgeDocumentEntity::getAddTime,
                KnowledgeDocumentEntity::getUpdateTime);
        qw.eq(KnowledgeDocumentEntity::getKnowledgeId, knowledgeId);
        // 标题搜索：有关键词时跨全树模糊匹配，无关键词时限定在当前层级的直接子节点
        if (StringUtils.hasText(keyword)) {
            // With a keyword the parentId is ignored and the title LIKE runs across the whole
            // knowledge base.
            qw.like(KnowledgeDocumentEntity::getTitle, keyword.trim());
        } else {
            // A null parentId is treated as 0L, so the default listing is the root level.
            qw.eq(KnowledgeDocumentEntity::getParentId, parentId == null ? 0L : parentId);
        }
        // The conditional eq adds the filter only when docType has text; a blank value means no
        // docType filter.
        qw.eq(StringUtils.hasText(docType), KnowledgeDocumentEntity::getDocType, docType);
        qw.eq(StringUtils.hasText(parseStatus), KnowledgeDocumentEntity::getParseStatus, parseStatus);
        qw.orderByAsc(KnowledgeDocumentEntity::getSort).orderByAsc(KnowledgeDocumentEntity::getId);

        // Page size 0 or below becomes 20 and anything above 200 is capped, e.g. 500 gives 200;
        // pageNum below 1 is raised to 1.
        int size = pageSize <= 0 ? DEFAULT_PAGE_SIZE : Math.min(pageSize, MAX_PAGE_SIZE);
        return page(new Page<>(Math.max(pageNum, 1), size), qw);
    }

    /**
     * Rollback on any exception keeps segment rebuild and outbox event consistent with each other.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public int reindex(Long docId) {
        // Returns -1 for a null id or an unknown document; otherwise the segment count from the
        // rebuild.
        KnowledgeDocumentEntity doc = docId == null ? null : getById(docId);
        if (doc == null) return -1;
        // 同步重建切片，异步由 outbox 刷新索引
        int count = segmentService.rebuildSegments(docId);
        outboxService.recordDocumentIndex(docId);
        return count;
    }

    /**
     * Content is written first; segments are rebuilt and indexed only when the update reports a
     * matched row, so an unknown id returns false with no side effects.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean saveContent(Long id, String content) {
        UpdateWrapper<KnowledgeDocumentEntity> uw = new UpdateWrapper<>();
        uw.eq("id", id).set("content", content);
        boolean ok = update(uw);
        if (ok) {
            segmentService.rebuildSegments(id);
            outboxService.recordDocumentIndex(id);
        }
        return ok;
    }

    /**
     * Changes only parent_id and sort; segments and index are not touched because content is
     * unchanged. A null sort is written as given.
     */
    @Override
    public boolean move(Long id, Long newParentId, Integer sort) {
        UpdateWrapper<KnowledgeDocumentEntity> uw = new UpdateWrapper<>();
        uw.eq("id", id)
                .set("parent_id", newParentId)
                .set("sort", sort);
        return update(uw);
    }

    /** 递归删除节点及其全部子节点，并清理其切片与索引 */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean deleteRecursively(Long id) {
        // Descendants are collected depth-first and the root id is appended last, so the list
        // holds the whole subtree.
        List<Long> idsToDelete = new ArrayList<>();
        collectChildIds(id, idsToDelete);
        idsToDelete.add(id);
        // Cleanup of segments and delete events runs only when the batch removal succeeded, once
        // per removed id.
        boolean ok = this.removeBatchByIds(idsToDelete);
        if (ok) {
            for (Long did : idsToDelete) {
                segmentService.deleteByDoc(did);
                outboxService.recordDocumentDelete(did);
            }
        }
        return ok;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public int deleteRecursivelyCount(Long id) {
        // Same removal as deleteRecursively; the return value is the number of ids collected, root
        // included, e.g. a folder holding two files and a subfolder with one file gives 5.
        List<Long> idsToDelete = new ArrayList<>();
        collectChildIds(id, idsToDelete);
        idsToDelete.add(id);
        boolean ok = this.removeBatchByIds(idsToDelete);
        if (ok) {
            for (Long did : idsToDelete) {
                segmentService.deleteByDoc(did);
                outboxService.recordDocumentDelete(did);
            }
        }
        return idsToDelete.size();
    }

    /**
     * Issues one query per visited node and filters on parent_id alone, appending each child
     * before descending into it.
     */
    private void collectChildIds(Long parentId, List<Long> ids) {
        LambdaQueryWrapper<KnowledgeDocumentEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(KnowledgeDocumentEntity::getParentId, parentId);
        List<KnowledgeDocumentEntity> children = this.list(wrapper);
        for (KnowledgeDocumentEntity child : children) {
            ids.add(child.getId());
            collectChildIds(child.getId(), ids);
        }
    }

    /**
     * 原子更新解析结果；状态为 INDEXING 时同步重建切片，并由 outbox 异步刷新索引。
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean updateContentAndStatus(Long id, String content, String parseStatus, Integer wordCount) {
        // Content, status and word count are set in one UPDATE so they never disagree.
        UpdateWrapper<KnowledgeDocumentEntity> uw = new UpdateWrapper<>();
        uw.eq("id", id)
                .set("content", content)
                .set("parse_status", parseStatus)
                .set("word_count", wordCount);
        boolean ok = update(uw);
        // Only the INDEXING status triggers a segment rebuild and index event; any other status
        // just stores the values.
        if (ok && "INDEXING".equals(parseStatus)) {
            segmentService.rebuildSegments(id);
            outboxService.recordDocumentIndex(id);
        }
        return ok;
    }

    @Override
    public boolean updateParseStatus(Long id, String parseStatus, String errorMsg) {
        // Status and error message are written together; a null errorMsg is written as given.
        UpdateWrapper<KnowledgeDocumentEntity> uw = new UpdateWrapper<>();
        uw.eq("id", id)
                .set("parse_status", parseStatus)
                .set("error_msg", errorMsg);
        return update(uw);
    }

    /**
     * 将所有 PENDING / PROCESSING 状态的文档置为 FAILED，并写入提示信息。
     *
     * @return 被更新的文档数量
     */
    @Override
    public int resetPendingToFailed() {
        // Only PENDING and PROCESSING are reset; INDEXING rows are left alone.
        LambdaQueryWrapper<KnowledgeDocumentEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.in(KnowledgeDocumentEntity::getParseStatus, "PENDING", "PROCESSING");
        List<KnowledgeDocumentEntity> pendingDocs = list(wrapper);
        // Rows are updated one at a time by id; the returned number is how many were loaded, not
        // how many updates reported success.
        for (KnowledgeDocumentEntity doc : pendingDocs) {
            UpdateWrapper<KnowledgeDocumentEntity> uw = new UpdateWrapper<>();
            uw.eq("id", doc.getId()).set("parse_status", "FAILED").set("error_msg", "服务重启，请重新上传");
            update(uw);
        }
        return pendingDocs.size();
    }

    /**
     * 检查知识库下是否已存在同名文件（按 file_name 精确匹配）。
     */
    @Override
    public boolean existsByFileName(Long knowledgeId, String fileName) {
        // Exact match on file_name within one knowledge base; titles are not compared.
        LambdaQueryWrapper<KnowledgeDocumentEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(KnowledgeDocumentEntity::getKnowledgeId, knowledgeId)
                .eq(KnowledgeDocumentEntity::getFileName, fileName);
        return count(wrapper) > 0;
    }

    /**
     * 将超过指定分钟数仍处于 PROCESSING 状态的文档置为 FAILED。
     *
     * @param timeoutMinutes 超时阈值（分钟）
     * @return 被更新的文档数量
     */
    @Override
    public int failStaleProcessing(int timeoutMinutes) {
        // The long cast keeps the millisecond product from overflowing int, e.g. 30 minutes gives
        // 1,800,000 ms, while 40,000 minutes would exceed the int range without it.
        Date threshold = new Date(System.currentTimeMillis() - (long) timeoutMinutes * 60 * 1000);
        LambdaQueryWrapper<KnowledgeDocumentEntity> wrapper = new LambdaQueryWrapper<>();
        // Staleness is judged by update_time, so a row that was updated recently is kept even if
        // processing began long ago.
        wrapper.eq(KnowledgeDocumentEntity::getParseStatus, "PROCESSING")
                .lt(KnowledgeDocumentEntity::getUpdateTime, threshold);
        List<KnowledgeDocumentEntity> staleDocs = list(wrapper);
        for (KnowledgeDocumentEntity doc : staleDocs) {
            UpdateWrapper<KnowledgeDocumentEntity> uw = new UpdateWrapper<>();
            uw.eq("id", doc.getId())
                    .set("parse_status", "FAILED")
                    .set("error_msg", "解析超时（超过" + timeoutMinutes + "分钟未完成）");
            update(uw);
        }
        return staleDocs.size();
    }

    /**
     * 原子保存文档并触发索引（切片 + outbox）。
     *
     * <p>在事务内依次执行：</p>
     * <ol>
     *   <li>插入文档记录（parseStatus 置为 INDEXING）</li>
     *   <li>同步重建切片</li>
     *   <li>写 outbox 异步刷新索引</li>
     * </ol>
     *
     * @param entity 待保存的文档实体
     * @return 是否保存成功
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean saveAndIndex(KnowledgeDocumentEntity entity) {
        // Status is set before insert so the stored row already reads INDEXING; the id used next
        // is the one save fills into the entity.
        entity.setParseStatus("INDEXING");
        boolean ok = save(entity);
        if (ok) {
            segmentService.rebuildSegments(entity.getId());
            outboxService.recordDocumentIndex(entity.getId());
        }
        return ok;
    }

    /**
     * 按字符偏移范围读取文档内容。
     * 对外统一使用字符偏移（unicode 字符计数），避免与 grep 返回的定位信息单位不一致。
     */
    @Override
    public DocumentReadDto readContent(Long docId, long start, int length) {
        // A null id or missing document returns null rather than an empty DTO.
        KnowledgeDocumentEntity doc = docId == null ? null : getById(docId);
        if (doc == null) return null;
        String text = IndexSyncService.toPlainText(doc.getContent());
        int total = text.codePointCount(0, text.length());
        // Length 0 or below becomes 8000 and is capped at 20000; start is clamped into [0, total].
        int reqLen = clamp(length <= 0 ? DEFAULT_READ_LENGTH : length, 1, MAX_READ_LENGTH);
        int cpStart = (int) clamp(start, 0, total);
        // Example: total 10, start 8, length 0 gives cpStart 8, cpEnd 10, hasMore false,
        // remainingChars 0.
        int cpEnd = Math.min(cpStart + reqLen, total);

        DocumentReadDto dto = new DocumentReadDto();
        fillDocMeta(dto, doc);
        dto.setTotalChars(total);
        dto.setStart(cpStart);
        dto.setEnd(cpEnd);
        dto.setHasMore(cpEnd < total);
        dto.setRemainingChars(total - cpEnd);
        // Code-point positions are converted to char indices with offsetByCodePoints so surrogate
        // pairs are never split.
        dto.setContent(cpEnd == cpStart ? ""
                : text.substring(text.offsetByCodePoints(0, cpStart), text.offsetByCodePoints(0, cpEnd)));
        return dto;
    }

    /**
     * 在单篇文档内按关键词搜索并返回命中位置的定位上下文。
     * 仅扫描指定文档，不跨文档；命中支持大小写不敏感，返回全局字符偏移（unicode 字符计数）。
     *
     * @param docId          文档 id
     * @param keyword        关键词
     * @param maxMatches     最大命中数
     * @param contextRadius  命中上下文半径（前后字符数）
     * @param start          从第几个字符开始扫描（支持续扫）
     */
    @Override
    public DocumentGrepDto grepContent(Long docId, String keyword, int maxMatches,
                                        int contextRadius, long start) {
        KnowledgeDocumentEntity doc = docId == null ? null : getById(docId);
        if (doc == null) return null;

        String text = IndexSyncService.toPlainText(doc.getContent());
        int total = text.codePointCount(0, text.length());

        DocumentGrepDto dto = new DocumentGrepDto();
        dto.setDocId(doc.getId());
        dto.setKnowledgeId(doc.getKnowledgeId());
        dto.setTitle(doc.getTitle());
        dto.setDocType(doc.getDocType());
        dto.setParseStatus(doc.getParseStatus());
        dto.setKeyword(keyword);
        dto.setTotalChars(total);
        dto.setKnowledgeName(loadKnowledgeName(doc.getKnowledgeId()));

        // A blank keyword or empty text returns metadata with zero matches and nextStart 0,
        // without scanning.
        if (!StringUtils.hasText(keyword) || text.isEmpty()) {
            dto.setScannedTo(0L);
            dto.setMatchCount(0);
            dto.setNextStart(0L);
            return dto;
        }

        String kw = keyword.trim();
        // maxMatches defaults to 20 and is held within 1 to 50; the radius defaults to 120 and is
        // capped at 400.
        int reqMatches = clamp(maxMatches <= 0 ? DEFAULT_MAX_MATCHES : maxMatches, 1, MAX_MATCHES_LIMIT);
        int radius = clamp(contextRadius <= 0 ? DEFAULT_CONTEXT_RADIUS : contextRadius, 0, MAX_CONTEXT_RADIUS);

        int cpFrom = (int) clamp(start, 0, total);
        // At most 500,000 code points are scanned per call; e.g. total 1,200,000 and start 0 scan
        // to 500,000 and mark the window truncated.
        int cpEnd = Math.min(cpFrom + MAX_SCAN_CHARS, total);
        // Window bounds become char indices because the search itself runs on UTF-16 chars.
        int fromChar = text.offsetByCodePoints(0, cpFrom);
        int scanEndChar = text.offsetByCodePoints(0, cpEnd);
        boolean windowTruncated = cpEnd < total;

        List<DocumentGrepDto.GrepHit> hits = new ArrayList<>();
        int idx = fromChar;
        int lastHitEnd = fromChar;
        boolean hitLimit = false;
        // The limit is checked after another hit is found, so hitLimit is true only when at least
        // one more match exists beyond the returned ones.
        while (true) {
            // A match may start anywhere inside the window and run past its end.
            int hit = indexOfIgnoreCase(text, kw, idx, scanEndChar + kw.length() - 1);
            if (hit < 0) break;
            if (hits.size() >= reqMatches) {
                hitLimit = true;
                break;
            }
            int hitEnd = hit + kw.length();
            DocumentGrepDto.GrepHit h = new DocumentGrepDto.GrepHit();
            // Hit positions are reported as code-point offsets from the start of the whole text,
            // not of the window.
            h.setStart(text.codePointCount(0, hit));
            h.setEnd(text.codePointCount(0, hitEnd));
            h.setSnippet(buildSnippet(text, hit, hitEnd, radius));
            hits.add(h);
            lastHitEnd = hitEnd;
            // Scanning resumes at the hit end, so matches never overlap.
            idx = hitEnd;
        }

        dto.setHits(hits);
        dto.setMatchCount(hits.size());
        dto.setScannedTo(cpEnd);
        dto.setHasMoreMatches(hitLimit || windowTruncated);
        // After a hit limit the next call resumes right after the last returned hit; otherwise it
        // resumes at the window end, or after the last hit if that hit ran past the window end.
        dto.setNextStart(text.codePointCount(0, hitLimit ? lastHitEnd : Math.max(lastHitEnd, scanEndChar)));
        return dto;
    }

    /** 填充文档定位基础字段。 */
    private void fillDocMeta(DocumentReadDto dto, KnowledgeDocumentEntity doc) {
        dto.setDocId(doc.getId());
        dto.setKnowledgeId(doc.getKnowledgeId());
        dto.setTitle(doc.getTitle());
        dto.setDocType(doc.getDocType());
        dto.setParseStatus(doc.getParseStatus());
        dto.setKnowledgeName(loadKnowledgeName(doc.getKnowledgeId()));
    }

    /** 加载所属知识库名称，便于上下文可读。 */
    private String loadKnowledgeName(Long knowledgeId) {
        // Returns an empty string when the id is null, the knowledge base is missing or its name
        // is null.
        if (knowledgeId == null) return "";
        KnowledgeBaseEntity kb = knowledgeBaseMapper.selectById(knowledgeId);
        return kb == null || kb.getKnowledgeName() == null ? "" : kb.getKnowledgeName();
    }

    /** 构建命中上下文预览：[前文]<<<命中>>>[后文]，折叠空白，并标注省略号。 */
    private String buildSnippet(String text, int hit, int hitEnd, int radius) {
        // The context is cut in code points on both sides, never past the text bounds.
        int back = Math.min(radius, text.codePointCount(0, hit));
        int forward = Math.min(radius, text.codePointCount(hitEnd, text.length()));
        int ws = text.offsetByCodePoints(hit, -back);
        int we = text.offsetByCodePoints(hitEnd, forward);

        // The capacity is only a sizing hint; the builder grows as needed.
        StringBuilder sb = new StringBuilder(we - ws + radius * 2 + 16);
        // Ellipses mark only the sides where the window stopped short of the text edge.
        if (ws > 0) sb.append("...");
        sb.append(text, ws, hit)
          .append("<<<").append(text, hit, hitEnd).append(">>>")
          .append(text, hitEnd, we);
        if (we < text.length()) sb.append("...");
        // Whitespace, including newlines, collapses to single spaces so the preview stays on one
        // line.
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /** 在 [from, toCharExclusive) 区间内做大小写不敏感的子串查找（逐字符对比）。 */
    private int indexOfIgnoreCase(String text, String keyword, int from, int toCharExclusive) {
        // A match must end within the window: with toCharExclusive 10 and a 3-char keyword the
        // last start tried is 7.
        int max = Math.min(toCharExclusive, text.length()) - keyword.length();
        for (int i = Math.max(0, from); i <= max; i++) {
            // regionMatches with ignoreCase compares char by char, so case folding works per
            // UTF-16 char.
            if (text.regionMatches(true, i, keyword, 0, keyword.length())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Bounds a value into [min, max], e.g. clamp(25000, 1, 20000) gives 20000.
     */
    private int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Long variant for caller offsets; the callers use total as the upper bound, so their cast
     * back to int cannot overflow.
     */
    private long clamp(long value, long min, long max) {
        return Math.min(Math.max(value, min), max);
    }

}
