/*
 * Keeps a Meilisearch index in step with knowledge-base documents read through MyBatis-Plus
 * mappers, and serves access-filtered full-text search over it. Each document becomes either one
 * whole-text entry or one entry per stored segment, and every entry carries its knowledge base's
 * owner, org, visibility and member ids so that search can filter on them. Reindexing deletes a
 * document's entries by docId before writing new ones, and every write blocks on the Meilisearch
 * task. Search turns a scope name into a filter expression, then maps raw hits back into
 * SearchResultDto with a short excerpt around the match.
 */
package com.telletro.infra.harness.knowledge.service.impl;

import com.telletro.infra.harness.knowledge.config.MeiliSearchConfig;
import com.telletro.infra.harness.knowledge.dto.SearchResultDto;
import com.telletro.infra.harness.knowledge.entity.KnowledgeBaseEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeDocumentEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeDocumentSegmentEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeMemberEntity;
import com.telletro.infra.harness.knowledge.mapper.KnowledgeBaseMapper;
import com.telletro.infra.harness.knowledge.mapper.KnowledgeDocumentMapper;
import com.telletro.infra.harness.knowledge.mapper.KnowledgeMemberMapper;
import com.telletro.infra.harness.knowledge.service.DocumentSegmentService;
import com.telletro.infra.harness.knowledge.service.IKnowledgeBaseService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meilisearch.sdk.Client;
import com.meilisearch.sdk.Index;
import com.meilisearch.sdk.SearchRequest;
import com.meilisearch.sdk.exceptions.MeilisearchException;
import com.meilisearch.sdk.model.SearchResult;
import com.meilisearch.sdk.model.Searchable;
import com.meilisearch.sdk.model.TaskInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class IndexSyncService {

    /**
     * All index reads and writes go through this client against the single index named by
     * meiliSearchConfig, so documents and segments share one index and are told apart by the
     * segmented flag and the id prefix.
     */
    @Autowired private Client meiliClient;
    @Autowired private MeiliSearchConfig meiliSearchConfig;
    @Autowired private KnowledgeDocumentMapper documentMapper;
    @Autowired private KnowledgeBaseMapper knowledgeBaseMapper;
    @Autowired private KnowledgeMemberMapper knowledgeMemberMapper;
    @Autowired private DocumentSegmentService segmentService;
    @Autowired private IKnowledgeBaseService knowledgeBaseService;

    /**
     * Used only to serialise the built JsonArray into the JSON body that addDocuments expects.
     */
    private final Gson gson = new Gson();

    /** 单个索引条目（整篇或单个片段）正文最大长度。 */
    private static final int MAX_CONTENT_LEN = 50_000;
    /** 检索默认返回条数。 */
    private static final int DEFAULT_SEARCH_LIMIT = 20;
    /** 整库重建时的批量写入分批大小（按索引条目计）。 */
    private static final int INDEX_BATCH_SIZE = 100;

    /**
     * 重建某篇文档的索引。
     * <p>先按 docId 清除该文档的旧索引条目（含其旧片段），再按当前
     * segmentCount 重新索引——未拆分成片段的写整篇条目，已拆分的写片段条目。
     */
    public boolean indexDocument(Long docId) {
        if (docId == null) return false;
        // Deleting first is what removes stale segment entries: if a document went from 10
        // segments to 4, ids seg_X_5 to seg_X_10 would otherwise stay searchable. A failed delete
        // stops here, so no new entries are written over an index in an unknown state.
        if (!deleteEntriesByDoc(docId)) return false;
        KnowledgeDocumentEntity doc = documentMapper.selectById(docId);
        // Returning true treats a vanished document as a successful sync, because its entries have
        // just been removed.
        if (doc == null) return true; // 文档已不存在，旧索引已清
        IndexContext ctx = contextOf(doc.getKnowledgeId());
        if (ctx == null) return false;
        List<JsonObject> entries = buildEntries(doc, ctx);
        return entries.isEmpty() || upsert(entries);
    }

    /**
     * 重建某个知识库下所有（已成功解析/索引中）文档的索引（整库重建）。
     */
    public boolean indexKnowledgeBase(Long kbId) {
        IndexContext ctx = contextOf(kbId);
        if (ctx == null) {
            log.warn("知识库不存在，跳过整库索引: kbId={}", kbId);
            return false;
        }
        LambdaQueryWrapper<KnowledgeDocumentEntity> w = new LambdaQueryWrapper<>();
        w.eq(KnowledgeDocumentEntity::getKnowledgeId, kbId)
         .in(KnowledgeDocumentEntity::getParseStatus, "SUCCESS", "INDEXING");
        List<KnowledgeDocumentEntity> docs = documentMapper.selectList(w);
        if (docs.isEmpty()) {
            log.info("知识库无可索引文档，跳过: kbId={}", kbId);
            return true;
        }
        // Counts every entry built, not documents, so the log shows both figures.
        int entries = 0;
        List<JsonObject> batch = new ArrayList<>(INDEX_BATCH_SIZE);
        for (KnowledgeDocumentEntity doc : docs) {
            if (!deleteEntriesByDoc(doc.getId())) return false;
            for (JsonObject json : buildEntries(doc, ctx)) {
                batch.add(json);
                entries++;
                // Flushes every 100 entries; 250 entries are written as 100, 100, then the
                // 50-entry tail after the loop. A failed batch returns false at once, and batches
                // already written stay in the index.
                if (batch.size() >= INDEX_BATCH_SIZE) {
                    if (!upsert(batch)) return false;
                    batch = new ArrayList<>(INDEX_BATCH_SIZE);
                }
            }
        }
        // The tail holds fewer than INDEX_BATCH_SIZE entries and is written only when non-empty.
        if (!batch.isEmpty() && !upsert(batch)) return false;
        log.info("知识库整库索引完成: kbId={}, 文档数={}, 索引条目数={}", kbId, docs.size(), entries);
        return true;
    }

    /**
     * 删除文档：删除其片段行，并清除其在索引中的全部条目（含片段条目）。
     */
    public boolean deleteDocument(Long docId) {
        // 先删片段行，再删索引条目
        segmentService.deleteByDoc(docId);
        // Segment rows are already deleted when this runs, so a false result means the rows are
        // gone while index entries may remain.
        return deleteEntriesByDoc(docId);
    }

    private boolean deleteEntriesByDoc(Long docId) {
        try {
            Index index = meiliClient.index(meiliSearchConfig.getIndexName());
            // docId is quoted because applyCommonFields stores it as a string; the filter only
            // works if docId is a filterable attribute in the index settings.
            TaskInfo task = index.deleteDocumentsByFilter("docId = \"" + docId + "\"");
            // Blocks until Meilisearch has processed the deletion, so a following upsert in
            // indexDocument cannot race with it.
            meiliClient.waitForTask(task.getTaskUid());
            return true;
        } catch (Exception e) {
            log.error("MeiliSearch 清除文档旧条目失败: docId={}", docId, e);
            return false;
        }
    }

    /**
     * Accepts null and treats it as an empty list, which the JsonArray overload then skips as a
     * no-op success.
     */
    private boolean upsert(List<JsonObject> items) {
        JsonArray arr = new JsonArray();
        if (items != null) for (JsonObject o : items) arr.add(o);
        return upsert(arr);
    }

    private boolean upsert(JsonArray arr) {
        if (arr == null || arr.size() == 0) return true;
        try {
            Index index = meiliClient.index(meiliSearchConfig.getIndexName());
            // Entries are keyed by "id", so writing an entry whose id already exists replaces it
            // rather than duplicating it.
            TaskInfo task = index.addDocuments(gson.toJson(arr), "id");
            meiliClient.waitForTask(task.getTaskUid());
            return true;
        } catch (MeilisearchException e) {
            log.error("MeiliSearch 写入索引失败: 条目数={}", arr.size(), e);
            return false;
        }
    }

    /**
     * 全文检索（过滤「知识库 × 检索范围 × 权限」后返回哪个知识库 + 哪个段落）。
     */
    public List<SearchResultDto> search(String keyword, Long knowledgeId, Long userId, Long orgId, String scope) {
        return search(keyword, knowledgeId, userId, orgId, scope, DEFAULT_SEARCH_LIMIT);
    }

    /**
     * A limit of zero or less falls back to 20. Blank keywords return an empty list, while any
     * failure, including a hit field that cannot be parsed, returns null, so callers must tell
     * those two apart.
     */
    public List<SearchResultDto> search(String keyword, Long knowledgeId, Long userId, Long orgId, String scope, int limit) {
        if (!StringUtils.hasText(keyword)) return Collections.emptyList();
        try {
            String filter = buildScopeFilter(scope, userId, orgId, knowledgeId);
            SearchRequest sr = new SearchRequest(keyword)
                    .setLimit(limit > 0 ? limit : DEFAULT_SEARCH_LIMIT)
                    .setShowRankingScore(true);
            if (filter != null) sr.setFilter(new String[]{filter});

            Index index = meiliClient.index(meiliSearchConfig.getIndexName());
            Searchable result = index.search(sr);

            List<SearchResultDto> list = new ArrayList<>();
            for (HashMap<String, Object> hit : result.getHits()) {
                SearchResultDto dto = new SearchResultDto();
                dto.setId(asString(hit.get("id")));
                // docId and segmentId come back as strings because they are indexed with
                // String.valueOf; asLong parses them, while knowledgeId arrives as a number.
                dto.setDocId(asLong(hit.get("docId")));
                dto.setKnowledgeId(asLong(hit.get("knowledgeId")));
                dto.setKnowledgeName(asString(hit.get("knowledgeName")));
                dto.setTitle(asString(hit.get("title")));
                dto.setDocType(asString(hit.get("docType")));
                dto.setSegmented(asBoolean(hit.get("segmented")));
                dto.setSegmentId(asLong(hit.get("segmentId")));
                dto.setSegmentNo(asInteger(hit.get("segmentNo")));
                dto.setSegmentTotal(asInteger(hit.get("segmentTotal")));
                dto.setSegmentLabel(asString(hit.get("segmentLabel")));
                dto.setCharStart(asInteger(hit.get("charStart")));
                dto.setCharEnd(asInteger(hit.get("charEnd")));
                String content = asString(hit.get("content"));
                // 检索不返回正文，仅给段落摘录（以真正命中的位置为中心截取）
                dto.setFragment(buildFragment(content, keyword));
                dto.setRankingScore(asDouble(hit.get("_rankingScore")));
                list.add(dto);
            }
            return list;
        } catch (Exception e) {
            log.error("MeiliSearch 检索失败: keyword={}", keyword, e);
            return null;
        }
    }

    /**
     * 获取某篇文档的整篇正文。校验读取权限，无权或文档不存在返回 null。
     */
    public SearchResultDto getDocumentContent(Long docId, Long userId, Long orgId, String scope) {
        if (docId == null) return null;
        KnowledgeDocumentEntity doc = documentMapper.selectById(docId);
        if (doc == null) return null;
        KnowledgeBaseEntity kb = knowledgeBaseMapper.selectById(doc.getKnowledgeId());
        // Access is checked against the live knowledge base through checkRead, not through the
        // fields stored in the index, so permission changes apply here even before reindexing.
        if (kb == null || !knowledgeBaseService.checkRead(kb.getId(), userId, orgId)) return null;
        // A null segmentCount counts as unsplit, so segmentTotal is set to null rather than 0.
        int segmentCount = doc.getSegmentCount() == null ? 0 : doc.getSegmentCount();
        SearchResultDto dto = new SearchResultDto();
        dto.setId(docPk(docId));
        dto.setDocId(docId);
        dto.setKnowledgeId(kb.getId());
        dto.setKnowledgeName(kb.getKnowledgeName());
        dto.setTitle(doc.getTitle());
        dto.setDocType(doc.getDocType());
        dto.setSegmented(segmentCount > 0);
        dto.setSegmentTotal(segmentCount > 0 ? segmentCount : null);
        // Unlike the indexed copy this text is not truncated to MAX_CONTENT_LEN.
        dto.setContent(toPlainText(doc.getContent()));
        return dto;
    }

    /**
     * 获取索引条目总数（片段条目 + 未拆分整篇条目），只计数不返回内容。
     */
    public long getIndexCount(Long knowledgeId) {
        try {
            Index index = meiliClient.index(meiliSearchConfig.getIndexName());
            // An empty query matches every entry, and a limit of 0 returns no hits while still
            // reporting the estimated total; -1 is returned on failure so callers can tell it from
            // an empty index.
            SearchRequest sr = new SearchRequest("").setLimit(0);
            if (knowledgeId != null) sr.setFilter(new String[]{"knowledgeId = " + knowledgeId});
            SearchResult result = (SearchResult) index.search(sr);
            return result.getEstimatedTotalHits();
        } catch (Exception e) {
            log.warn("获取 MeiliSearch 索引数失败: knowledgeId={}", knowledgeId, e);
            return -1;
        }
    }

    // ========== 内部构建 ==========

    /** 一篇文档构建索引条目所需的共享上下文（知识库 + 成员），避免逐段重复查询。 */
    private static class IndexContext {
        final KnowledgeBaseEntity kb;
        final List<Long> memberUserIds;
        IndexContext(KnowledgeBaseEntity kb, List<Long> memberUserIds) {
            this.kb = kb; this.memberUserIds = memberUserIds;
        }
    }

    private IndexContext contextOf(Long knowledgeId) {
        KnowledgeBaseEntity kb = knowledgeId == null ? null : knowledgeBaseMapper.selectById(knowledgeId);
        if (kb == null) return null;
        LambdaQueryWrapper<KnowledgeMemberEntity> mw = new LambdaQueryWrapper<>();
        mw.eq(KnowledgeMemberEntity::getKnowledgeId, kb.getId());
        // Member rows with a null userId are dropped so the memberUserIds array holds only real
        // ids.
        List<Long> memberUserIds = knowledgeMemberMapper.selectList(mw).stream()
                .map(KnowledgeMemberEntity::getUserId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return new IndexContext(kb, memberUserIds);
    }

    /**
     * 构建一篇文档的索引条目：已拆分→每片段一条（segmented=true）；未拆分→整篇一条（segmented=false）。
     * <p>以 segmentCount 标记为准决定拆分 vs 整篇；片段缺失时降级为整篇，避免无索引。
     */
    private List<JsonObject> buildEntries(KnowledgeDocumentEntity doc, IndexContext ctx) {
        List<JsonObject> entries = new ArrayList<>();
        Integer count = doc.getSegmentCount();
        // Segment entries are used only when segmentCount is positive and rows exist; null, zero,
        // or a positive count with no rows all lead to exactly one whole-document entry, so the
        // returned list is never empty.
        if (count != null && count > 0) {
            List<KnowledgeDocumentSegmentEntity> segments = segmentService.listByDoc(doc.getId());
            if (!segments.isEmpty()) {
                for (KnowledgeDocumentSegmentEntity seg : segments) {
                    // segmentTotal is the number of rows actually found, not
                    // doc.getSegmentCount(), so labels stay consistent with the entries written.
                    entries.add(buildSegmentJson(doc, ctx, seg, segments.size()));
                }
                return entries;
            }
            // 标记已拆分但片段缺失 → 降级整篇
            log.warn("文档标记已拆分但片段缺失，本次按整篇索引: docId={}, segmentCount={}", doc.getId(), count);
        }
        entries.add(buildDocJsonFromEntity(doc, ctx));
        return entries;
    }

    /**
     * 构建整篇文档的索引条目（正文去标签后按最大长度截断）。
     */
    private JsonObject buildDocJsonFromEntity(KnowledgeDocumentEntity doc, IndexContext ctx) {
        JsonObject json = new JsonObject();
        json.addProperty("id", docPk(doc.getId()));
        json.addProperty("segmented", false);
        applyCommonFields(json, doc, ctx);
        json.addProperty("content", truncate(toPlainText(doc.getContent())));
        return json;
    }

    /**
     * 构建单个片段的索引条目：content 为片段文本，segmented=true，附带片段标签与字符区间。
     */
    private JsonObject buildSegmentJson(KnowledgeDocumentEntity doc, IndexContext ctx,
                                        KnowledgeDocumentSegmentEntity seg, int segmentTotal) {
        JsonObject json = new JsonObject();
        // Id takes the form seg_{docId}_{seq}, e.g. document 42 segment 3 gives seg_42_3; seq
        // therefore has to be unique within a document or entries overwrite each other.
        json.addProperty("id", segPk(doc.getId(), seg.getSeq()));
        json.addProperty("segmented", true);
        json.addProperty("segmentId", String.valueOf(seg.getId()));
        json.addProperty("segmentNo", seg.getSeq());
        json.addProperty("segmentTotal", segmentTotal);
        // The label reads as the fixed prefix followed by seq/total, e.g. 3/10.
        json.addProperty("segmentLabel", "片段 " + seg.getSeq() + "/" + segmentTotal);
        // Missing character offsets are stored as 0 so the fields are always numeric.
        json.addProperty("charStart", seg.getCharStart() == null ? 0 : seg.getCharStart());
        json.addProperty("charEnd", seg.getCharEnd() == null ? 0 : seg.getCharEnd());
        applyCommonFields(json, doc, ctx);
        json.addProperty("content", truncate(seg.getContent()));
        return json;
    }

    /** 写入文档/片段索引条目的公共字段（含过滤用 ownerId/orgId/memberUserIds）。 */
    private void applyCommonFields(JsonObject json, KnowledgeDocumentEntity doc, IndexContext ctx) {
        KnowledgeBaseEntity kb = ctx.kb;
        json.addProperty("docId", String.valueOf(doc.getId()));
        json.addProperty("knowledgeId", kb.getId());
        json.addProperty("knowledgeName", kb.getKnowledgeName());
        json.addProperty("title", nullToEmpty(doc.getTitle()));
        json.addProperty("docType", nullToEmpty(doc.getDocType()));
        json.addProperty("fileExt", nullToEmpty(doc.getFileExt()));
        // ownerId and orgId are omitted when null, so filters such as ownerId = 5 never match
        // those entries.
        if (kb.getOwnerId() != null) json.addProperty("ownerId", kb.getOwnerId());
        if (kb.getOrgId() != null) json.addProperty("orgId", kb.getOrgId());
        json.addProperty("visibility", nullToEmpty(kb.getVisibility()));
        JsonArray mArr = new JsonArray();
        for (Long uid : ctx.memberUserIds) mArr.add(uid);
        json.add("memberUserIds", mArr);
        if (doc.getAddTime() != null) {
            // Stored as epoch seconds: 12,345 ms becomes 12.
            json.addProperty("addTime", doc.getAddTime().getTime() / 1000);
        }
    }

    /** 构造 MeiliSearch 过滤表达式（检索范围 + 知识库 + 按用户权限）。 */
    private String buildScopeFilter(String scope, Long userId, Long orgId, Long knowledgeId) {
        String effScope = (scope != null && !scope.isBlank()) ? scope : "all";
        String scopeFilter;
        // Scopes: mine is the caller's own bases, plaza is public ones, shared is same-org
        // ORGANIZATION bases plus bases listing the caller as a member, and anything else,
        // including null or blank, means the union of all of these.
        switch (effScope) {
            case "mine":
                scopeFilter = "ownerId = " + userId;
                break;
            case "plaza":
                scopeFilter = "visibility = \"PUBLIC\"";
                break;
            case "shared":
                // With orgId 7 and userId 5 this yields (visibility = "ORGANIZATION" AND orgId =
                // 7) OR memberUserIds = 5; on an array attribute the equality matches when any
                // element equals 5.
                scopeFilter = "(visibility = \"ORGANIZATION\" AND orgId = " + orgId + ")"
                        + " OR memberUserIds = " + userId;
                break;
            default: // all
                scopeFilter = "(ownerId = " + userId
                        + " OR visibility = \"PUBLIC\""
                        + " OR (visibility = \"ORGANIZATION\" AND orgId = " + orgId + ")"
                        + " OR memberUserIds = " + userId + ")";
                break;
        }
        if (knowledgeId != null) {
            // The outer parentheses matter because AND binds tighter than OR: with knowledgeId 3
            // the shared filter becomes ((…) OR memberUserIds = 5) AND knowledgeId = 3, instead of
            // letting member matches from other bases through.
            scopeFilter = "(" + scopeFilter + ") AND knowledgeId = " + knowledgeId;
        }
        return scopeFilter;
    }

    /** 整篇文档条目主键：doc_{docId}。 */
    private String docPk(Long docId) {
        return "doc_" + docId;
    }

    /** 片段条目主键：seg_{docId}_{seqNo}。 */
    private String segPk(Long docId, Integer seq) {
        return "seg_" + docId + "_" + seq;
    }

    /** 去 HTML 标签还原纯文本。 */
    public static String toPlainText(String html) {
        if (!StringUtils.hasText(html)) return "";
        // Strips anything between angle brackets; character entities such as &amp; are left as
        // they are. Null or whitespace-only input gives "".
        return html.replaceAll("<[^>]+>", "");
    }

    private String truncate(String s) {
        if (s == null) return "";
        // A 60,000-character string is cut to its first 50,000 characters; shorter strings are
        // returned unchanged.
        return s.length() > MAX_CONTENT_LEN ? s.substring(0, MAX_CONTENT_LEN) : s;
    }

    private String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** 以真正命中的位置为中心截取摘录（锚点=整词或关键词任一词最靠前的命中）。 */
    private String buildFragment(String content, String keyword) {
        if (!StringUtils.hasText(content)) return "";
        String anchor = findAnchor(content, keyword);
        // With no match the excerpt is the first 200 characters, with no ellipsis added.
        if (anchor == null) {
            return content.substring(0, Math.min(200, content.length()));
        }
        // findAnchor only returns text present in content, so idx is never -1 here.
        int idx = content.indexOf(anchor);
        int start = Math.max(0, idx - 80);
        int end = Math.min(content.length(), idx + anchor.length() + 120);
        // Keeps 80 characters before and 120 after the anchor: in 1,000 characters with a
        // 4-character anchor at 300, start is 220 and end 424, and both ellipses are added.
        return (start > 0 ? "..." : "") + content.substring(start, end) + (end < content.length() ? "..." : "");
    }

    private String findAnchor(String content, String keyword) {
        if (!StringUtils.hasText(keyword)) return null;
        // An exact match of the whole keyword wins even if a single token occurs earlier.
        if (content.contains(keyword)) return keyword;
        String best = null;
        int bestIdx = Integer.MAX_VALUE;
        // Splits on whitespace and ASCII or full-width commas, semicolons, the enumeration comma
        // and slash; for "alpha, beta" with alpha at 50 and beta at 10, beta is chosen as the
        // earliest hit.
        for (String token : keyword.split("[\\s,，、;；/]+")) {
            if (!StringUtils.hasText(token)) continue;
            int idx = content.indexOf(token);
            if (idx >= 0 && idx < bestIdx) {
                bestIdx = idx;
                best = token;
            }
        }
        return best;
    }

    private String asString(Object o) {
        return o == null ? null : o.toString();
    }

    private Long asLong(Object o) {
        if (o == null) return null;
        if (o instanceof Number) return ((Number) o).longValue();
        // Non-numeric strings throw NumberFormatException, which search catches and turns into a
        // null result.
        return Long.valueOf(o.toString());
    }

    private Integer asInteger(Object o) {
        Long value = asLong(o);
        return value == null ? null : value.intValue();
    }

    private Boolean asBoolean(Object o) {
        if (o == null) return null;
        if (o instanceof Boolean) return (Boolean) o;
        // Any string other than a case-insensitive "true" yields false.
        return Boolean.valueOf(o.toString());
    }

    private Double asDouble(Object o) {
        if (o == null) return null;
        if (o instanceof Number) return ((Number) o).doubleValue();
        // Strings are parsed as doubles and can throw on bad input, just as asLong does.
        return Double.valueOf(o.toString());
    }
}
