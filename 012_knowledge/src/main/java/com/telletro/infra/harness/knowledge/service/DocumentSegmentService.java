/*
 * Cuts a document's plain text into ordered pieces whose concatenation reproduces the text, stores
 * them as segment rows, and keeps the document's segment_count in step with them. rebuildSegments
 * drives the flow: it reads the threshold from the knowledge base and measures the text by
 * non-whitespace code points. When the text is over the threshold it splits it, then deletes old
 * rows, inserts new ones and writes the count. Splitting recurses from paragraphs to lines to
 * sentences to hard cuts, greedily packs the units back together and folds a tiny tail into the
 * piece before it. The remaining methods list, delete and count rows through the three mappers.
 */
package com.telletro.infra.harness.knowledge.service;

import com.telletro.infra.common.facade.mapper.entity.BaseEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeBaseEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeDocumentEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeDocumentSegmentEntity;
import com.telletro.infra.harness.knowledge.mapper.KnowledgeBaseMapper;
import com.telletro.infra.harness.knowledge.mapper.KnowledgeDocumentMapper;
import com.telletro.infra.harness.knowledge.mapper.KnowledgeDocumentSegmentMapper;
import com.telletro.infra.harness.knowledge.service.impl.IndexSyncService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文档切片服务。
 * <p>
 * 负责把一篇文档的长文本按阈值切成若干有序片段存入 {@link KnowledgeDocumentSegmentEntity}；
 * 未超过阈值的文档不写片段记录。切片显示标题拼接原文档标题及"片段 N/M"后缀（{@code docTitle · 片段 3/12}）。
 * <p>
 * {@link #listLightByDoc(Long)} 返回裁剪后的非大字段列表（{@code content} 置 null）；
 * {@link #listByDoc(Long)} 返回完整片段。
 *
 */
@Slf4j
@Service
public class DocumentSegmentService {

    /** 默认切块阈值（非空白字符数）。 */
    public static final int DEFAULT_CHUNK_SIZE = 5480;

    /** 递归切分层级：段落 → 行 → 句 → 硬切。 */
    private static final int LEVEL_PARAGRAPH = 0;
    /**
     * decompose moves to the next level by adding one, so these values must stay consecutive, with
     * LEVEL_HARD the largest.
     */
    private static final int LEVEL_LINE = 1;
    private static final int LEVEL_SENTENCE = 2;
    private static final int LEVEL_HARD = 3;

    /** 尾片段小于阈值该比例时并入前一段，避免出现极短残片段。 */
    private static final double TAIL_MERGE_RATIO = 0.10;

    /** 切片显示标题后缀模板：[文档标题] " · 片段 %d/%d"。 */
    private static final String SEGMENT_TITLE_SUFFIX = " · 片段 %d/%d";

    /** 摘要截断长度（字符数）。 */
    private static final int SUMMARY_LENGTH = 160;

    /** 可索引文档（SUCCESS/INDEXING）id 子查询。 */
    private static final String INDEXABLE_DOC_SQL =
            "select id from knowledge_document where parse_status in ('SUCCESS','INDEXING')";

    @Autowired
    private KnowledgeDocumentSegmentMapper segmentMapper;

    @Autowired
    private KnowledgeDocumentMapper documentMapper;

    /**
     * Used only to read the per-knowledge-base chunk_size.
     */
    @Autowired
    private KnowledgeBaseMapper knowledgeBaseMapper;

    /**
     * 解析某知识库用于切块的阈值：读库配置 {@code chunk_size}（null 用默认 {@value #DEFAULT_CHUNK_SIZE}）。
     */
    public int resolveChunkSize(Long knowledgeId) {
        // A null id returns the default without querying.
        if (knowledgeId == null) return DEFAULT_CHUNK_SIZE;
        KnowledgeBaseEntity kb = knowledgeBaseMapper.selectById(knowledgeId);
        // A configured value of zero or less is returned unchanged, and rebuildSegments treats it
        // as "do not split".
        return (kb == null || kb.getChunkSize() == null) ? DEFAULT_CHUNK_SIZE : kb.getChunkSize();
    }

    /** 非空白字符数（阈值判定口径；基于 codePoint 遍历，兼容补充平面汉字）。 */
    public int nonWhitespaceLength(String text) {
        if (text == null || text.isEmpty()) return 0;
        int count = 0;
        // Steps by code point, so a surrogate pair counts once; for example "a b" counts 2.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isWhitespace(cp)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 将文档全文切片并落库。
     * <p>
     * 流程：取文档纯文本 → 非空白字符数 > 阈值则切分、否则不切 → 删该文档旧切片（同一事务内）
     * → 逐片写入 {@code KnowledgeDocumentSegmentEntity}（顺序标题+摘要+偏移+字数）→ 更新文档计数字段。
     *
     * @return 实际生成的片段数（不切分时返回 0）。
     */
    @Transactional(rollbackFor = Exception.class)
    public int rebuildSegments(Long docId) {
        // A null id or missing document returns 0 and leaves any existing segment rows and
        // segment_count as they are.
        if (docId == null) return 0;
        KnowledgeDocumentEntity doc = documentMapper.selectById(docId);
        if (doc == null) return 0;

        String text = IndexSyncService.toPlainText(doc.getContent());
        int threshold = resolveChunkSize(doc.getKnowledgeId());
        List<String> pieces;
        // With threshold 5480, text of exactly 5480 non-whitespace characters is not split; 5481
        // is.
        if (threshold <= 0 || nonWhitespaceLength(text) <= threshold) {
            // 阈值非正 / 未超阈值不切：不生成片段
            pieces = Collections.emptyList();
        } else {
            pieces = split(text, threshold);
        }

        // Old rows are deleted even when no pieces result, so a document edited below the
        // threshold loses its segments; rollbackFor Exception restores them if a later insert
        // fails.
        deleteByDoc(docId);

        if (pieces.isEmpty()) {
            // 无切片：不写切片记录；计数归 0
            updateSegmentCount(docId, 0);
            return 0;
        }

        int total = pieces.size();
        int charCursor = 0;
        // Offsets are code-point positions in the plain text because the pieces concatenate back
        // to it; pieces of 3 and 5 code points get [0,3) and [3,8).
        int codePointCursor = 0;
        List<KnowledgeDocumentSegmentEntity> rows = new java.util.ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            String piece = pieces.get(i);
            KnowledgeDocumentSegmentEntity seg = new KnowledgeDocumentSegmentEntity();
            seg.setKnowledgeId(doc.getKnowledgeId());
            seg.setDocumentId(docId);
            // seq is 1-based so it matches the N in the "N/M" title.
            seg.setSeq(i + 1);
            seg.setTitle(segmentTitle(doc.getTitle(), i + 1, total));
            seg.setContent(piece);
            seg.setSummary(buildSummary(piece));
            // char_start / char_end 按切片拼接顺序记录 codePoint 偏移
            seg.setCharStart(codePointCursor);
            seg.setCharEnd(codePointCursor + piece.codePointCount(0, piece.length()));
            seg.setWordCount(nonWhitespaceLength(piece));
            rows.add(seg);
            charCursor += piece.length();
            codePointCursor += piece.codePointCount(0, piece.length());
        }

        // Rows are inserted one at a time, only after every row has been built.
        for (KnowledgeDocumentSegmentEntity row : rows) {
            segmentMapper.insert(row);
        }

        updateSegmentCount(docId, total);
        log.info("文档片段重建完成: docId={}, 阈值={}, 片段数={}, 去空白长度={}", docId, threshold, total, nonWhitespaceLength(text));
        return total;
    }

    /** 取文档全部切片（按 seq 升序，带完整 content）；文档无切片返回空列表。 */
    public List<KnowledgeDocumentSegmentEntity> listByDoc(Long docId) {
        // A null id returns an empty list without querying.
        if (docId == null) return Collections.emptyList();
        LambdaQueryWrapper<KnowledgeDocumentSegmentEntity> w = new LambdaQueryWrapper<>();
        w.eq(KnowledgeDocumentSegmentEntity::getDocumentId, docId)
                .orderByAsc(KnowledgeDocumentSegmentEntity::getSeq);
        return segmentMapper.selectList(w);
    }

    /**
     * 轻量切片列表：列裁剪为非大字段（{@code content} 置 null）。
     * 仅返回 seq/标题/摘要/偏移/字数/id 等列表展示字段。
     */
    public List<KnowledgeDocumentSegmentEntity> listLightByDoc(Long docId) {
        if (docId == null) return Collections.emptyList();
        LambdaQueryWrapper<KnowledgeDocumentSegmentEntity> w = new LambdaQueryWrapper<>();
        // The column list leaves content out of the query so the large text is never loaded.
        w.select(
                        BaseEntity::getId,
                        KnowledgeDocumentSegmentEntity::getKnowledgeId,
                        KnowledgeDocumentSegmentEntity::getDocumentId,
                        KnowledgeDocumentSegmentEntity::getSeq,
                        KnowledgeDocumentSegmentEntity::getTitle,
                        KnowledgeDocumentSegmentEntity::getSummary,
                        KnowledgeDocumentSegmentEntity::getCharStart,
                        KnowledgeDocumentSegmentEntity::getCharEnd,
                        KnowledgeDocumentSegmentEntity::getWordCount
                )
                .eq(KnowledgeDocumentSegmentEntity::getDocumentId, docId)
                .orderByAsc(KnowledgeDocumentSegmentEntity::getSeq);
        List<KnowledgeDocumentSegmentEntity> list = segmentMapper.selectList(w);
        // 二次保险：content 大字段一次性置 null
        list.forEach(item -> item.setContent(null));
        return list;
    }

    /**
     * Unlike listLightByDoc, this returns the full row including content; a null id gives null
     * without a query.
     */
    public KnowledgeDocumentSegmentEntity getById(Long segmentId) {
        return segmentId == null ? null : segmentMapper.selectById(segmentId);
    }

    /** 删除某文档全部切片。 */
    public void deleteByDoc(Long docId) {
        if (docId == null) return;
        LambdaQueryWrapper<KnowledgeDocumentSegmentEntity> w = new LambdaQueryWrapper<>();
        w.eq(KnowledgeDocumentSegmentEntity::getDocumentId, docId);
        segmentMapper.delete(w);
    }

    /** 删除某知识库下全部切片。 */
    public void deleteByKnowledge(Long knowledgeId) {
        if (knowledgeId == null) return;
        LambdaQueryWrapper<KnowledgeDocumentSegmentEntity> w = new LambdaQueryWrapper<>();
        w.eq(KnowledgeDocumentSegmentEntity::getKnowledgeId, knowledgeId);
        // Only segment rows are removed; documents' segment_count values are left as they were.
        segmentMapper.delete(w);
    }

    /**
     * 统计知识库下"可索引片段数"：所属文档状态为 SUCCESS/INDEXING 的片段总数。
     */
    public long countIndexableSegments(Long knowledgeId) {
        // A null knowledgeId counts segments across all knowledge bases.
        LambdaQueryWrapper<KnowledgeDocumentSegmentEntity> w = new LambdaQueryWrapper<>();
        if (knowledgeId != null) {
            w.eq(KnowledgeDocumentSegmentEntity::getKnowledgeId, knowledgeId);
        }
        // Filters by the owning document's parse_status through a subquery rather than by any
        // column on the segment row.
        w.inSql(KnowledgeDocumentSegmentEntity::getDocumentId, INDEXABLE_DOC_SQL);
        Long count = segmentMapper.selectCount(w);
        return count == null ? 0L : count;
    }

    /**
     * 统计知识库下"未分段"文档数：可索引文档（SUCCESS/INDEXING）但 segment_count 为 null 或 <=0。
     */
    public long countUnsegmentedDocs(Long knowledgeId) {
        LambdaQueryWrapper<KnowledgeDocumentEntity> w = new LambdaQueryWrapper<>();
        // As in countIndexableSegments, a null knowledgeId widens the count to every knowledge
        // base.
        w.in(KnowledgeDocumentEntity::getParseStatus, "SUCCESS", "INDEXING");
        if (knowledgeId != null) {
            w.eq(KnowledgeDocumentEntity::getKnowledgeId, knowledgeId);
        }
        // segment_count 为 null 或 <=0 即视为未分段
        w.and(q -> q.isNull(KnowledgeDocumentEntity::getSegmentCount).or()
                .le(KnowledgeDocumentEntity::getSegmentCount, 0));
        Long count = documentMapper.selectCount(w);
        return count == null ? 0L : count;
    }

    /** 按"文档标题 · 片段 N/M"格式生成切片显示标题。 */
    public static String segmentTitle(String docTitle, int seq, int total) {
        // The label begins with a space and separator, so a blank title is trimmed to "片段 3/12"
        // while a title "  Guide " becomes "Guide · 片段 3/12".
        String label = String.format(SEGMENT_TITLE_SUFFIX, seq, total);
        if (docTitle == null || docTitle.isBlank()) {
            return label.trim();
        }
        return docTitle.trim() + label;
    }

    /**
     * 用 UpdateWrapper 显式更新文档的 segment_count 字段。
     * 含义：>0 = 文档切片总数；0 = 无切片记录。
     */
    private void updateSegmentCount(Long docId, int count) {
        UpdateWrapper<KnowledgeDocumentEntity> uw = new UpdateWrapper<>();
        uw.eq("id", docId).set("segment_count", count);
        // A null entity with the wrapper's set clause updates only segment_count on the matching
        // id.
        documentMapper.update(null, uw);
    }

    // ------------------------------------------------------------------
    // 切分核心（递归字符切分，层级：段落 → 行 → 标点 → 硬切）
    // ------------------------------------------------------------------

    /**
     * 切分全文为若干片段（调用方已保证 nonWhitespaceLength(text) > threshold）。
     *
     * @param text      原文（含空白）
     * @param threshold 单片非空白字符最大数
     * @return 有序片段列表（片段串联 == 原文，保证可重建性）
     */
    private List<String> split(String text, int threshold) {
        List<String> units = new java.util.ArrayList<>();
        // Units are appended in text order, and each has at most threshold non-whitespace
        // characters.
        decompose(text, LEVEL_PARAGRAPH, threshold, units);
        // 合并相邻小片段（顺序不变，充分利用每片容量）
        List<String> packed = pack(units, threshold);
        // The merged last chunk can exceed the threshold by less than the tail minimum; with 5480
        // that is at most 5480 + 547 non-whitespace characters.
        mergeTail(packed, threshold);
        return packed;
    }

    /**
     * 递归分解：保证每个输出单元的非空白字符数 ≤ threshold（硬切可能产生小残块，交由 pack 合并）。
     */
    private void decompose(String text, int level, int threshold, List<String> out) {
        // Empty pieces are dropped here, so no empty unit reaches pack.
        if (text.isEmpty()) return;
        if (level >= LEVEL_HARD) {
            hardCut(text, threshold, out);
            return;
        }
        List<String> units = splitAtLevel(text, level);
        // No separator at this level, so the whole text is retried one level finer.
        if (units.size() <= 1) {
            decompose(text, level + 1, threshold, out);
            return;
        }
        for (String unit : units) {
            // Units within the threshold are kept whole; only oversized ones are split finer,
            // which keeps paragraph boundaries whenever they fit.
            if (nonWhitespaceLength(unit) <= threshold) {
                out.add(unit);
            } else {
                decompose(unit, level + 1, threshold, out);
            }
        }
    }

    /**
     * 按指定层级用分隔符切片。每段保留分隔内容在段末，保证 units 串联还原原文。
     */
    private List<String> splitAtLevel(String text, int level) {
        List<Integer> cuts = new java.util.ArrayList<>();
        int n = text.length();
        if (level == LEVEL_PARAGRAPH) {
            // 段落：空行分隔（\n\n 及其后连续空行并入分隔段末）
            int idx = 0;
            // The cut goes after the whole run of newlines; "a\n\n\nb" finds "\n\n" at 1, extends
            // to 4 and yields "a\n\n\n" and "b".
            while ((idx = text.indexOf("\n\n", idx)) >= 0) {
                int end = idx;
                while (end < n && text.charAt(end) == '\n') end++;
                cuts.add(end);
                idx = end;
            }
        } else if (level == LEVEL_LINE) {
            int idx = 0;
            while ((idx = text.indexOf('\n', idx)) >= 0) {
                // Each line keeps its own trailing newline.
                cuts.add(idx + 1);
                idx = idx + 1;
            }
        } else {
            // level == LEVEL_SENTENCE：句末标点 + 其后连续空白并入分隔段末
            int idx = 0;
            while (idx < n) {
                char c = text.charAt(idx);
                // Whitespace after the mark stays with the sentence; "好。 下" cuts after the space,
                // giving "好。 " and "下".
                if (isSentenceEnd(c)) {
                    int end = idx + 1;
                    while (end < n && Character.isWhitespace(text.charAt(end))) end++;
                    cuts.add(end);
                    idx = end;
                } else {
                    idx++;
                }
            }
        }
        return sliceByCuts(text, cuts);
    }

    /**
     * 硬切（最后手段）：累计字符数（含空白）达 threshold 且当前字符非空白时切一刀。逐 codePoint 处理，避免拆代理对。
     */
    private void hardCut(String text, int threshold, List<String> out) {
        // count includes whitespace but a cut only lands on non-whitespace, so each piece has at
        // most threshold non-whitespace characters. With threshold 3, "ab cd" gives "ab c" and
        // "d".
        int start = 0;
        int count = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int len = Character.charCount(cp);
            i += len;
            count++;
            if (!Character.isWhitespace(cp) && count >= threshold) {
                out.add(text.substring(start, i));
                start = i;
                count = 0;
            }
        }
        // Whatever follows the last cut becomes a final, possibly short, piece for pack and
        // mergeTail to absorb.
        if (start < text.length()) {
            out.add(text.substring(start));
        }
    }

    /** 把相邻单元贪心合并到不超过 threshold（顺序不变）。 */
    private List<String> pack(List<String> units, int threshold) {
        List<String> chunks = new java.util.ArrayList<>();
        StringBuilder current = new StringBuilder();
        int currentChars = 0;
        for (String unit : units) {
            int unitChars = nonWhitespaceLength(unit);
            // The currentChars > 0 check never flushes an empty or whitespace-only chunk; with
            // threshold 10, units of 6 and 5 become two chunks.
            if (currentChars > 0 && currentChars + unitChars > threshold) {
                chunks.add(current.toString());
                current.setLength(0);
                currentChars = 0;
            }
            current.append(unit);
            currentChars += unitChars;
        }
        if (current.length() > 0) {
            chunks.add(current.toString());
        }
        return chunks;
    }

    /** 尾片段过小（< 阈值 * TAIL_MERGE_RATIO）时并入前一段。 */
    private void mergeTail(List<String> chunks, int threshold) {
        if (chunks.size() < 2) return;
        // floor(5480 × 0.10) = 548; for threshold 5 the floor is 0, so max raises the minimum to
        // 1.
        int minTail = (int) Math.max(1, Math.floor(threshold * TAIL_MERGE_RATIO));
        String last = chunks.get(chunks.size() - 1);
        // Only the final chunk is checked, and only once.
        if (nonWhitespaceLength(last) < minTail) {
            String prev = chunks.get(chunks.size() - 2);
            chunks.set(chunks.size() - 2, prev + last);
            chunks.remove(chunks.size() - 1);
        }
    }

    /** 按切点边界把文本切为片段（切点为下一片段起点）。 */
    private List<String> sliceByCuts(String text, List<Integer> cuts) {
        List<String> units = new java.util.ArrayList<>(cuts.size() + 1);
        // Without cuts the whole text is one unit, which decompose treats as "go one level finer".
        if (cuts.isEmpty()) {
            units.add(text);
            return units;
        }
        int start = 0;
        for (Integer cut : cuts) {
            // Cuts equal to the current start are skipped, so no empty unit is produced.
            if (cut > start) {
                units.add(text.substring(start, cut));
                start = cut;
            }
        }
        if (start < text.length()) {
            units.add(text.substring(start));
        }
        return units;
    }

    /** 摘要：取前 {@value #SUMMARY_LENGTH} 字符，折叠空白。 */
    private String buildSummary(String piece) {
        // Null or blank pieces give an empty summary.
        if (piece == null || piece.isBlank()) return "";
        // Runs of whitespace, including newlines, collapse to a single space.
        String line = piece.replaceAll("\\s+", " ").trim();
        if (line.codePointCount(0, line.length()) <= SUMMARY_LENGTH) {
            return line;
        }
        // offsetByCodePoints keeps surrogate pairs whole; with the ellipsis added, a summary can
        // reach 161 code points.
        return line.substring(0, line.offsetByCodePoints(0, SUMMARY_LENGTH)) + "…";
    }

    /**
     * Compares single chars, so only these full-width and ASCII marks end a sentence; text that
     * uses only '.' never splits here and falls through to hardCut.
     */
    private boolean isSentenceEnd(char c) {
        return c == '。' || c == '！' || c == '？' || c == '；' || c == '!' || c == '?' || c == ';' || c == '…';
    }
}
