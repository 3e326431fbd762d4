/*
 * Exposes four knowledge tools to the copilot: list the bases a user can access, keyword search
 * across bases, literal grep inside one document, and paged reading of a document's plain text.
 * Each tool replaces missing or non-positive numeric arguments with defaults, cuts them to caps,
 * calls the injected search, base or document service, and renders a text reply for the model.
 * List and search pass operatorId and orgId straight to the services. Grep and read fetch the
 * document first, then run checkDocRead on its owning base before returning anything. supports
 * gates every tool on all three services being present and an operator id existing, so the tool
 * methods never null-check the services.
 */
package com.telletro.infra.harness.copilot.tools.knowledge;

import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.knowledge.dto.DocumentGrepDto;
import com.telletro.infra.harness.knowledge.dto.DocumentReadDto;
import com.telletro.infra.harness.knowledge.dto.SearchResultDto;
import com.telletro.infra.harness.knowledge.entity.KnowledgeBaseEntity;
import com.telletro.infra.harness.knowledge.service.IKnowledgeBaseService;
import com.telletro.infra.harness.knowledge.service.IKnowledgeDocumentService;
import com.telletro.infra.harness.knowledge.service.ISearchService;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.CopilotToolSupport;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;
import com.telletro.infra.harness.toolkit.ToolReference;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 知识库工具套件。
 *
 * <p>暴露 4 把工具：
 * <ol>
 *   <li>{@code knowledge_base_list}      —— 列当前用户可访问的知识库（ID/名称/可见性/文档数/描述），</li>
 *   <li>{@code knowledge_base_search}    —— 按关键词检索（传 knowledge_id 限定单库/不传检索全部可见库），</li>
 *   <li>{@code knowledge_document_grep}  —— 在单篇文档正文内定位关键词，</li>
 *   <li>{@code knowledge_document_read}  —— 按 docId 分页读取单篇文档纯文本正文。</li>
 * </ol>
 *
 * <p>治理：
 * <ul>
 *   <li>鉴权：复用 IKnowledgeBaseService.checkRead / listAccessible；
 *       检索按 operatorId 交给 ISearchService；grep/read 按文档所属知识库做 checkRead 拦截；</li>
 *   <li>限流：read 单次字符数上限；search 的 top_k 上限；grep 命中数与上下文半径上限。</li>
 * </ul>
 */
@Slf4j
@CopilotToolProvider(
        category = "knowledge",
        categoryLabel = "知识库域",
        categoryDesc = "知识库检索与正文读取。适用：用户提问涉及已归档文档、制度手册、项目资料，或明确要求查某个知识库时",
        trust = "external"
)
public class CopilotKnowledgeToolProvider implements CopilotToolSupport {

    /** search 默认 top_k。 */
    private static final int DEFAULT_TOP_K = 20;
    /** search top_k 上限（超出截到此值，防大结果集）。 */
    private static final int MAX_TOP_K = 50;
    /** read 默认单次读取字符数。 */
    private static final int DEFAULT_READ_LENGTH = 8000;
    /** read 单次字符数硬上限（限流）。 */
    private static final int MAX_READ_LENGTH = 20000;
    /** grep 默认最多返回的命中处数。 */
    private static final int DEFAULT_MAX_MATCHES = 20;
    /** grep 命中数硬上限（防结果膨胀）。 */
    private static final int MAX_MATCHES_LIMIT = 50;
    /** grep 每条命中前后拼接的上下文字符数。 */
    private static final int DEFAULT_CONTEXT_RADIUS = 120;
    /**
     * Cap for context_radius; a request of 1000 is cut to 400.
     */
    private static final int MAX_CONTEXT_RADIUS = 400;
    /** 命中输出提示用的展开建议：建议模型从命中处前移的字符数与展开的读取长度。 */
    private static final int GREP_EXPAND_BEFORE = 200;
    /**
     * Used only in the suggested follow-up read printed under each grep hit, never in the grep
     * itself: a hit at 150 suggests start=max(0, 150-200)=0 with length=4000.
     */
    private static final int GREP_EXPAND_LENGTH = 4000;
    /** list 最多列多少个（防上下文膨胀；超出提示用关键词检索）。 */
    private static final int MAX_LIST_SIZE = 50;

    /**
     * Optional injection leaves the field null when no bean exists; supports then returns false,
     * which is why the tool methods dereference these services directly.
     */
    @Autowired(required = false)
    private ISearchService searchService;

