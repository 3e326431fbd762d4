package com.telletro.infra.harness.knowledge.service;

import com.telletro.infra.harness.knowledge.dto.SearchResultDto;

import java.util.List;
import java.util.Map;

/**
 * 全文检索 / 元数据查询服务接口
 *
 */
public interface ISearchService {

    /**
     * 全文检索知识库文档
     *
     * @param query      检索词
     * @param knowledgeId  可选，指定知识库 ID
     * @param orgId      可选，按组织过滤
     * @param userId     发起查询的用户 ID
     * @param mode       检索模式
     * @return 检索结果列表
     */
    List<SearchResultDto> search(String query, Long knowledgeId, Long orgId, Long userId, String mode);

    /**
     * 全文检索知识库文档（指定 topK 条数）
     *
     * @param query      检索词
     * @param knowledgeId  可选，指定知识库 ID
     * @param orgId      可选，按组织过滤
     * @param userId     发起查询的用户 ID
     * @param mode       检索模式
     * @param topK       最多返回条数
     * @return 检索结果列表
     */
    List<SearchResultDto> search(String query, Long knowledgeId, Long orgId, Long userId, String mode, int topK);

    /**
     * 全量重建检索索引
     *
     * @return 重建统计
     */
    Map<String, Object> rebuildIndex();

    /**
     * 索引对账：清理索引中与 DB 不一致的条目。
     *
     * @return 对账统计
     */
    Map<String, Object> reconcileIndex();

    /**
     * 统计当前索引条目数
     *
     * @param knowledgeId 可选，指定知识库 ID
     * @return 索引条目数
     */
    long getIndexCount(Long knowledgeId);

    /**
     * 读取文档正文内容
     *
     * @param knowledgeId  可选，指定知识库 ID
     * @param orgId      可选，按组织过滤
     * @param userId     发起读取的用户 ID
     * @param documentId 文档标识
     * @return 文档内容结果
     */
    SearchResultDto getDocumentContent(Long knowledgeId, Long orgId, Long userId, String documentId);
}
