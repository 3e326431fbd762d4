/*
 * A thin facade over search and index maintenance. Rebuild and reconcile go to the rebuild
 * service. Searches, counts and document lookups go to the sync service, with the caller's user,
 * organisation and scope passed through unchanged. Its own logic only guards searches against
 * blank keywords and null results.
 */
package com.telletro.infra.harness.knowledge.service.impl;

import com.telletro.infra.harness.knowledge.dto.SearchResultDto;
import com.telletro.infra.harness.knowledge.service.ISearchService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class SearchServiceImpl implements ISearchService {

    @Autowired
    private IndexSyncService indexSyncService;

    @Autowired
    private IndexRebuildService indexRebuildService;

    @Override
    public Map<String, Object> rebuildIndex() {
        return indexRebuildService.rebuildAll();
    }

    @Override
    public Map<String, Object> reconcileIndex() {
        return indexRebuildService.reconcile();
    }

    @Override
    public List<SearchResultDto> search(String keyword, Long knowledgeId, Long userId, Long orgId, String scope) {
        // The short form always passes a limit of 0 to the full overload.
        return search(keyword, knowledgeId, userId, orgId, scope, 0);
    }

    @Override
    public List<SearchResultDto> search(String keyword, Long knowledgeId, Long userId, Long orgId, String scope, int limit) {
        // A null, empty or whitespace-only keyword returns an empty list without calling the sync
        // service.
        if (!StringUtils.hasText(keyword)) {
            return new ArrayList<>();
        }
        List<SearchResultDto> result = indexSyncService.search(keyword, knowledgeId, userId, orgId, scope, limit);
        // A null result from the sync service becomes an empty list, so callers never get null
        // from this method.
        return result != null ? result : new ArrayList<>();
    }

    @Override
    public long getIndexCount(Long knowledgeId) {
        return indexSyncService.getIndexCount(knowledgeId);
    }

    @Override
    public com.telletro.infra.harness.knowledge.dto.SearchResultDto getDocumentContent(Long docId, Long userId, Long orgId, String scope) {
        return indexSyncService.getDocumentContent(docId, userId, orgId, scope);
    }
}