    @Autowired(required = false)
    private IKnowledgeBaseService knowledgeBaseService;

    @Autowired(required = false)
    private IKnowledgeDocumentService documentService;

    /** 无操作者上下文 → 不可用（无法做鉴权/可见库过滤）。 */
    @Override
    public boolean supports(Object context) {
        // Any missing service disables the whole provider rather than individual tools.
        if (searchService == null || knowledgeBaseService == null || documentService == null) {
            return false;
        }
        // The cast assumes the framework passes a CopilotToolContext; any other type throws
        // ClassCastException.
        CopilotToolContext ctx = (CopilotToolContext) context;
        // 知识库鉴权强依赖 operatorId
        return ctx.getOperatorId() != null;
    }

    // ==================== 工具 1：列知识库 ====================

    @CopilotTool(displayName = "列出知识库",
            parallelSafe = "true",
            description = """
            列出当前用户可访问的知识库（ID / 名称 / 描述 / 文档数）。
            访问知识库相关问题前若不知道具体库 ID，先调用本工具拿到清单，再传给 knowledge_base_search 限定检索范围；
            不带 knowledge_id 直接检索时也会覆盖全部可见库，因此不必先调本工具。""")
    public ToolCallResult knowledge_base_list(CopilotToolContext ctx) {
        // Null and empty results are treated alike and end early with a plain success message
        // rather than a failure.
        List<KnowledgeBaseEntity> bases =
                knowledgeBaseService.listAccessible(ctx.getOperatorId(), ctx.getOrgId());
        if (bases == null || bases.isEmpty()) {
            return ToolCallResult.success("当前用户没有可访问的知识库。");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("可访问的知识库（共 ").append(bases.size()).append(" 个）：\n\n");
        sb.append("| 知识库 ID | 名称 | 可见性 | 文档数 | 描述 |\n");
        sb.append("|-----------|------|--------|--------|------|\n");
        // The counter is incremented before the comparison, so rows 1 through 50 are written and
        // the 51st base triggers the note; with 60 bases the header still says 60 while 50 rows
        // are shown.
        int no = 0;
        for (KnowledgeBaseEntity kb : bases) {
            if (++no > MAX_LIST_SIZE) {
                sb.append("\n（仅列出前 ").append(MAX_LIST_SIZE).append(" 个，其余请用关键词检索定位）\n");
                break;
            }
            // The description goes through oneLine so embedded newlines or "-" placeholders keep
            // the markdown row on one line; a null doc count prints 0.
            sb.append("| ").append(kb.getId())
              .append(" | ").append(nullToEmpty(kb.getKnowledgeName()))
              .append(" | ").append(visibilityLabel(kb.getVisibility()))
              .append(" | ").append(kb.getDocCount() == null ? 0 : kb.getDocCount().intValue())
              .append(" | ").append(oneLine(kb.getDescription()))
              .append(" |\n");
        }
        sb.append("\n用 knowledge_base_search({ keyword: \"关键词\", knowledge_id: 知识库ID }) 在指定库内检索。");
        return ToolCallResult.success(sb.toString());
    }

    // ==================== 工具 2：检索（摘要清单） ====================

    @CopilotTool(displayName = "检索知识库",
            parallelSafe = "true",
            description = """
            在知识库内按关键词做全文检索，返回命中内容清单（引用编号 / 标题 / docId / 所属知识库 / 命中摘要 / 相关性分数）。
            这是获取文档内容的入口：先用本工具定位到具体文档，再视摘要是否足够决定是否需要
            knowledge_document_grep 定位段落或 knowledge_document_read 展开正文。
            长文档已按片段分片索引，命中可能是文档中的某个片段（带 segmentId 与「片段 k/n」）而不是整篇；
            引用到片段时，结论范围只能限于该片段，不得外扩为整篇文档的立场，
            需要整篇上下文时按结果里的 docId 调 knowledge_document_read。
            检索结果只包含用户有权访问的文档，不可见的文档不会出现在结果里。

            每条结果以 [citation:n] 编号，回答中用到某条内容时，必须在对应句末保留 [citation:n] 标注出处。

            示例：knowledge_base_search({ keyword: "报销流程", top_k: 10 })""")
    public ToolCallResult knowledge_base_search(
            CopilotToolContext ctx,
            @ToolParam(name = "keyword", value = "检索关键词") String keyword,
            @ToolParam(name = "knowledge_id", value = "限定知识库ID（可选，不传则检索全部可见库）",
                    required = false) Long knowledgeId,
            @ToolParam(name = "top_k", value = "最多返回条数（默认 20，上限 50）",
                    required = false) Integer topK,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。"
                                + "不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。",
                    required = true) String purpose) {

        if (keyword == null || keyword.isBlank()) {
            return ToolCallResult.failure("keyword 不能为空");
        }
        // Null, 0 or negative top_k gives 20; 80 gives 50; 10 stays 10.
        int limit = (topK == null || topK <= 0) ? DEFAULT_TOP_K : Math.min(topK, MAX_TOP_K);

        // The keyword is trimmed for the search, but the not-found message below echoes it
        // untrimmed; a null knowledgeId is passed through unchanged.
        List<SearchResultDto> hits = searchService.search(
                keyword.trim(), knowledgeId, ctx.getOperatorId(), ctx.getOrgId(), "all", limit);

        if (hits == null || hits.isEmpty()) {
            return ToolCallResult.success("未检索到与「" + keyword + "」相关的内容。"
                    + "建议：换更短或更通用的关键词重试；或用 knowledge_base_list 确认知识库是否在可见范围内。");
        }

        // 结构化引用数组：与正文 [citation:n] 编号一一对应
        List<ToolReference> references = new ArrayList<>(hits.size());
        StringBuilder sb = new StringBuilder();
        sb.append("检索到 ").append(hits.size()).append(" 条命中内容：\n\n");
        // Citation numbers start at 1 and follow hit order; references are appended in the same
        // order, so [citation:n] always matches references.get(n-1).
        int no = 1;
        for (SearchResultDto hit : hits) {
            int citation = no++;
            // 有 segmentId 的是长文分片命中；否则按整篇文档处理，片段字段全部置空
            boolean segmented = hit.getSegmentId() != null;
            // Computed once so the structured reference and the rendered text carry the same
            // label.
            String label = segmented ? segmentLabel(hit) : null;
            // For whole-document hits the segment fields are forced to null even if the DTO
            // carries values, so consumers can use segmentId == null as the whole-document signal.
            references.add(ToolReference.ofKnowledge(hit.getDocId(), hit.getTitle(),
                    hit.getKnowledgeId(), hit.getKnowledgeName(), oneLine(hit.getFragment()),
                    segmented ? hit.getSegmentId() : null, segmented ? hit.getSegmentNo() : null,
                    segmented ? hit.getSegmentTotal() : null, label));
            sb.append("[citation:").append(citation).append("] ").append(nullToEmpty(hit.getTitle()));
            if (segmented) {
                sb.append("（").append(label).append("）");
            }
            sb.append("\n");
            sb.append("    docId=").append(hit.getDocId());
            if (segmented) {
                sb.append(" | segmentId=").append(hit.getSegmentId())
                  .append(" | ").append(label);
                // The character range is printed only when both ends are present; a half-filled
                // range is omitted entirely.
                if (hit.getCharStart() != null && hit.getCharEnd() != null) {
                    sb.append(" | 整篇正文区间 ").append(hit.getCharStart())
                      .append("-").append(hit.getCharEnd());
                }
            }
            sb.append(" | 知识库：").append(nullToEmpty(hit.getKnowledgeName()))
              .append("（ID: ").append(hit.getKnowledgeId()).append("）")
              .append(" | 类型: ").append(nullToEmpty(hit.getDocType()));
            // Rendered with three decimals; a null score drops the field instead of printing
            // "null".
            if (hit.getRankingScore() != null) {
                sb.append(" | 相关性: ").append(String.format("%.3f", hit.getRankingScore()));
            }
            sb.append("\n");
            sb.append("    摘要：").append(oneLine(hit.getFragment())).append("\n\n");
        }
        sb.append("提示：以上为命中内容摘要（长文只给到命中的片段）。摘要不足以回答时，")
          .append("用 knowledge_document_grep({ doc_id: 文档ID, keyword: \"关键词\" }) 在篇内定位，")
          .append("或用 knowledge_document_read({ doc_id: 文档ID }) 读整篇正文；")
          .append("引用某条内容时保留其 [citation:n] 角标（续读同一篇文档不产生新编号，沿用原编号）。")
          .append("引用已可精确到片段，表述范围不得大于所引片段。");
        // The reference list travels beside the text, so the two must stay in the same order.
        return ToolCallResult.successWithReferences(sb.toString(), references);
    }

