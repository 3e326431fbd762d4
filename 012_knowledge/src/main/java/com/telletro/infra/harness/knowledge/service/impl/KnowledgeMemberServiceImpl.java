/*
 * Manages membership rows linking users to knowledge bases, each carrying a role and the inviter.
 * Reads use lambda query wrappers on knowledge id and user id. invite and removeMember run in a
 * transaction and, when the row change succeeds, ask the outbox service to record a knowledge-base
 * index entry for that knowledge id. invite checks getRole for an existing membership first, so
 * this path adds a user at most once per knowledge base.
 */
package com.telletro.infra.harness.knowledge.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.knowledge.entity.KnowledgeMemberEntity;
import com.telletro.infra.harness.knowledge.mapper.KnowledgeMemberMapper;
import com.telletro.infra.harness.knowledge.service.IKnowledgeMemberService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class KnowledgeMemberServiceImpl extends IBaseServiceImpl<KnowledgeMemberEntity, KnowledgeMemberMapper> implements IKnowledgeMemberService {

    /**
     * Receives an index record after each successful invite or removal. The call runs inside the
     * same transaction, so an exception thrown there rolls back the membership change.
     */
    @Autowired
    private IndexOutboxService outboxService;

    @Override
    public List<KnowledgeMemberEntity> listByKnowledgeId(Long knowledgeId) {
        LambdaQueryWrapper<KnowledgeMemberEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(KnowledgeMemberEntity::getKnowledgeId, knowledgeId);
        return this.list(wrapper);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean invite(Long knowledgeId, Long userId, String role, Long invitedBy) {
        // check exists
        String existingRole = this.getRole(knowledgeId, userId);
        // A non-null role means a row already exists, so nothing is saved and no outbox record is
        // written; the caller gets false, the same as for a failed save.
        if (existingRole != null) {
            return false; // already a member
        }

        KnowledgeMemberEntity member = new KnowledgeMemberEntity();
        member.setKnowledgeId(knowledgeId);
        member.setUserId(userId);
        member.setRole(role);
        member.setInvitedBy(invitedBy);
        boolean ok = this.save(member);

        if (ok) {
            outboxService.recordKnowledgeBaseIndex(knowledgeId);
        }

        return ok;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean removeMember(Long knowledgeId, Long userId) {
        LambdaQueryWrapper<KnowledgeMemberEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(KnowledgeMemberEntity::getKnowledgeId, knowledgeId)
                .eq(KnowledgeMemberEntity::getUserId, userId);
        // remove reports false when no row matched, and then no outbox record is written.
        boolean ok = this.remove(wrapper);

        if (ok) {
            outboxService.recordKnowledgeBaseIndex(knowledgeId);
        }

        return ok;
    }

    @Override
    public boolean updateRole(Long knowledgeId, Long userId, String role) {
        UpdateWrapper<KnowledgeMemberEntity> uw = new UpdateWrapper<>();
        // Uses column-name strings rather than lambda getters, so these names must match the table
        // columns. A role change writes no outbox record.
        uw.eq("knowledge_id", knowledgeId).eq("user_id", userId).set("role", role);
        return this.update(uw);
    }

    @Override
    public String getRole(Long knowledgeId, Long userId) {
        LambdaQueryWrapper<KnowledgeMemberEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(KnowledgeMemberEntity::getKnowledgeId, knowledgeId)
                .eq(KnowledgeMemberEntity::getUserId, userId);
        // Returns null both when no membership exists and when the stored role is null; invite
        // treats either case as not a member.
        KnowledgeMemberEntity member = this.mapper.selectOne(wrapper);
        return member != null ? member.getRole() : null;
    }
}
