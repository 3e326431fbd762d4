/*
 * Reads and writes long-term memory rows for the copilot through CopilotMemoryMapper, always
 * scoped to one (orgId, accountId) pair. Every public method first calls requireOwner, then builds
 * a MyBatis-Plus lambda query that filters on both owner columns. Update and delete resolve the
 * row through findByMemoryId with the same filters, so a memoryId owned by another account acts as
 * missing. New rows get a generated memoryId, a normalized category, a default importance and, if
 * the accountId is numeric, an operatorId.
 */
package com.telletro.infra.harness.copilot.service;

import com.telletro.infra.harness.copilot.entity.CopilotMemoryEntity;
import com.telletro.infra.harness.copilot.enums.CopilotMemoryCategory;
import com.telletro.infra.harness.copilot.mapper.CopilotMemoryMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Agent 长期记忆 Service。
 * <p>
 * 按 (orgId, accountId) 过滤，杜绝跨租户/跨账号读写。
 * </p>
 */
@Slf4j
@Service
public class CopilotMemoryService {

    /**
     * The only data access; every query it receives here carries the orgId and accountId filters.
     */
    @Autowired
    private CopilotMemoryMapper memoryMapper;

    // ─────────────────────────────────────────────────────────────────────────
    //  核心 CRUD
    // ─────────────────────────────────────────────────────────────────────────

    /** 列出当前账号下全部记忆（按创建时间倒序）。 */
    public List<CopilotMemoryEntity> listAll(Long orgId, String accountId) {
        // Returns every row for the owner with no limit, newest first by addTime.
        requireOwner(orgId, accountId);
        return memoryMapper.selectList(new LambdaQueryWrapper<CopilotMemoryEntity>()
                .eq(CopilotMemoryEntity::getOrgId, orgId)
                .eq(CopilotMemoryEntity::getAccountId, accountId)
                .orderByDesc(CopilotMemoryEntity::getAddTime));
    }

    /**
     * 按关键词 + 分类过滤搜索记忆。
     *
     * @param query    关键词（null/空 = 不过滤）；同时匹配 content / tags
     * @param category 分类精确过滤（null/空 = 不过滤）
     * @param limit    返回上限（限定在 1~100）
     */
    public List<CopilotMemoryEntity> search(Long orgId, String accountId, String query, String category, int limit) {
        // Owner filters are fixed first; optional filters are ANDed onto them.
        requireOwner(orgId, accountId);
        LambdaQueryWrapper<CopilotMemoryEntity> w = new LambdaQueryWrapper<CopilotMemoryEntity>()
                .eq(CopilotMemoryEntity::getOrgId, orgId)
                .eq(CopilotMemoryEntity::getAccountId, accountId);
        // The keyword is grouped in its own AND (content LIKE … OR tags LIKE …) so the OR cannot
        // widen the match past the owner filters.
        if (query != null && !query.isBlank()) {
            w.and(q -> q.like(CopilotMemoryEntity::getContent, query)
                    .or()
                    .like(CopilotMemoryEntity::getTags, query));
        }
        if (category != null && !category.isBlank()) {
            w.eq(CopilotMemoryEntity::getCategory, category);
        }
        // Higher importance comes first, with ties broken by newest addTime; the limit is clamped
        // to 1..100, e.g. 0 becomes 1, 500 becomes 100, and 20 stays 20.
        w.orderByDesc(CopilotMemoryEntity::getImportance)
                .orderByDesc(CopilotMemoryEntity::getAddTime)
                .last("LIMIT " + Math.max(1, Math.min(limit, 100)));
        return memoryMapper.selectList(w);
    }

    /** 新增一条记忆。 */
    public CopilotMemoryEntity add(Long orgId, String accountId, String content, String category, String tags, Integer importance) {
        requireOwner(orgId, accountId);
        // Ids have the form "mem_" + current millis + "_" + the first 6 chars of a random UUID.
        String memoryId = generateMemoryId();
        CopilotMemoryEntity entity = new CopilotMemoryEntity();
        entity.setMemoryId(memoryId);
        entity.setOrgId(orgId);
        entity.setAccountId(accountId);
        // A non-numeric accountId leaves operatorId unset instead of failing the insert.
        Long operatorId = parseOperatorId(accountId);
        if (operatorId != null) {
            entity.setOperatorId(operatorId);
        }
        entity.setContent(content);
        // Category text always goes through CopilotMemoryCategory.normalize, here and in update.
        entity.setCategory(CopilotMemoryCategory.normalize(category));
        entity.setTags(tags);
        // Importance defaults to 5 when not given; content and tags are stored as passed, null
        // included.
        entity.setImportance(importance != null ? importance : 5);
        memoryMapper.insert(entity);
        log.info("[AgentMemory] \u8bb0\u5fc6\u5df2\u6dfb\u52a0: memoryId={}, orgId={}, accountId={}", memoryId, orgId, accountId);
        return entity;
    }