    /** 命中的片段定位词：优先采用 segmentLabel，缺失时按序号+总数兜底。 */
    private String segmentLabel(SearchResultDto hit) {
        // Fallback chain: a non-blank label is used as is; otherwise segmentNo 3 with total 7
        // gives "片段 3/7", total null gives "片段 3", and segmentNo null gives "片段".
        String label = hit.getSegmentLabel();
        if (label != null && !label.isBlank()) {
            return label;
        }
        if (hit.getSegmentNo() == null) {
            return "片段";
        }
        return hit.getSegmentTotal() == null
                ? "片段 " + hit.getSegmentNo()
                : "片段 " + hit.getSegmentNo() + "/" + hit.getSegmentTotal();
    }

    /**
     * 文档归属权限校验（grep/read 共用）：文档未归属任何知识库时无法判定权限，直接拒绝；
     * 归属库不可读返回拒绝文案，可读返回 null 放行。
     */
    private String checkDocRead(Long knowledgeId, CopilotToolContext ctx) {
        // Returns null to allow; callers treat any non-null value as the denial message to return
        // as a failure.
        if (knowledgeId == null) {
            return "文档未归属任何知识库，无法判定权限";
        }
        // Runs against the base id taken from the fetched document, not from caller input, so a
        // guessed doc_id can't bypass the base's read rule.
        if (!knowledgeBaseService.checkRead(knowledgeId, ctx.getOperatorId(), ctx.getOrgId())) {
            return "无权访问该文档所属知识库(knowledgeId=" + knowledgeId + ")";
        }
        return null;
    }

