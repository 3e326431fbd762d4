/*
 * Serves the REST endpoints for documents inside a knowledge base: the tree, stats, lazy children,
 * paged lists, detail, segments, reindex, save, edit, move, delete and file upload. Each handler
 * finds the knowledge base the request touches and gates it through checkRead or checkEdit, which
 * ask IKnowledgeBaseService using the current user from CurrentAccountJwt. Routes keyed by a
 * document or segment id load that record first, because its knowledgeId is needed for the check,
 * so a missing record is reported before any permission failure. Upload validates the file, stores
 * a temporary copy, saves a PENDING record, raises doc_count and hands parsing to
 * DocumentParseService.
 */
package com.telletro.infra.harness.knowledge.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.rest.BaseController;
import com.telletro.infra.harness.knowledge.dto.DocumentSegmentDto;
import com.telletro.infra.harness.knowledge.entity.KnowledgeBaseEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeDocumentEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeDocumentSegmentEntity;
import com.telletro.infra.harness.knowledge.service.DocumentParseService;
import com.telletro.infra.harness.knowledge.service.DocumentSegmentService;
import com.telletro.infra.harness.knowledge.service.IKnowledgeBaseService;
import com.telletro.infra.harness.knowledge.service.IKnowledgeDocumentService;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import io.swagger.annotations.Api;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文档管理控制器 — 极简树 + 分页文档 + 懒加载内容
 *
 * <p>核心接口：
 * <ul>
 *   <li>{@code GET /tree/{knowledgeId}} — 极简树</li>
 *   <li>{@code GET /pageDocs} — 分文档分页列表</li>
 *   <li>{@code GET /segments/{docId}} — 文档下轻量片段列表</li>
 *   <li>{@code GET /segment/{segmentId}} — 片段详情（含正文）</li>
 * </ul>
 */
@Slf4j
@Api(tags = "KnowledgeDocument")
@RestController
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@RequestMapping("/api/infra/harness/knowledgeDocument")
public class KnowledgeDocumentController extends BaseController<KnowledgeDocumentEntity, IKnowledgeDocumentService> {

    @Autowired
    private IKnowledgeDocumentService service;

    @Autowired
    private IKnowledgeBaseService knowledgeBaseService;

    @Autowired
    private DocumentParseService parseService;

    @Autowired
    private DocumentSegmentService segmentService;