    /** 更新一条记忆（只更新非 null 字段）。 */
    public CopilotMemoryEntity update(Long orgId, String accountId, String memoryId,
                                      String content, String category, String tags, Integer importance) {
        requireOwner(orgId, accountId);
        // An unknown memoryId, or one owned by another org or account, throws RuntimeException.
        CopilotMemoryEntity entity = findByMemoryId(orgId, accountId, memoryId);
        if (entity == null) {
            throw new RuntimeException("\u8bb0\u5fc6\u4e0d\u5b58\u5728: " + memoryId);
        }
        // Only non-null arguments change fields, so a null means "keep" and a field cannot be set
        // back to null through this method.
        if (content != null) entity.setContent(content);
        if (category != null) entity.setCategory(CopilotMemoryCategory.normalize(category));
        if (tags != null) entity.setTags(tags);
        if (importance != null) entity.setImportance(importance);
        // Writes by primary key, which is safe because the entity was just loaded under the owner
        // filters.
        memoryMapper.updateById(entity);
        log.info("[AgentMemory] \u8bb0\u5fc6\u5df2\u66f4\u65b0: memoryId={}", memoryId);
        return entity;
    }

    /** 删除一条记忆。 */
    public boolean delete(Long orgId, String accountId, String memoryId) {
        requireOwner(orgId, accountId);
        // Missing or foreign rows return false instead of throwing, unlike update.
        CopilotMemoryEntity entity = findByMemoryId(orgId, accountId, memoryId);
        if (entity == null) {
            return false;
        }
        // Deletes by the loaded entity, so only a row that already passed the owner filters is
        // removed.
        memoryMapper.deleteById(entity);
        log.info("[AgentMemory] \u8bb0\u5fc6\u5df2\u5220\u9664: memoryId={}", memoryId);
        return true;
    }

    /** 统计当前租户+账号下记忆条数（单 SQL COUNT）。 */
    public int count(Long orgId, String accountId) {
        requireOwner(orgId, accountId);
        // toIntExact throws ArithmeticException if the count exceeds Integer.MAX_VALUE instead of
        // wrapping.
        return Math.toIntExact(memoryMapper.selectCount(new LambdaQueryWrapper<CopilotMemoryEntity>()
                .eq(CopilotMemoryEntity::getOrgId, orgId)
                .eq(CopilotMemoryEntity::getAccountId, accountId)));
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  私有：归属校验
    // ─────────────────────────────────────────────────────────────────────────

    private CopilotMemoryEntity findByMemoryId(Long orgId, String accountId, String memoryId) {
        // LIMIT 1 keeps selectOne to one row even if a memoryId were duplicated within an owner.
        return memoryMapper.selectOne(new LambdaQueryWrapper<CopilotMemoryEntity>()
                .eq(CopilotMemoryEntity::getMemoryId, memoryId)
                .eq(CopilotMemoryEntity::getOrgId, orgId)
                .eq(CopilotMemoryEntity::getAccountId, accountId)
                .last("LIMIT 1"));
    }

    private static String generateMemoryId() {
        return "mem_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 6);
    }

    /** 前置断言：orgId / accountId 必须合法，否则拒绝读写，杜绝跨账号误操作。 */
    private static void requireOwner(Long orgId, String accountId) {
        // orgId 0 is rejected like null, and a blank accountId counts as missing.
        if (orgId == null || orgId == 0L || accountId == null || accountId.isBlank()) {
            throw new IllegalArgumentException("\u7f3a\u5c11\u7ec4\u7ec7\u6216\u7528\u6237\u4e0a\u4e0b\u6587\uff0c\u65e0\u6cd5\u8bbf\u95ee\u667a\u80fd\u4f53\u8bbe\u7f6e");
        }
    }

    /** account_id 为数字时解析为 operator_id 回填；非数字返回 null。 */
    private static Long parseOperatorId(String accountId) {
        try {
            // The value is trimmed first, so " 42 " gives 42; "u_abc" logs a warning and returns
            // null.
            return Long.parseLong(accountId.trim());
        } catch (Exception e) {
            log.warn("[AgentMemory] account_id \u975e\u6570\u5b57\uff0c\u4e0d\u56de\u586b operator_id: accountId={}", accountId);
            return null;
        }
    }
}
