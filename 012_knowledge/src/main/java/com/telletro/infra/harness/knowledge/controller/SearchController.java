/*
 * Exposes keyword search, index rebuild, reconcile and count, and whole-document retrieval, each
 * delegating directly to ISearchService and wrapping the result in AjaxResult. Search and document
 * retrieval pass the current user id and org id from CurrentAccountJwt along with the request. The
 * admin routes call the service with no user or org arguments.
 */
package com.telletro.infra.harness.knowledge.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;
import com.telletro.infra.common.web.adapter.rest.SuperController;
import com.telletro.infra.common.web.log.annotation.Log;
import com.telletro.infra.common.web.log.enums.BusinessType;
import com.telletro.infra.harness.knowledge.dto.SearchResultDto;
import com.telletro.infra.harness.knowledge.service.ISearchService;

import io.swagger.annotations.Api;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 知识库检索控制器
 *
 * <p>说明：
 * <ul>
 *   <li>{@code GET /api/infra/harness/knowledgeSearch/keyword} — 关键字检索。</li>
 *   <li>{@code POST /api/infra/harness/knowledgeSearch/admin/rebuild} — 重建索引。</li>
 *   <li>{@code GET /api/infra/harness/knowledgeSearch/admin/reconcile} — 索引对账。</li>
 * </ul>
 *
 */
@Slf4j
@Api(tags = "KnowledgeSearch")
@RestController
@RequestMapping("/api/infra/harness/knowledgeSearch")
public class SearchController extends SuperController {

    @Autowired
    private ISearchService searchService;

    /**
     * 关键字检索
     *
     * @param keyword     检索内容
     * @param knowledgeId 知识库ID (可选)
     * @param scope       范围, 默认 all
     */
    @GetMapping("/keyword")
    @Log(title = "知识库检索", businessType = BusinessType.SEARCH)
    public AjaxResult search(@RequestParam String keyword,
                             @RequestParam(required = false) Long knowledgeId,
                             @RequestParam(required = false, defaultValue = "all") String scope) {
        // The org id falls back to 0L when no account is present; knowledgeId may be null and
        // scope defaults to "all".
        long userId = CurrentAccountJwt.getUserId();
        Long orgId = getCurrentOrgId();

        return AjaxResult.success(searchService.search(keyword, knowledgeId, userId, orgId, scope));
    }

    /** 重建索引 */
    @PostMapping("/admin/rebuild")
    public AjaxResult rebuild() {
        return AjaxResult.success(searchService.rebuildIndex());
    }

    /** 索引对账 */
    @GetMapping("/admin/reconcile")
    public AjaxResult reconcile() {
        return AjaxResult.success(searchService.reconcileIndex());
    }

    /** 索引统计 */
    @GetMapping("/admin/stats")
    public AjaxResult stats(@RequestParam(required = false) Long knowledgeId) {
        // The count is wrapped in a one-entry map under "indexedCount"; a null knowledgeId is
        // passed through as given.
        return AjaxResult.success(Map.of("indexedCount", searchService.getIndexCount(knowledgeId)));
    }

    /**
     * 获取整个文档的内容
     */
    @GetMapping("/document/{docId}")
    public AjaxResult document(@PathVariable Long docId) {
        long userId = CurrentAccountJwt.getUserId();
        // Scope is fixed to "all" here. A null result yields a single error that covers both a
        // missing document and denied access.
        SearchResultDto dto = searchService.getDocumentContent(docId, userId, getCurrentOrgId(), "all");
        return dto != null ? AjaxResult.success(dto) : AjaxResult.error("文档不存在或无权访问");
    }

    /**
     * Returns 0L instead of null when no account is present, matching the fallback in
     * KnowledgeDocumentController.
     */
    private Long getCurrentOrgId() {
        ManagerAccountDto account = CurrentAccountJwt.get();
        return account != null ? account.getOrgId() : 0L;
    }
}