    /** 解析 docId：非法返回 null（调用方统一映射为失败文案）。 */
    private Long parseDocId(String docId) {
        // Null, blank, non-numeric or out-of-long-range ids all collapse to null, so callers need
        // only one invalid-id message.
        if (docId == null || docId.isBlank()) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed first, so " 123 " parses as 123.
            return Long.parseLong(docId.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ==================== 工具 3：文档内检索（grep） ====================

    @CopilotTool(displayName = "文档内检索",
            parallelSafe = "true",
            description = """
            在单篇文档正文内检索关键词（字面量匹配、忽略大小写，不支持正则），返回命中位置与上下文片段。
            适用于正文很长、只想定位某处细节的场景：先 grep 拿到字符区间，
            再按结果里给出的 start/length 调用 knowledge_document_read 展开阅读。

            示例：knowledge_document_grep({ docId: "123", keyword: "差旅费" })""")
    public ToolCallResult knowledge_document_grep(
            CopilotToolContext ctx,
            @ToolParam(name = "doc_id", value = "文档ID（来自 knowledge_base_search）") String docId,
            @ToolParam(name = "keyword", value = "要定位的关键词") String keyword,
            @ToolParam(name = "max_matches", value = "最多返回命中数（默认 20，上限 50）",
                    required = false) Integer maxMatches,
            @ToolParam(name = "context_radius", value = "每条命中前后截取的上下文字符数（默认 120，上限 400）",
                    required = false) Integer contextRadius,
            @ToolParam(name = "start", value = "从该字符位置开始扫描（正文过长需续扫时传回上次的 next_start）",
                    required = false) Long start,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。"
                                + "不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。",
                    required = true) String purpose) {

        // The doc id is validated before the keyword, so a call missing both reports the doc_id
        // error.
        Long id = parseDocId(docId);
        if (id == null) {
            return ToolCallResult.failure("参数 doc_id 无效，请先用 knowledge_base_search 获取文档ID");
        }
        if (keyword == null || keyword.isBlank()) {
            return ToolCallResult.failure("keyword 不能为空");
        }
        // Same clamp pattern as top_k: null or non-positive gives 20, anything above 50 is cut to
        // 50.
        int matches = (maxMatches == null || maxMatches <= 0)
                ? DEFAULT_MAX_MATCHES : Math.min(maxMatches, MAX_MATCHES_LIMIT);
        int radius = (contextRadius == null || contextRadius <= 0)
                ? DEFAULT_CONTEXT_RADIUS : Math.min(contextRadius, MAX_CONTEXT_RADIUS);
        // A negative or missing start begins the scan at offset 0.
        long from = (start == null || start < 0) ? 0 : start;

        // The service call has to come before the permission check because the owning knowledgeId
        // is only known from its result; nothing from it reaches the caller until the check
        // passes.
        DocumentGrepDto result = documentService.grepContent(id, keyword.trim(), matches, radius, from);
        if (result == null) {
            return ToolCallResult.failure("文档不存在或已被删除(docId=" + id + ")");
        }
        String denied = checkDocRead(result.getKnowledgeId(), ctx);
        if (denied != null) {
            return ToolCallResult.failure(denied);
        }
        // The folder check follows the permission check, so a user without rights to the base gets
        // the denial even for a folder node.
        if ("FOLDER".equals(result.getDocType())) {
            return ToolCallResult.failure("该节点是目录，没有正文；请用 knowledge_base_search 检索其下的具体文档");
        }
        // An empty body is reported as a failure, with a parse-status hint appended when one
        // applies.
        if (result.getTotalChars() <= 0) {
            return ToolCallResult.failure("文档正文为空" + parseStatusHint(result.getParseStatus()));
        }
        return ToolCallResult.success(formatGrepResult(result));
    }

    // ==================== 工具 4：读文档正文 ====================

    @CopilotTool(displayName = "读取文档",
            parallelSafe = "true",
            description = """
            按 docId 分页读取单篇文档的纯文本正文（默认一次 8000 字符，上限 20000）。
            返回结果会给出正文总长度与是否还有后续内容；继续读取请把上次返回的 end 作为 start 传入。
            若只关心文档中的某处表述，优先用 knowledge_document_grep 定位后再按命中区间展开，
            避免连续多次读取把整篇正文灌进上下文。

            示例：knowledge_document_read({ doc_id: "123" })""")
    public ToolCallResult knowledge_document_read(
            CopilotToolContext ctx,
            @ToolParam(name = "doc_id", value = "文档ID（来自 knowledge_base_search）") String docId,
            @ToolParam(name = "start", value = "起始字符位置（默认 0，续读时传上次的 end）",
                    required = false) Long start,
            @ToolParam(name = "length", value = "本次读取字符数（默认 8000，上限 20000）",
                    required = false) Integer length,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。"
                                + "不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。",
                    required = true) String purpose) {

        Long id = parseDocId(docId);
        if (id == null) {
            return ToolCallResult.failure("参数 doc_id 无效，请先用 knowledge_base_search 获取文档ID");
        }
        long from = (start == null || start < 0) ? 0 : start;
        // Same clamping as grep: length 30000 becomes 20000, and null or 0 becomes 8000.
        int len = (length == null || length <= 0) ? DEFAULT_READ_LENGTH : Math.min(length, MAX_READ_LENGTH);

        DocumentReadDto doc = documentService.readContent(id, from, len);
        if (doc == null) {
            return ToolCallResult.failure("文档不存在或已被删除(docId=" + id + ")");
        }
        // 防越权：docId 必须落在用户可读的知识库内
        String denied = checkDocRead(doc.getKnowledgeId(), ctx);
        if (denied != null) {
            return ToolCallResult.failure(denied);
        }
        // Checked after authorization, in the same order as grep, so both tools answer identically
        // for an unreadable folder.
        if ("FOLDER".equals(doc.getDocType())) {
            return ToolCallResult.failure("该节点是目录，没有正文；请用 knowledge_base_search 检索其下的具体文档");
        }
        // 空正文 → 返回解析状态提示（如尚未解析完/解析失败），而非空壳成功
        if (doc.getTotalChars() <= 0) {
            return ToolCallResult.failure("文档正文为空" + parseStatusHint(doc.getParseStatus()));
        }
        return ToolCallResult.success(formatReadResult(doc));
    }

