/*
 * Decides which knowledge bases a user may list, read, edit or manage, and copies a public base
 * into a new private one owned by the caller. Access checks run in one order: owner, then PUBLIC
 * visibility, then ORGANIZATION visibility with a matching org id, then any membership row; edit
 * narrows membership to the EDITOR role, and manage allows the owner alone. Forking saves the new
 * base first to obtain its id, then copies each document node through the document service while
 * mapping old node ids to new ones. It then stores the non-folder count, records an OWNER
 * membership and queues a whole-base index through the outbox service. All fork steps share one
 * transaction that rolls back on any exception.
 */
package com.telletro.infra.harness.knowledge.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.knowledge.entity.KnowledgeBaseEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeDocumentEntity;
import com.telletro.infra.harness.knowledge.entity.KnowledgeMemberEntity;
import com.telletro.infra.harness.knowledge.mapper.KnowledgeBaseMapper;
import com.telletro.infra.harness.knowledge.mapper.KnowledgeMemberMapper;
import com.telletro.infra.harness.knowledge.service.IKnowledgeBaseService;
import com.telletro.infra.harness.knowledge.service.IKnowledgeDocumentService;
import com.telletro.infra.harness.knowledge.service.IKnowledgeMemberService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 知识库Service实现。
 */
@Slf4j
@Service
public class KnowledgeBaseServiceImpl extends IBaseServiceImpl<KnowledgeBaseEntity, KnowledgeBaseMapper>
        implements IKnowledgeBaseService {

    /**
     * Queried directly for membership rows, both for the bulk listing filter and for the
     * single-role lookup.
     */
    @Autowired
    private KnowledgeMemberMapper knowledgeMemberMapper;

    @Autowired
    private IKnowledgeDocumentService documentService;

    @Autowired
    private IKnowledgeMemberService memberService;

    /**
     * Receives the request to index the whole forked base once all its documents exist.
     */
    @Autowired
    private IndexOutboxService outboxService;

    @Override
    public List<KnowledgeBaseEntity> listAccessible(Long userId, Long orgId) {
        // 查询所有知识库
        LambdaQueryWrapper<KnowledgeBaseEntity> wrapper = new LambdaQueryWrapper<>();
        // Newest bases come first, and the filter loop keeps this order in the result.
        wrapper.orderByDesc(KnowledgeBaseEntity::getAddTime);
        // Every base is loaded and filtered in memory, so listing always costs two queries no
        // matter how many bases exist.
        List<KnowledgeBaseEntity> all = this.list(wrapper);

        // 过滤可访问的知识库
        LambdaQueryWrapper<KnowledgeMemberEntity> mWrapper = new LambdaQueryWrapper<>();
        mWrapper.eq(KnowledgeMemberEntity::getUserId, userId);
        List<KnowledgeMemberEntity> members = knowledgeMemberMapper.selectList(mWrapper);
        // Holds the ids of bases where the user has any role; several rows for one base collapse
        // to one entry.
        Set<Long> memberKbIds = members.stream()
                .map(KnowledgeMemberEntity::getKnowledgeId)
                .collect(Collectors.toSet());

        List<KnowledgeBaseEntity> result = new ArrayList<>();
        for (KnowledgeBaseEntity kb : all) {
            if (isAccessible(kb, userId, orgId, memberKbIds)) {
                result.add(kb);
            }
        }
        return result;
    }

    @Override
    public boolean checkRead(Long knowledgeId, Long userId, Long orgId) {
        // An unknown id yields null here, which denies every check.
        KnowledgeBaseEntity kb = getById(knowledgeId);
        if (kb == null) return false;

        // 所有者有读权限
        if (kb.getOwnerId() != null && kb.getOwnerId().equals(userId)) return true;
        // PUBLIC 知识库所有登录用户可读
        if ("PUBLIC".equals(kb.getVisibility())) return true;
        // ORGANIZATION 同机构可读
        if ("ORGANIZATION".equals(kb.getVisibility()) && orgId != null
                && orgId.equals(kb.getOrgId())) return true;
        // 任意角色的成员有读权限
        String role = getMemberRole(knowledgeId, userId);
        // Any non-null role grants read, not only the roles checked elsewhere.
        return role != null;
    }

    @Override
    public boolean checkEdit(Long knowledgeId, Long userId) {
        KnowledgeBaseEntity kb = getById(knowledgeId);
        if (kb == null) return false;

        // 所有者有编辑权限
        if (kb.getOwnerId() != null && kb.getOwnerId().equals(userId)) return true;
        // EDITOR 角色有编辑权限
        String role = getMemberRole(knowledgeId, userId);
        // PUBLIC or ORGANIZATION visibility never grants edit; only the owner or a member whose
        // role is exactly EDITOR passes.
        return "EDITOR".equals(role);
    }

    @Override
    public boolean checkManage(Long knowledgeId, Long userId) {
        KnowledgeBaseEntity kb = getById(knowledgeId);
        // A base with a null owner id can be managed by nobody.
        if (kb == null) return false;
        // 仅所有者有管理权限
        return kb.getOwnerId() != null && kb.getOwnerId().equals(userId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public KnowledgeBaseEntity fork(Long sourceKbId, Long currentUserId) {
        KnowledgeBaseEntity source = getById(sourceKbId);
        if (source == null) {
            throw new RuntimeException("源知识库不存在");
        }
        // ORGANIZATION or PRIVATE bases are refused even for members who can read them.
        if (!"PUBLIC".equals(source.getVisibility())) {
            throw new RuntimeException("只能 fork 公开知识库");
        }
        // 不能 fork 自己的知识库
        if (source.getOwnerId() != null && source.getOwnerId().equals(currentUserId)) {
            throw new RuntimeException("不能 fork 自己的知识库");
        }

        // 1. 创建新知识库，复制基础字段
        KnowledgeBaseEntity target = new KnowledgeBaseEntity();
        // The copied fields below are taken from the source; owner, visibility and lineage are set
        // for the caller instead.
        target.setKnowledgeName(buildForkName(source.getKnowledgeName()));
        target.setDescription(source.getDescription());
        target.setBaseType(source.getBaseType());
        target.setCategory(source.getCategory());
        target.setColor(source.getColor());
        target.setIcon(source.getIcon());
        target.setOwnerId(currentUserId);
        target.setVisibility("PRIVATE");  // fork 后默认私有
        target.setDocCount(0);
        target.setSourceKbId(sourceKbId);  // 溯源
        // Saved before the documents so newKbId exists for them to reference; docCount stays 0
        // until step 3 rewrites it.
        this.save(target);
        Long newKbId = target.getId();

        // 2. 复制所有文档节点，维护 ID 映射
        List<KnowledgeDocumentEntity> sourceDocs = documentService.tree(sourceKbId);
        // Lets each child copy point at its parent's copy instead of the source parent.
        Map<Long, Long> oldIdToNewId = new HashMap<>();
        int docCount = 0;

        // 按层级、父节点 ID 与排序号排序
        Map<Long, Long> parentOf = new HashMap<>();
        for (KnowledgeDocumentEntity d : sourceDocs) {
            parentOf.put(d.getId(), d.getParentId());
        }
        sourceDocs.sort(Comparator.comparing(
                (KnowledgeDocumentEntity d) -> depthOf(d.getId(), parentOf)
        ).thenComparing(
                KnowledgeDocumentEntity::getParentId,
                Comparator.nullsFirst(Comparator.naturalOrder())
        ).thenComparing(
                KnowledgeDocumentEntity::getSort,
                Comparator.nullsFirst(Comparator.naturalOrder())
        ));

        // Nodes are ordered by tree depth so every parent precedes its children, then grouped by
        // ascending parent id and ordered by sort within each group.
        for (KnowledgeDocumentEntity src : sourceDocs) {
            KnowledgeDocumentEntity dst = new KnowledgeDocumentEntity();
            dst.setKnowledgeId(newKbId);

            // 映射父节点 ID
            Long srcParentId = src.getParentId();
            // Both null and 0 mean a top-level node, and either way the copy gets 0.
            if (srcParentId != null && srcParentId != 0L) {
                Long newParentId = oldIdToNewId.get(srcParentId);
                // If the parent is not among the copied nodes, the copy is placed at the top level.
                dst.setParentId(newParentId != null ? newParentId : 0L);
            } else {
                dst.setParentId(0L);
            }

            dst.setTitle(src.getTitle());
            dst.setContent(src.getContent());
            dst.setSort(src.getSort());
            dst.setDocType(src.getDocType());
            dst.setFileName(src.getFileName());
            dst.setFileSize(src.getFileSize());
            dst.setFileExt(src.getFileExt());
            dst.setWordCount(src.getWordCount());
            dst.setErrorMsg(null);

            // 保存副本并索引
            documentService.saveAndIndex(dst);

            // Recorded after saving so that later nodes whose parent is src can find this copy.
            oldIdToNewId.put(src.getId(), dst.getId());
            // Folders are excluded from the count: 2 folders and 3 documents give docCount 3,
            // while the log reports 5 copied nodes.
            if (!"FOLDER".equals(src.getDocType())) {
                docCount++;
            }
        }

        // 3. 更新 docCount
        target.setDocCount(docCount);
        // A second write to the same row, now carrying the real document count.
        this.updateById(target);

        // 4. 记录新知识库的成员关系（owner 自己）
        memberService.invite(newKbId, currentUserId, "OWNER", currentUserId);

        // 5. 触发新知识库整库索引
        outboxService.recordKnowledgeBaseIndex(newKbId);

        log.info("Fork 完成: sourceKbId={}, newKbId={}, 复制节点数={}, docCount={}",
                sourceKbId, newKbId, sourceDocs.size(), docCount);

        // Returned with its generated id and final docCount.
        return target;
    }

    // ==================== 私有方法 ====================

    private int depthOf(Long id, Map<Long, Long> parentOf) {
        int depth = 0;
        Long parentId = parentOf.get(id);
        while (parentId != null && parentId != 0L && parentOf.containsKey(parentId)
                && depth < parentOf.size()) {
            depth++;
            parentId = parentOf.get(parentId);
        }
        return depth;
    }

    private String buildForkName(String originName) {
        // Null and empty names both get the fixed placeholder name.
        if (originName == null || originName.isEmpty()) {
            return "未命名知识库 (副本)";
        }
        // 若原名已包含 "(副本)" 则直接返回
        if (originName.contains("(副本)")) {
            // A name that already carries the suffix is returned unchanged, so forking a fork does
            // not stack suffixes.
            return originName;
        }
        // maxLen = 128 - len(" (副本)")
        int maxLen = 128 - " (副本)".length();
        // The suffix is 5 characters, so maxLen is 123; a 200-character name is cut to 123
        // characters and ends at 128 with the suffix.
        String name = originName.length() > maxLen
                ? originName.substring(0, maxLen)
                : originName;
        return name + " (副本)";
    }

    /**
     * Applies the same rules as checkRead, but checks membership against the preloaded id set
     * instead of running one query per base.
     */
    private boolean isAccessible(KnowledgeBaseEntity kb, Long userId, Long orgId, Set<Long> memberKbIds) {
        // 所有者可访问
        if (kb.getOwnerId() != null && kb.getOwnerId().equals(userId)) return true;
        // PUBLIC 可访问
        if ("PUBLIC".equals(kb.getVisibility())) return true;
        // ORGANIZATION 同机构可访问
        if ("ORGANIZATION".equals(kb.getVisibility()) && orgId != null
                && orgId.equals(kb.getOrgId())) return true;
        // 成员可访问
        return memberKbIds.contains(kb.getId());
    }

    private String getMemberRole(Long knowledgeId, Long userId) {
        LambdaQueryWrapper<KnowledgeMemberEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(KnowledgeMemberEntity::getKnowledgeId, knowledgeId)
                .eq(KnowledgeMemberEntity::getUserId, userId);
        // Returns null when the user has no membership row for this base.
        KnowledgeMemberEntity member = knowledgeMemberMapper.selectOne(wrapper);
        return member != null ? member.getRole() : null;
    }
}
