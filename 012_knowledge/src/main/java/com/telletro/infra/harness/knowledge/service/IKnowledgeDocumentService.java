package com.telletro.infra.harness.knowledge.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.knowledge.dto.DocumentGrepDto;
import com.telletro.infra.harness.knowledge.dto.DocumentReadDto;
import com.telletro.infra.harness.knowledge.dto.DocumentStatsDto;
import com.telletro.infra.harness.knowledge.entity.KnowledgeDocumentEntity;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

/**
 * 知识库文档 服务接口
 *
 */
public interface IKnowledgeDocumentService extends IBaseService<KnowledgeDocumentEntity> {

    /**
     * 查询知识库下文档树（平铺返回）
     */
    List<KnowledgeDocumentEntity> tree(Long knowledgeId);

    /**
     * 查询文档树（轻量版）
     */
    List<KnowledgeDocumentEntity> treeLite(Long knowledgeId);

    /**
     * 知识库统计卡片
     *
     * @param knowledgeId 知识库 ID
     * @return 统计数据
     */
    DocumentStatsDto stats(Long knowledgeId);

    /**
     * 分页查询指定父节点下的直接子文档
     *
     * @param knowledgeId 知识库 ID
     * @param parentId    父文档 ID
     * @param keyword     标题搜索关键词
     * @param parseStatus 解析状态筛选
     * @param fileExt     文件类型后缀过滤
     * @param pageNo      页码
     * @param pageSize    每页条数
     * @return 子文档分页结果
     */
    IPage<KnowledgeDocumentEntity> pageDocs(Long knowledgeId, Long parentId, String keyword,
                                            String parseStatus, String fileExt, int pageNo, int pageSize);

    /**
     * 指定父节点下的直接子文档列表
     *
     * @param knowledgeId 知识库 ID
     * @param parentId    父文档 ID
     * @return 子文档列表
     */
    List<KnowledgeDocumentEntity> children(Long knowledgeId, Long parentId);

    /**
     * 重新索引指定文档
     *
     * @param docId 文档 ID
     * @return 处理的文档数
     */
    int reindex(Long docId);

    /**
     * 保存文档内容
     *
     * @param docId   文档 ID
     * @param content 文档内容
     * @return 是否成功
     */
    boolean saveContent(Long docId, String content);

    /**
     * 移动文档到 targetParentId 之下
     *
     * @param docId          待移动的文档 ID
     * @param targetParentId 目标父文档 ID
     * @param sortOrder      排序位置
     * @return 是否成功
     */
    boolean move(Long docId, Long targetParentId, Integer sortOrder);

    /**
     * 删除文档及其全部子孙
     *
     * @param docId 文档 id
     * @return 是否成功删除
     */
    boolean deleteRecursively(Long docId);

    /**
     * 同 {@link #deleteRecursively(Long)}，额外返回被删除的文档总数。
     */
    int deleteRecursivelyCount(Long docId);

    /**
     * 更新文档的正文内容、解析状态与进度
     */
    boolean updateContentAndStatus(Long docId, String content, String parseStatus, Integer parseProgress);

    /**
     * 更新文档解析状态
     */
    boolean updateParseStatus(Long docId, String parseStatus, String message);

    /**
     * 重置 PENDING 文档为 FAILED
     *
     * @return 重置数量
     */
    int resetPendingToFailed();

    /**
     * 判断同一知识库下是否已存在同名文档
     */
    boolean existsByFileName(Long knowledgeId, String fileName);

    /**
     * 把处理中但卡住超过 timeoutMinutes 的文档置为 FAILED
     *
     * @param timeoutMinutes 卡住判定阈值（分钟）
     * @return 处理数量
     */
    int failStaleProcessing(int timeoutMinutes);

    /**
     * 把文档落库并同步索引
     *
     * @param document 文档实体
     * @return 是否成功
     */
    boolean saveAndIndex(KnowledgeDocumentEntity document);

    /**
     * 分段读取文档内容
     *
     * @param docId   文档 ID
     * @param offset  起始位置
     * @param maxRead 最大读取量
     * @return 内容读取结果
     */
    DocumentReadDto readContent(Long docId, long offset, int maxRead);

    /**
     * 对文档做 grep（正则 + 上下文）
     *
     * @param docId         文档 ID
     * @param pattern       正则表达式
     * @param contextBefore 命中前上下文行数
     * @param contextAfter  命中后上下文行数
     * @param maxMatches    最大命中数
     * @return grep 结果
     */
    DocumentGrepDto grepContent(Long docId, String pattern,
                                int contextBefore, int contextAfter,
                                long maxMatches);
}