    // ==================== 渲染 ====================

    private String formatReadResult(DocumentReadDto doc) {
        // The reply header uses the start and end reported by the service, which may differ from
        // the requested offsets, so continuation relies on the returned end.
        StringBuilder sb = new StringBuilder();
        sb.append("文档标题：").append(nullToEmpty(doc.getTitle())).append("\n");
        sb.append("知识库：").append(nullToEmpty(doc.getKnowledgeName()))
          .append("（ID: ").append(doc.getKnowledgeId()).append("）\n");
        sb.append("文档ID：").append(doc.getDocId()).append("\n");
        sb.append("正文总长度：").append(doc.getTotalChars()).append(" 字符（纯文本）\n");
        sb.append("当前范围：").append(doc.getStart()).append(" - ").append(doc.getEnd()).append("\n");
        // When more text remains, the hint tells the model to pass end as the next start, matching
        // the tool description's paging rule.
        if (doc.isHasMore()) {
            sb.append("是否还有更多：是（剩余 ").append(doc.getRemainingChars())
              .append(" 字符，继续读取请传 start=").append(doc.getEnd()).append("）\n");
        } else {
            sb.append("是否还有更多：否（已读取到文档末尾）\n");
        }
        sb.append("\n正文内容：\n").append(doc.getContent());
        return sb.toString();
    }

