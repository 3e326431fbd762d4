package com.telletro.infra.harness.knowledge.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.knowledge.entity.KnowledgeMemberEntity;

import java.util.List;

/**
 * 知识库成员 服务接口
 *
 */
public interface IKnowledgeMemberService extends IBaseService<KnowledgeMemberEntity> {

    /**
     * 知识库成员列表查询
     *
     * @param knowledgeId 知识库 ID
     * @return 成员列表
     */
    List<KnowledgeMemberEntity> listByKnowledgeId(Long knowledgeId);

    /**
     * 邀请成员
     *
     * @param knowledgeId     知识库 ID
     * @param userId          被邀请用户 ID
     * @param role            角色
     * @param invitedBy       邀请人 ID
     * @return 是否成功
     */
    boolean invite(Long knowledgeId, Long userId, String role, Long invitedBy);

    /**
     * 移除成员
     *
     * @param knowledgeId 知识库 ID
     * @param userId      成员用户 ID
     * @return 是否成功
     */
    boolean removeMember(Long knowledgeId, Long userId);

    /**
     * 更新成员角色
     *
     * @param knowledgeId 知识库 ID
     * @param userId      成员用户 ID
     * @param role        新角色
     * @return 是否成功
     */
    boolean updateRole(Long knowledgeId, Long userId, String role);

    /**
     * 查询用户在知识库中的角色
     *
     * @param knowledgeId 知识库 ID
     * @param userId      用户 ID
     * @return 角色 / null
     */
    String getRole(Long knowledgeId, Long userId);
}
