package com.telletro.infra.harness.knowledge.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.knowledge.entity.KnowledgeBaseEntity;

import java.util.List;

/**
 * 知识库 服务接口
 *
 */
public interface IKnowledgeBaseService extends IBaseService<KnowledgeBaseEntity> {

    /**
     * 查询用户可访问的知识库列表
     */
    List<KnowledgeBaseEntity> listAccessible(Long userId, Long orgId);

    /**
     * 校验用户对知识库是否有读权限
     */
    boolean checkRead(Long knowledgeId, Long userId, Long orgId);

    /**
     * 校验用户对知识库是否可编辑
     */
    boolean checkEdit(Long knowledgeId, Long userId);

    /**
     * 校验用户对知识库是否可管理
     */
    boolean checkManage(Long knowledgeId, Long userId);

    /**
     * 复制知识库
     *
     * @param knowledgeId 被复制的知识库 ID
     * @param userId 当前用户 ID
     * @return 新创建的（fork 后的）知识库
     */
    KnowledgeBaseEntity fork(Long knowledgeId, Long userId);
}