    /**
     * Renders either a no-hit notice or numbered hits, each followed by a ready-made read call
     * that widens the view around the match.
     */
    private String formatGrepResult(DocumentGrepDto result) {
        StringBuilder sb = new StringBuilder();
        sb.append("在文档《").append(nullToEmpty(result.getTitle()))
          .append("》正文中检索「").append(result.getKeyword()).append("」\n");
        sb.append("文档ID：").append(result.getDocId())
          .append(" | 正文总长度：").append(result.getTotalChars()).append(" 字符")
          .append(" | 本次已扫描至 ").append(result.getScannedTo()).append(" 字符\n");
        // With no hits, hasMoreMatches means only part of the body was scanned, so nextStart is
        // offered for resuming rather than declaring the keyword absent.
        if (result.getHits() == null || result.getHits().isEmpty()) {
            sb.append("\n未命中该关键词。");
            if (result.isHasMoreMatches()) {
                sb.append("（仅扫描了部分正文，可传 start=")
                  .append(result.getNextStart()).append(" 继续扫描）\n");
            }
            sb.append("建议：换个关键词，或用 knowledge_base_search 在知识库内检索相关内容。");
            // trim drops the trailing newline left by the partial-scan branch.
            return sb.toString().trim();
        }
        // The count comes from matchCount as reported by the service, while the bracketed numbers
        // are assigned locally from 1 in hit order.
        sb.append("命中 ").append(result.getMatchCount()).append(" 处：\n\n");
        int no = 1;
        for (DocumentGrepDto.GrepHit hit : result.getHits()) {
            sb.append("【").append(no++).append("】字符区间 ")
              .append(hit.getStart()).append(" - ").append(hit.getEnd()).append("\n");
            sb.append(hit.getSnippet()).append("\n");
            // 给出展开建议：按命中处前移 GREP_EXPAND_BEFORE 字符起算
            long expandStart = Math.max(0, hit.getStart() - GREP_EXPAND_BEFORE);
            sb.append("展开阅读：knowledge_document_read(doc_id=\"").append(result.getDocId())
              .append("\", start=").append(expandStart)
              .append(", length=").append(GREP_EXPAND_LENGTH).append(")\n\n");
        }
        // The tail note tells the model whether to resume from nextStart or treat the scan as
        // complete.
        if (result.isHasMoreMatches()) {
            sb.append("（还有命中未列出，续扫请传 start=")
              .append(result.getNextStart()).append("）");
        } else {
            sb.append("（已扫描完正文全部范围）");
        }
        return sb.toString().trim();
    }

    /** 空正文时按解析状态给可操作提示（成功/未填写时返回空串）。 */
    private String parseStatusHint(String parseStatus) {
        // SUCCESS or an absent status adds nothing, so the failure reads only "文档正文为空".
        if (parseStatus == null || parseStatus.isBlank() || "SUCCESS".equals(parseStatus)) {
            return "";
        }
        // These three statuses share a retry-later hint because the text may appear once
        // processing ends.
        if ("PENDING".equals(parseStatus) || "PROCESSING".equals(parseStatus)
                || "INDEXING".equals(parseStatus)) {
            return "（解析状态：" + parseStatus + "，文档仍在解析或索引中，请稍后重试）";
        }
        if ("FAILED".equals(parseStatus)) {
            return "（解析状态：FAILED，文档解析失败，无可用正文）";
        }
        // Any other status is shown raw without interpretation.
        return "（解析状态：" + parseStatus + "）";
    }

    /**
     * Unrecognized visibility values are printed as is, and null becomes an empty cell.
     */
    private String visibilityLabel(String visibility) {
        if ("PUBLIC".equals(visibility)) return "公开";
        if ("ORGANIZATION".equals(visibility)) return "组织内";
        if ("PRIVATE".equals(visibility)) return "私有";
        return nullToEmpty(visibility);
    }

    private String oneLine(String text) {
        if (text == null || text.isBlank()) {
            return "-";
        }
        // Collapses every whitespace run, newlines included, into one space so snippets and
        // descriptions fit in a single table cell or line; null or blank input gives "-".
        return text.replaceAll("\\s+", " ").trim();
    }

    /**
     * Keeps "null" out of rendered titles and names.
     */
    private String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