    /**
     * Compared against the lowercased getExtension result, so "Report.PDF" matches "pdf"; a name
     * with no dot yields "", which is never in the set, so it is rejected.
     */
    private static final Set<String> ALLOWED_EXTENSIONS = new HashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "md", "csv", "html", "htm"));

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, computed in int (it fits) and widened to long; upload
     * rejects only sizes strictly greater than this.
     */
    private static final long MAX_FILE_SIZE = 100 * 1024 * 1024;

    /**
     * 极简树
     */
    @GetMapping("/tree/{knowledgeId}")
    public AjaxResult tree(@PathVariable Long knowledgeId) {
        if (!checkRead(knowledgeId)) return AjaxResult.error("无访问权限");
        return AjaxResult.success(service.treeLite(knowledgeId));
    }

    /** 知识库统计 */
    @GetMapping("/stats/{knowledgeId}")
    public AjaxResult stats(@PathVariable Long knowledgeId) {
        if (!checkRead(knowledgeId)) return AjaxResult.error("无访问权限");
        return AjaxResult.success(service.stats(knowledgeId));
    }

    /** 按父节点查询子节点（懒加载） */
    @GetMapping("/children/{knowledgeId}/{parentId}")
    public AjaxResult children(@PathVariable Long knowledgeId, @PathVariable Long parentId) {
        if (!checkRead(knowledgeId)) return AjaxResult.error("无访问权限");
        return AjaxResult.success(service.children(knowledgeId, parentId));
    }

    /**
     * 分文档分页列表
     */
    @GetMapping("/pageDocs")
    public AjaxResult pageDocs(@RequestParam Long knowledgeId,
                               @RequestParam(required = false) Long parentId,
                               @RequestParam(required = false) String keyword,
                               @RequestParam(required = false) String docType,
                               @RequestParam(required = false) String parseStatus,
                               @RequestParam(required = false, defaultValue = "1") int pageNum,
                               @RequestParam(required = false, defaultValue = "20") int pageSize) {
        // pageNum and pageSize default to 1 and 20 when absent and are passed on unchanged
        // together with the optional filters.
        if (!checkRead(knowledgeId)) return AjaxResult.error("无访问权限");
        return AjaxResult.success(service.pageDocs(knowledgeId, parentId, keyword, docType, parseStatus, pageNum, pageSize));
    }

    /** 文档详情 */
    @ResponseBody
    @GetMapping("detail/{id}")
    public AjaxResult detail(@PathVariable String id) {
        // The id is bound as a String so that a blank or non-numeric path value gives the
        // "document not found" error rather than a binding failure; parseId returns null for those
        // cases.
        Long docId = parseId(id);
        if (docId == null) return AjaxResult.error("文档不存在");
        KnowledgeDocumentEntity doc = service.getById(docId);
        if (doc == null) return AjaxResult.error("文档不存在");
        // Read access is judged by the stored document's knowledge base, so the check can only run
        // after the lookup.
        if (!checkRead(doc.getKnowledgeId())) return AjaxResult.error("无访问权限");
        return AjaxResult.success(doc);
    }

    /**
     * 文档下片段列表（轻量元数据，不含正文）
     */
    @GetMapping("/segments/{docId}")
    public AjaxResult segments(@PathVariable Long docId) {
        KnowledgeDocumentEntity doc = service.getById(docId);
        if (doc == null) return AjaxResult.error("文档不存在");
        if (!checkRead(doc.getKnowledgeId())) return AjaxResult.error("无访问权限");

        // The light list carries no body text; every DTO gets the list size as its total and null
        // content because withContent is false.
        List<KnowledgeDocumentSegmentEntity> list = segmentService.listLightByDoc(docId);
        int total = list.size();
        List<DocumentSegmentDto> data = new ArrayList<>(total);
        for (KnowledgeDocumentSegmentEntity seg : list) {
            data.add(toSegmentDto(seg, doc.getTitle(), total, false));
        }
        return AjaxResult.success(data);
    }

    /**
     * 单个片段详情（含正文）
     */
    @GetMapping("/segment/{segmentId}")
    public AjaxResult segment(@PathVariable Long segmentId) {
        KnowledgeDocumentSegmentEntity seg = segmentService.getById(segmentId);
        if (seg == null) return AjaxResult.error("片段不存在，请确认该文档已重建索引");
        if (!checkRead(seg.getKnowledgeId())) return AjaxResult.error("无访问权限");

        // The parent document may be absent, in which case the DTO gets a null title.
        KnowledgeDocumentEntity doc = service.getById(seg.getDocumentId());
        // total 取文档级 segment_count；若无则退回当前 seg.seq
        int total = (doc != null && doc.getSegmentCount() != null && doc.getSegmentCount() > 0)
                ? doc.getSegmentCount()
                : seg.getSeq();
        // Worked case: a segmentCount of 0 or null counts as absent, so a segment with seq 3
        // reports total 3.
        return AjaxResult.success(toSegmentDto(seg, doc == null ? null : doc.getTitle(), total, true));
    }

    /** 重建索引 */
    @PutMapping("/reindex/{id}")
    public AjaxResult reindex(@PathVariable Long id) {
        KnowledgeDocumentEntity doc = service.getById(id);
        if (doc == null) return AjaxResult.error("文档不存在");
        if (!checkEdit(doc.getKnowledgeId())) return AjaxResult.error("无编辑权限");
        // A negative count from the service is turned into the "document not found" error;
        // otherwise the count is the response data.
        int count = service.reindex(id);
        return count < 0 ? AjaxResult.error("文档不存在") : AjaxResult.success(count);
    }

    @Override
    @ResponseBody
    @PostMapping("save")
    public AjaxResult save(Model model, @RequestBody KnowledgeDocumentEntity entity) throws Exception {
        // Edit rights are checked against the knowledgeId sent in the body; null parentId, sort
        // and docType then default to 0L, 0 and "DOC" before saving.
        if (!checkEdit(entity.getKnowledgeId())) return AjaxResult.error("无编辑权限");
        if (entity.getParentId() == null) entity.setParentId(0L);
        if (entity.getSort() == null) entity.setSort(0);
        if (entity.getDocType() == null) entity.setDocType("DOC");
        service.save(entity);
        return ok();
    }

    @ResponseBody
    @PutMapping("/saveContent")
    public AjaxResult saveContent(@RequestBody KnowledgeDocumentEntity entity) {
        // The stored document is loaded by the body id so the edit check uses its saved
        // knowledgeId rather than any value in the body.
        KnowledgeDocumentEntity doc = service.getById(entity.getId());
        if (doc == null) return AjaxResult.error("文档不存在");
        if (!checkEdit(doc.getKnowledgeId())) return AjaxResult.error("无编辑权限");
        return toAjax(service.saveContent(entity.getId(), entity.getContent()));
    }

    @ResponseBody
    @PutMapping("/move")
    public AjaxResult move(@RequestBody KnowledgeDocumentEntity entity) {
        // As in saveContent, permission comes from the stored record; only id, parentId and sort
        // are taken from the body.
        KnowledgeDocumentEntity doc = service.getById(entity.getId());
        if (doc == null) return AjaxResult.error("文档不存在");
        if (!checkEdit(doc.getKnowledgeId())) return AjaxResult.error("无编辑权限");
        return toAjax(service.move(entity.getId(), entity.getParentId(), entity.getSort()));
    }

    @Override
    @ResponseBody
    @DeleteMapping("delete/{ids}")
    public AjaxResult delete(@PathVariable String ids) {
        // Two passes: the first checks edit rights on every id and aborts the whole request before
        // anything is deleted, so a mixed list such as "1,2,3" with one forbidden id deletes none.
        // Ids with no record are skipped in both passes. A non-numeric id makes Long.parseLong
        // throw during the first pass, also before any deletion.
        String[] idArr = ids.split(",");
        for (String id : idArr) {
            KnowledgeDocumentEntity doc = service.getById(Long.parseLong(id));
            if (doc != null && !checkEdit(doc.getKnowledgeId())) return AjaxResult.error("无编辑权限");
        }
        for (String id : idArr) {
            KnowledgeDocumentEntity doc = service.getById(Long.parseLong(id));
            if (doc != null) {
                service.deleteRecursively(Long.parseLong(id));
            }
        }
        return ok();
    }

    /** 上传文档文件 */
    @PostMapping("/uploadDoc")
    public AjaxResult uploadDoc(@RequestParam("file") MultipartFile file,
                                @RequestParam("knowledgeId") Long knowledgeId) {
        // Checks run in a fixed order: empty file, missing knowledgeId, size, extension, then edit
        // permission, then duplicate name. Size and type errors are therefore returned without
        // consulting permissions.
        if (file == null || file.isEmpty()) return AjaxResult.error("文件不能为空");
        if (knowledgeId == null) return AjaxResult.error("知识库ID不能为空");
        if (file.getSize() > MAX_FILE_SIZE) return AjaxResult.error("文件大小超过限制（最大100MB）");

        String fileName = file.getOriginalFilename();
        String fileExt = getExtension(fileName);
        if (!ALLOWED_EXTENSIONS.contains(fileExt)) {
            return AjaxResult.error("不支持的文件类型: " + fileExt + "，支持: " + String.join(", ", ALLOWED_EXTENSIONS));
        }
        if (!checkEdit(knowledgeId)) return AjaxResult.error("无上传权限");

        // Duplicate detection is by exact file name within the same knowledge base.
        if (service.existsByFileName(knowledgeId, fileName)) {
            return AjaxResult.error("同名文件已存在: " + fileName + "，请先删除或重命名后再上传");
        }

        // The file is written to a temporary path before any database record exists; a write
        // failure returns an error and leaves no record or count change. Missing parent
        // directories are created first.
        String tempFilePath = DocumentParseService.generateTempFilePath(fileName);
        try {
            File tempFile = new File(tempFilePath);
            File parentDir = tempFile.getParentFile();
            if (!parentDir.exists()) parentDir.mkdirs();
            file.transferTo(tempFile);
        } catch (IOException e) {
            log.error("保存临时文件失败: fileName={}", fileName, e);
            return AjaxResult.error("文件上传失败: " + e.getMessage());
        }

        // The title is the name up to the last dot, so "a.b.pdf" gets title "a.b" and fileExt
        // "pdf".
        KnowledgeDocumentEntity doc = new KnowledgeDocumentEntity();
        doc.setKnowledgeId(knowledgeId);
        doc.setParentId(0L);
        doc.setTitle(getFileNameWithoutExt(fileName));
        doc.setFileName(fileName);
        doc.setFileSize(file.getSize());
        doc.setFileExt(fileExt);
        doc.setDocType("FILE");
        doc.setParseStatus("PENDING");
        doc.setSort(0);
        doc.setWordCount(0);
        service.save(doc);
        // doc_count is raised only after the record is saved.
        updateDocCount(knowledgeId, 1);

        // doc.getId() is read after save has run; parsing is submitted with the temporary path,
        // and the response returns the record while its status is still PENDING.
        parseService.submitParse(doc.getId(), tempFilePath, fileName);
        log.info("文档上传成功: knowledgeId={}, docId={}, fileName={}", knowledgeId, doc.getId(), fileName);
        return AjaxResult.success(doc);
    }

    @Override
    public IKnowledgeDocumentService getFeign() {
        return this.service;
    }

    // ===== private helpers =====

    private boolean checkRead(Long knowledgeId) {
        // Read checks pass both user and org id; the org falls back to 0L when no account is
        // present.
        long userId = CurrentAccountJwt.getUserId();
        Long orgId = getCurrentOrgId();
        return knowledgeBaseService.checkRead(knowledgeId, userId, orgId);
    }

    /**
     * Edit checks pass only the user id, unlike checkRead.
     */
    private boolean checkEdit(Long knowledgeId) {
        long userId = CurrentAccountJwt.getUserId();
        return knowledgeBaseService.checkEdit(knowledgeId, userId);
    }

    private Long getCurrentOrgId() {
        ManagerAccountDto account = CurrentAccountJwt.get();
        return account != null ? account.getOrgId() : 0L;
    }

    /**
     * All metadata fields are copied from the segment; body text is included only when withContent
     * is true, which keeps the list endpoint light.
     */
    private DocumentSegmentDto toSegmentDto(KnowledgeDocumentSegmentEntity seg, String docTitle, int total, boolean withContent) {
        DocumentSegmentDto dto = new DocumentSegmentDto();
        dto.setSegmentId(seg.getId());
        dto.setDocumentId(seg.getDocumentId());
        dto.setKnowledgeId(seg.getKnowledgeId());
        dto.setDocTitle(docTitle);
        dto.setSeq(seg.getSeq());
        dto.setTotal(total);
        dto.setTitle(seg.getTitle());
        dto.setWordCount(seg.getWordCount());
        dto.setCharStart(seg.getCharStart());
        dto.setCharEnd(seg.getCharEnd());
        dto.setSummary(seg.getSummary());
        dto.setContent(withContent ? seg.getContent() : null);
        return dto;
    }

    /** 容错 id 解析：空值或非法值返回 null */
    private Long parseId(String id) {
        // Surrounding spaces are trimmed, so " 42 " parses to 42, while "abc" or "" give null.
        if (id == null || id.isBlank()) return null;
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The increment is done in SQL as doc_count + delta rather than by reading and writing back a
     * value, so concurrent uploads each add their own delta.
     */
    private void updateDocCount(Long knowledgeId, int delta) {
        LambdaUpdateWrapper<KnowledgeBaseEntity> uw = new LambdaUpdateWrapper<>();
        uw.eq(KnowledgeBaseEntity::getId, knowledgeId)
                .setSql("doc_count = doc_count + " + delta);
        knowledgeBaseService.update(uw);
    }

    /**
     * Takes the text after the last dot, lowercased: "archive.tar.GZ" gives "gz", and "file."
     * gives "".
     */
    private String getExtension(String fileName) {
        if (fileName != null && fileName.contains(".")) {
            return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Cuts at the last dot; a name without a dot, or null, is returned unchanged.
     */
    private String getFileNameWithoutExt(String fileName) {
        if (fileName != null && fileName.contains(".")) {
            return fileName.substring(0, fileName.lastIndexOf('.'));
        }
        return fileName;
    }
}
