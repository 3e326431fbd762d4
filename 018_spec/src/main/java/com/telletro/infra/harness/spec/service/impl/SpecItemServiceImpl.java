/*
 * Stores and manages organisation-scoped spec items and serves published ones to readers.
 * writeItem validates and normalises the DTO, then fingerprints organisation, domain, item type
 * and statement: if an item already has that fingerprint, its hit count goes up; otherwise a new
 * row is inserted with a generated spec code and a status of candidate or draft. Edit, publish,
 * unpublish, delete and detail calls all load the row through requireOwned, so another
 * organisation's row looks the same as a missing one. Status gates which of them may run. The
 * list, search, code lookup and map snapshot all build on publishedScope, so they share one rule
 * for what is visible.
 */
package com.telletro.infra.harness.spec.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.common.facade.mapper.entity.BaseEntity;
import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.spec.config.SpecProperties;
import com.telletro.infra.harness.spec.dto.SpecItemDto;
import com.telletro.infra.harness.spec.entity.SpecCategoryEntity;
import com.telletro.infra.harness.spec.entity.SpecItemEntity;
import com.telletro.infra.harness.spec.enums.SpecItemType;
import com.telletro.infra.harness.spec.enums.SpecScope;
import com.telletro.infra.harness.spec.enums.SpecSourceType;
import com.telletro.infra.harness.spec.enums.SpecStatus;
import com.telletro.infra.harness.spec.enums.SpecStrength;
import com.telletro.infra.harness.spec.mapper.SpecCategoryMapper;
import com.telletro.infra.harness.spec.mapper.SpecItemMapper;
import com.telletro.infra.harness.spec.service.ISpecItemService;
import com.telletro.infra.harness.spec.support.SpecFingerprint;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 规范条目服务实现。
 *
 * 首次收录按来源落候选或草稿；命中既有指纹只累加命中次数，不重复收录。
 */
@Slf4j
@Service
public class SpecItemServiceImpl extends IBaseServiceImpl<SpecItemEntity, SpecItemMapper> implements ISpecItemService {

    /** 标题长度上限。 */
    private static final int TITLE_MAX = 200;

    /** 适用范围长度上限。 */
    private static final int APPLIES_TO_MAX = 500;

    /**
     * 业务编码前缀。
     */
    private static final String SPEC_CODE_PREFIX = "spec_";

    /** 业务编码后缀：7 位小写字母数字。 */
    private static final int SPEC_CODE_RANDOM_LENGTH = 7;

    /** 后缀字符集：小写字母+数字。 */
    private static final char[] SPEC_CODE_ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    /** 生成业务编码时的重生成上限：连续冲突就抛错让人重试，不无限循环。 */
    private static final int SPEC_CODE_ATTEMPTS = 5;

    /** 用户手写条目的缺省置信度：编辑者本人的判断，视为已核实。 */
    private static final int USER_WRITTEN_CONFIDENCE = 100;

    /**
     * 由服务端填写的列：主键、组织、业务编码、指纹、计数、版本、状态、来源信息——
     * 从 DTO 复制属性时一律忽略。
     */
    private static final String[] SERVER_OWNED_COLUMNS = {
            "id", "orgId", "specCode", "fingerprint", "hitCount",
            "version", "status", "sourceType", "sourceAccountId"
    };

    /**
     * 编辑场景额外忽略的列：evidence 与 confidence 不由编辑接口写入。
     */
    private static final String[] EDIT_ONLY_IGNORED_COLUMNS = {"evidenceJson", "confidence"};

    /** 编辑（非首次收录）时忽略的全部列。 */
    private static final String[] UPDATE_IGNORED_COLUMNS =
            ArrayUtil.addAll(SERVER_OWNED_COLUMNS, EDIT_ONLY_IGNORED_COLUMNS);

    /**
     * Supplies the per-domain item limit that requireWithinMaxPerCategory enforces.
     */
    @Autowired
    private SpecProperties specProperties;

    /**
     * Decides three things: whether a read may run at all (orgRequiredForQuery), whether queries
     * add an org filter (enabled), and whether a loaded row belongs to the caller (canAccess).
     */
    @Autowired
    private OrgIsolationSupport orgIsolation;

    /**
     * Used twice: requireDomain checks that a domain exists as a category, and mapSnapshot lists
     * the categories that make up the map.
     */
    @Autowired
    private SpecCategoryMapper specCategoryMapper;

    /**
     * Every field is validated and trimmed before the fingerprint is computed, so " x " and "x"
     * give the same fingerprint. The WriteResult carries a created flag, a receipt message and the
     * new or matched entity.
     */
    @Override
    public WriteResult writeItem(SpecItemDto dto, SpecSourceType source, Long orgId, String sourceAccountId) {

        Assert.notNull(dto, "规范条目信息不能为空");
        Assert.notNull(source, "规范来源类型不能为空");
        // 规范是组织资产，没有组织身份就不能落库
        Assert.isTrue(OrgIsolationSupport.hasOrg(orgId), "未获取到当前账号的组织身份，无法确定规范归属组织");

        // requireDomain always filters categories by orgId, even when organisation isolation is
        // off.
        String domainCode = requireDomain(dto.getDomainCode(), orgId);
        String itemType = requireItemType(dto.getItemType());
        String title = requireTitle(dto.getTitle());
        String statement = requireStatement(dto.getStatement());
        requirePayload(dto.getPayloadJson());
        String appliesTo = requireAppliesTo(dto.getAppliesTo());
        // A null confidence becomes 100 for USER_WRITTEN and stays null for other sources; a value
        // outside 0–100 throws before anything is read or written.
        Integer confidence = resolveConfidence(dto.getConfidence(), source);

        // Title, payload and appliesTo are not part of the fingerprint, so two submissions that
        // differ only in title count as the same item.
        String fingerprint = SpecFingerprint.of(orgId, domainCode, itemType, statement);

        // 命中既有指纹：计数收口，不复制
        SpecItemEntity existing = findByFingerprint(fingerprint);
        // The returned entity shows the incremented hitCount. Its confidence field still holds the
        // value read before the update, because the update runs on the database side.
        if (existing != null) {
            return new WriteResult(false, accumulateHit(existing, confidence), existing);
        }

        // 单域条目数上限：排在复用分支之后，命中已有条目不占新名额
        requireWithinMaxPerCategory(orgId, domainCode);

        SpecItemEntity entity = new SpecItemEntity();
        // Server-owned columns are skipped so the client cannot choose id, org, code, status,
        // counters or source. evidenceJson is copied here, while edits ignore it; the confidence
        // copied here is overwritten a few lines down.
        BeanUtil.copyProperties(dto, entity, SERVER_OWNED_COLUMNS);

        // 落库前用校验、归一后的值覆盖 DTO 原值
        entity.setDomainCode(domainCode);
        entity.setItemType(itemType);
        entity.setTitle(title);
        entity.setStatement(statement);
        entity.setAppliesTo(appliesTo);
        // Scope and strength go through their enum normalisers. A missing priority is stored as 0
        // here, whereas updateItem keeps the existing value.
        entity.setScope(SpecScope.normalize(dto.getScope()));
        entity.setStrength(SpecStrength.normalize(dto.getStrength()));
        entity.setPriority(dto.getPriority() == null ? 0 : dto.getPriority());
        entity.setConfidence(confidence);

        entity.setFingerprint(fingerprint);
        // The code is checked for uniqueness before insert. A collision between that check and
        // save would still raise DuplicateKeyException, which the catch below rethrows unless a
        // row with the fingerprint now exists.
        entity.setSpecCode(generateSpecCode());
        entity.setOrgId(orgId);
        entity.setSourceType(source.getCode());
        entity.setSourceAccountId(sourceAccountId);
        // Holds the numeric form of sourceAccountId, or null when it is blank or not a number.
        entity.setOperatorId(parseOperatorId(sourceAccountId));
        // Agent 观察来源进候选（待人工确认），其余来源进草稿（自行发布）
        entity.setStatus(source == SpecSourceType.AGENT_OBSERVED ? "candidate" : "draft");
        // Version stays 0 until the first publish turns it into 1.
        entity.setVersion(0);
        entity.setHitCount(0);

        try {
            save(entity);
        } catch (DuplicateKeyException e) {
            // 并发写同指纹：查重与插入之间别的请求先落了同指纹，重查后按命中收口
            SpecItemEntity raced = findByFingerprint(fingerprint);
            if (raced != null) {
                log.info("规范条目并发同指纹，按命中收口: specCode={}, orgId={}", raced.getSpecCode(), orgId);
                return new WriteResult(false, accumulateHit(raced, confidence), raced);
            }
            // 不是指纹冲突：保留原始约束违例，不伪装成收录成功
            throw e;
        }

        log.info("新建规范条目成功: specCode={}, domain={}, itemType={}, status={}, orgId={}",
                entity.getSpecCode(), domainCode, itemType, entity.getStatus(), orgId);

        // The message depends only on the status set above, so it stays in step with the
        // candidate/draft rule.
        String message = "candidate".equals(entity.getStatus())
                ? "已提交为候选，等待人工确认后发布"
                : "已保存为草稿，可在页面自行发布";
        return new WriteResult(true, message, entity);
    }

    /**
     * The steps run in a fixed order: ownership, then status gate, then field validation, then
     * fingerprint and limit checks. Unlike writeItem, confidence is neither resolved nor written
     * here.
     */
    @Override
    public SpecItemEntity updateItem(SpecItemDto dto, Long orgId) {

        Assert.notNull(dto, "规范条目信息不能为空");
        Assert.hasText(dto.getId(), "规范条目 ID 不能为空");

        // A non-numeric id makes Long.parseLong throw NumberFormatException before any lookup.
        SpecItemEntity entity = requireOwned(Long.parseLong(dto.getId()), orgId);
        requireEditable(entity);

        String domainCode = requireDomain(dto.getDomainCode(), orgId);
        String itemType = requireItemType(dto.getItemType());
        String title = requireTitle(dto.getTitle());
        String statement = requireStatement(dto.getStatement());
        requirePayload(dto.getPayloadJson());
        String appliesTo = requireAppliesTo(dto.getAppliesTo());

        // 改了影响指纹的列就重算并查撞：不允许改出一个已存在的同口径
        String fingerprint = SpecFingerprint.of(orgId, domainCode, itemType, statement);
        // The conflict and limit checks run only when domain, type or statement change the
        // fingerprint. A title-only edit keeps the old fingerprint and skips both.
        if (!fingerprint.equals(entity.getFingerprint())) {
            SpecItemEntity conflict = findByFingerprint(fingerprint);
            // The message string is built even when the assertion passes, so the ternary avoids
            // reading specCode from a null conflict.
            Assert.isTrue(conflict == null,
                    "改后的口径与已有规范 " + (conflict == null ? "" : conflict.getSpecCode()) + " 重复，请直接编辑那一条，而不是再建一条同口径的");
            // 换域等于进入新域，要过和收录同一道上限校验
            if (!domainCode.equals(entity.getDomainCode())) {
                // A move within the same domain skips the limit check, since the item is already
                // counted there.
                requireWithinMaxPerCategory(orgId, domainCode);
            }
            entity.setFingerprint(fingerprint);
        }

        // Copies everything except server-owned columns, evidenceJson and confidence. The
        // validated values set right after replace the raw DTO copies.
        BeanUtil.copyProperties(dto, entity, UPDATE_IGNORED_COLUMNS);
        entity.setDomainCode(domainCode);
        entity.setItemType(itemType);
        entity.setTitle(title);
        entity.setStatement(statement);
        entity.setAppliesTo(appliesTo);
        entity.setScope(SpecScope.normalize(dto.getScope()));
        entity.setStrength(SpecStrength.normalize(dto.getStrength()));
        // A null priority leaves the stored value unchanged instead of resetting it to 0.
        if (dto.getPriority() != null) {
            entity.setPriority(dto.getPriority());
        }
        // status/version/evidence：编辑不碰生命周期

        updateById(entity);

        log.info("更新规范条目成功: specCode={}, domain={}, 操作组织={}", entity.getSpecCode(), domainCode, orgId);

        return entity;
    }

    /**
     * Only draft and candidate items pass, so publishing twice fails on the second call.
     */
    @Override
    public SpecItemEntity publishItem(String itemId, Long orgId) {

        Assert.hasText(itemId, "规范条目 ID 不能为空");
        Assert.isTrue(OrgIsolationSupport.hasOrg(orgId), "未获取到当前账号的组织身份，无法确认发布人");

        SpecItemEntity entity = requireOwned(Long.parseLong(itemId), orgId);

        // The comparison uses SpecStatus.normalize's result, while the error message shows the raw
        // stored status ("空" when blank).
        String status = SpecStatus.normalize(entity.getStatus());
        Assert.isTrue("draft".equals(status) || "candidate".equals(status),
                "当前状态（" + StrUtil.blankToDefault(entity.getStatus(), "空") + "）不能发布：只有草稿与候选可以发布");

        entity.setStatus("published");
        // A null version becomes 1 and any other value goes up by one. For example, a first
        // publish goes 0→1 and a republish after unpublishing goes 1→2.
        entity.setVersion(entity.getVersion() == null ? 1 : entity.getVersion() + 1);
        // lastVerifiedAt is set only here; edits and hits do not touch it.
        entity.setLastVerifiedAt(new Date());

        updateById(entity);

        log.info("发布规范条目成功: specCode={}, version={}, orgId={}", entity.getSpecCode(), entity.getVersion(), orgId);

        return entity;
    }

    /**
     * Moves a published item back to draft, which updateItem's requireEditable lets through again.
     */
    @Override
    public SpecItemEntity unpublishItem(String itemId, Long orgId) {

        Assert.hasText(itemId, "规范条目 ID 不能为空");
        Assert.isTrue(OrgIsolationSupport.hasOrg(orgId), "未获取到当前账号的组织身份，无法确认操作人");

        SpecItemEntity entity = requireOwned(Long.parseLong(itemId), orgId);

        // 只许从已发布往回拉
        String status = SpecStatus.normalize(entity.getStatus());
        Assert.isTrue("published".equals(status),
                "当前状态（" + StrUtil.blankToDefault(entity.getStatus(), "空") + "）不能取消发布：只有已发布的条目可以撤回");

        // The version is kept. A version-1 item that is withdrawn and republished therefore
        // becomes version 2 rather than 1 again.
        entity.setStatus("draft");
        // version 不倒退：撤回不抹掉历史，重新发布接着数

        updateById(entity);

        log.info("取消发布规范条目成功: specCode={}, version={}, orgId={}", entity.getSpecCode(), entity.getVersion(), orgId);

        return entity;
    }

    /**
     * Ownership is checked through requireOwned before removeById. Deleting a rejected item is
     * what lets accumulateHit accept its fingerprint again, because writeItem then finds no
     * existing row.
     */
    @Override
    public void deleteItem(String itemId, Long orgId) {

        Assert.hasText(itemId, "规范条目 ID 不能为空");

        SpecItemEntity entity = requireOwned(Long.parseLong(itemId), orgId);

        removeById(entity.getId());

        log.info("删除规范条目成功: specCode={}, orgId={}", entity.getSpecCode(), orgId);
    }

    /**
     * Returns the owned item in any status, unlike the published-only readers below.
     */
    @Override
    public SpecItemEntity getItemDetail(String itemId, Long orgId) {

        Assert.hasText(itemId, "规范条目 ID 不能为空");

        return requireOwned(Long.parseLong(itemId), orgId);
    }

    /**
     * Returns an empty list, not an error, when the org cannot query or the domain is blank. Rows
     * are ordered by priority descending, then hit count descending, then id ascending.
     */
    @Override
    public List<SpecItemEntity> listPublishedByDomain(Long orgId, String domainCode, int limit) {

        if (!orgIsolation.orgRequiredForQuery(orgId) || StrUtil.isBlank(domainCode)) {
            return Collections.emptyList();
        }

        LambdaQueryWrapper<SpecItemEntity> wrapper = publishedScope(orgId)
                .eq(SpecItemEntity::getDomainCode, domainCode.trim())
                .orderByDesc(SpecItemEntity::getPriority)
                .orderByDesc(SpecItemEntity::getHitCount)
                .orderByAsc(BaseEntity::getId);

        // A limit of zero or less means no LIMIT clause, so every matching row is returned.
        if (limit > 0) {
            wrapper.last("LIMIT " + limit);
        }

        return list(wrapper);
    }

    /**
     * The count runs before ordering and LIMIT, so total counts all matches. For example, 37
     * matches with limit 10 return 10 items and a total of 37.
     */
    @Override
    public SpecSearchResult searchPublished(Long orgId, String keyword, String domainCode, int limit) {

        if (!orgIsolation.orgRequiredForQuery(orgId) || StrUtil.isBlank(keyword)) {
            return new SpecSearchResult(Collections.emptyList(), 0L);
        }

        String kw = keyword.trim();
        // 标题 / 陈述 / payload 三处扫描
        LambdaQueryWrapper<SpecItemEntity> wrapper = publishedScope(orgId)
                .and(w -> w.like(SpecItemEntity::getTitle, kw)
                        .or().like(SpecItemEntity::getStatement, kw)
                        .or().like(SpecItemEntity::getPayloadJson, kw));

        // The domain filter is added before count so it narrows both the total and the returned
        // rows.
        if (StrUtil.isNotBlank(domainCode)) {
            wrapper.eq(SpecItemEntity::getDomainCode, domainCode.trim());
        }

        // 先数分页前的真实命中总数
        long total = count(wrapper);

        // Sort order and LIMIT are added only after count, so they affect the list query but not
        // the total.
        wrapper.orderByDesc(SpecItemEntity::getPriority)
                .orderByDesc(SpecItemEntity::getHitCount)
                .orderByAsc(BaseEntity::getId);

        if (limit > 0) {
            wrapper.last("LIMIT " + limit);
        }

        // 总数为 0 时省掉第二次查询
        List<SpecItemEntity> items = total == 0 ? Collections.emptyList() : list(wrapper);
        // When total is 0 the list query is skipped and an empty list is returned.
        return new SpecSearchResult(items, total);
    }

    /**
     * Passing false to getOne returns the first row instead of throwing when several rows match.
     */
    @Override
    public SpecItemEntity getPublishedByCode(Long orgId, String specCode) {

        if (!orgIsolation.orgRequiredForQuery(orgId) || StrUtil.isBlank(specCode)) {
            return null;
        }

        return getOne(publishedScope(orgId).eq(SpecItemEntity::getSpecCode, specCode.trim()), false);
    }

    /**
     * Matches any status. The org filter is applied only when isolation is enabled, as in
     * publishedScope.
     */
    @Override
    public SpecItemEntity getItemByCode(Long orgId, String specCode) {

        if (!orgIsolation.orgRequiredForQuery(orgId) || StrUtil.isBlank(specCode)) {
            return null;
        }

        // 不限状态，按业务编码查
        LambdaQueryWrapper<SpecItemEntity> wrapper = new LambdaQueryWrapper<SpecItemEntity>()
                .eq(SpecItemEntity::getSpecCode, specCode.trim());

        // 开启组织隔离时按组织过滤
        if (orgIsolation.enabled()) {
            wrapper.eq(InfraBaseEntity::getOrgId, orgId);
        }

        return getOne(wrapper, false);
    }

    /**
     * Categories decide which domains appear and in what order. A category with no published items
     * still shows up with zero points, while items whose domain has no category are left out.
     */
    @Override
    public List<SpecMapDomain> mapSnapshot(Long orgId) {

        if (!orgIsolation.orgRequiredForQuery(orgId)) {
            return Collections.emptyList();
        }

        // 基于组织的分类生成地图：域一律取分类编码
        List<SpecCategoryEntity> categories = specCategoryMapper.selectList(mapCategoryScope(orgId));
        if (categories.isEmpty()) {
            return Collections.emptyList();
        }

        // 地图只列已发布条目
        List<SpecItemEntity> rows = list(mapCandidateScope(orgId));

        // Groups rows by trimmed domain code and drops rows with a blank domain. The map lookup
        // below also uses trimmed category codes, so stray spaces on either side still match.
        Map<String, List<SpecItemEntity>> rowsByDomain = new LinkedHashMap<>();
        for (SpecItemEntity item : rows) {
            String domainCode = trimToEmpty(item.getDomainCode());
            if (domainCode.isEmpty()) {
                continue;
            }
            rowsByDomain.computeIfAbsent(domainCode, ignored -> new ArrayList<>()).add(item);
        }

        List<SpecMapDomain> snapshot = new ArrayList<>(categories.size());
        for (SpecCategoryEntity category : categories) {
            String categoryCode = trimToEmpty(category.getCategoryCode());
            if (categoryCode.isEmpty()) {
                continue;
            }
            // A category with no rows gets an empty list, which toMapCandidates returns as is.
            List<SpecItemEntity> domainRows = rowsByDomain.getOrDefault(categoryCode, Collections.emptyList());
            List<SpecMapPoint> candidates = toMapCandidates(domainRows);

            // The count passed in is always the size of the point list, so the two cannot
            // disagree.
            snapshot.add(new SpecMapDomain(
                    categoryCode,
                    trimToEmpty(category.getCategoryName()),
                    category.getMapDesc(),
                    candidates.size(),
                    candidates));
        }

        // The row count logged includes published rows whose domain matched no category.
        log.debug("生成规范地图快照: orgId={}, 分类数={}, 已发布条目数={}", orgId, snapshot.size(), rows.size());

        return snapshot;
    }

    /** 地图轻量字段投影：只取地图用得到的列，免得把 payload 这类大字段搬上来。 */
    private LambdaQueryWrapper<SpecItemEntity> mapCandidateScope(Long orgId) {
        // Only these columns are loaded, so fields such as id, status and payloadJson are null on
        // the map rows.
        return publishedScope(orgId).select(
                SpecItemEntity::getDomainCode,
                SpecItemEntity::getSpecCode,
                SpecItemEntity::getTitle,
                SpecItemEntity::getStrength,
                SpecItemEntity::getPriority,
                SpecItemEntity::getHitCount);
    }

    /** 分类投影：编码、名称、地图描述，按排序号与 ID 升序，排序稳定可复现。 */
    private LambdaQueryWrapper<SpecCategoryEntity> mapCategoryScope(Long orgId) {
        // Uses the same isolation switch as publishedScope, so categories and items are filtered
        // the same way.
        LambdaQueryWrapper<SpecCategoryEntity> wrapper = new LambdaQueryWrapper<SpecCategoryEntity>()
                .select(SpecCategoryEntity::getCategoryCode,
                        SpecCategoryEntity::getCategoryName,
                        SpecCategoryEntity::getMapDesc);
        if (orgIsolation.enabled()) {
            wrapper.eq(InfraBaseEntity::getOrgId, orgId);
        }
        // Sorting by sortOrder and then id fixes the domain order even when two categories share a
        // sortOrder.
        wrapper.orderByAsc(SpecCategoryEntity::getSortOrder)
                .orderByAsc(BaseEntity::getId);
        return wrapper;
    }

    /**
     * 单域点位排序（稳定可复现）：HARD 置顶，其余按优先级降序、命中次数降序，最终按业务编码升序。
     */
    private static List<SpecMapPoint> toMapCandidates(List<SpecItemEntity> domainRows) {
        // The incoming group list is copied before sorting, so rowsByDomain is left unchanged.
        if (domainRows.isEmpty()) {
            return Collections.emptyList();
        }

        List<SpecItemEntity> sorted = new ArrayList<>(domainRows);
        sorted.sort(SpecItemServiceImpl::compareMapCandidates);

        List<SpecMapPoint> candidates = new ArrayList<>(sorted.size());
        for (SpecItemEntity item : sorted) {
            candidates.add(new SpecMapPoint(
                    trimToEmpty(item.getSpecCode()),
                    trimToEmpty(item.getTitle()),
                    SpecStrength.normalize(item.getStrength())));
        }
        return candidates;
    }

    /**
     * HARD items come first. For example, HARD with priority 1 comes before non-HARD with priority
     * 9, and between two non-HARD items with priority 5 the one with 7 hits comes before the one
     * with 3. Equal counts fall back to ascending specCode, so the order is total and repeatable.
     */
    private static int compareMapCandidates(SpecItemEntity left, SpecItemEntity right) {
        int strengthRank = Integer.compare(hardRank(left), hardRank(right));
        if (strengthRank != 0) {
            return strengthRank;
        }
        // The right operand comes first here, which makes the order descending; a null priority or
        // hit count sorts as 0.
        int priorityRank = Integer.compare(nullToZero(right.getPriority()), nullToZero(left.getPriority()));
        if (priorityRank != 0) {
            return priorityRank;
        }
        int hitRank = Integer.compare(nullToZero(right.getHitCount()), nullToZero(left.getHitCount()));
        if (hitRank != 0) {
            return hitRank;
        }
        return trimToEmpty(left.getSpecCode()).compareTo(trimToEmpty(right.getSpecCode()));
    }

    private static int hardRank(SpecItemEntity item) {
        // This is an exact string match against the stored strength value; anything else ranks 1.
        return "HARD".equals(item.getStrength()) ? 0 : 1;
    }

    private static int nullToZero(Integer value) {
        return value == null ? 0 : value;
    }

    private static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /** 已发布 + 同组织的基础范围：发布与检索的可见域一致，抽出来免得两处条件漂开。 */
    private LambdaQueryWrapper<SpecItemEntity> publishedScope(Long orgId) {
        // All published readers and the map start from this wrapper, so changing it changes what
        // every one of them can see.
        LambdaQueryWrapper<SpecItemEntity> wrapper = new LambdaQueryWrapper<SpecItemEntity>()
                .eq(SpecItemEntity::getStatus, "published");
        // 开启组织隔离时按组织过滤
        if (orgIsolation.enabled()) {
            wrapper.eq(InfraBaseEntity::getOrgId, orgId);
        }
        return wrapper;
    }

    /** 查单条并校验组织归属（越权的记录对外表现得和不存在一样）。 */
    private SpecItemEntity requireOwned(Long itemId, Long orgId) {
        // A missing row and a row from another organisation raise the same exception, so callers
        // cannot tell whether an id exists.
        SpecItemEntity entity = getById(itemId);
        if (entity == null || !orgIsolation.canAccess(entity.getOrgId(), orgId)) {
            throw new IllegalArgumentException("规范条目不存在");
        }
        return entity;
    }

    /**
     * No org condition is added because the fingerprint is computed with orgId. The lookup ignores
     * status, so rejected and archived rows also match.
     */
    private SpecItemEntity findByFingerprint(String fingerprint) {
        return getOne(new LambdaQueryWrapper<SpecItemEntity>()
                .eq(SpecItemEntity::getFingerprint, fingerprint), false);
    }

    /**
     * 命中既有规范：计数 +1、置信度取高；正文与状态不动。已驳回的口径拒收。
     *
     * @return 命中回执文案
     */
    private String accumulateHit(SpecItemEntity existing, Integer confidence) {

        // 已驳回不复活：想重收，先把这条驳回记录删掉
        Assert.isTrue(!"rejected".equals(existing.getStatus()),
                "该口径此前已被驳回（" + existing.getSpecCode() + "），不再重复收录。确实要收进来，请先删除那条驳回记录再重新录入（驳回记录留着是为了挡住反复提）");

        // 数据库侧原子递增，置信度只升不降
        LambdaUpdateWrapper<SpecItemEntity> update = new LambdaUpdateWrapper<SpecItemEntity>()
                .eq(SpecItemEntity::getId, existing.getId())
                .setSql("hit_count = IFNULL(hit_count, 0) + 1");
        // Both increments happen in SQL on the current row, so concurrent hits do not overwrite
        // each other. GREATEST keeps the higher confidence, with a stored null counted as 0; for
        // example, stored 80 with incoming 60 stays 80. The concatenated value is an Integer
        // already checked to be within 0–100.
        if (confidence != null) {
            update.setSql("confidence = GREATEST(IFNULL(confidence, 0), " + confidence + ")");
        }
        update(update);

        // The in-memory count is the value read earlier plus one. Under concurrent hits it can be
        // lower than the database value.
        int hitCount = (existing.getHitCount() == null ? 0 : existing.getHitCount()) + 1;
        existing.setHitCount(hitCount);

        log.info("规范条目命中已有指纹: specCode={}, status={}, hitCount={}",
                existing.getSpecCode(), existing.getStatus(), hitCount);

        // The receipt names the existing code and status so the caller knows nothing besides the
        // counters changed.
        return "该口径已存在（" + existing.getSpecCode() + "，状态 " + existing.getStatus()
                + "），已累加一次命中次数，未改动正文与状态";
    }

    /**
     * 单域条目数上限：只数本组织该域内处于 {@link SpecStatus#OCCUPYING} 状态的条目，
     * 达到配置的上限即拒绝。
     */
    private void requireWithinMaxPerCategory(Long orgId, String domainCode) {
        // Only statuses in SpecStatus.OCCUPYING count toward the limit, and the org filter applies
        // regardless of isolation. For example, with a limit of 50, 49 occupying items pass and 50
        // throw.
        int maxPerCategory = specProperties.getItem().getMaxPerCategory();
        long current = count(new LambdaQueryWrapper<SpecItemEntity>()
                .eq(InfraBaseEntity::getOrgId, orgId)
                .eq(SpecItemEntity::getDomainCode, domainCode)
                .in(SpecItemEntity::getStatus, SpecStatus.OCCUPYING));
        if (current < maxPerCategory) {
            return;
        }
        throw new IllegalArgumentException("业务域 " + domainCode + " 已有 " + current + " 条规范，达到单域上限 "
                + maxPerCategory + " 条。请拆出子分类（例如把「财务」拆成「结算」与「报表」）"
                + "或往已有条目里补 payload，而不是调大这个上限：一个域堆到 200 条通常意味着粒度已经碎了");
    }

    /**
     * 业务域必须在组织分类表里有对应分类——规范挂在分类下，地图按分类分组。
     *
     * @return trim 后的域编码
     */
    private String requireDomain(String domainCode, Long orgId) {
        // The trimmed code returned here is the one later used for the fingerprint, the limit
        // count and storage.
        Assert.hasText(domainCode, "业务域编码不能为空");
        String trimmed = domainCode.trim();
        // 按调用方传入的组织查分类
        long exists = specCategoryMapper.selectCount(new LambdaQueryWrapper<SpecCategoryEntity>()
                .eq(InfraBaseEntity::getOrgId, orgId)
                .eq(SpecCategoryEntity::getCategoryCode, trimmed));
        Assert.isTrue(exists > 0, "业务域 " + trimmed + " 在本组织还没有建对应的规范分类。规范必须挂在分类下（地图按分类分组），请先在「业务规范分类」里建这个域");
        return trimmed;
    }

    /** 条目类型白名单：非白名单值抛错并列出合法值。 */
    private static String requireItemType(String itemType) {
        // A null from normalize means the value is not in the whitelist, and that includes a null
        // input.
        String normalized = SpecItemType.normalize(itemType);
        Assert.isTrue(normalized != null, "条目类型不合法: " + itemType
                + "，可选 TERM/OBJECT/FIELD/FLOW/METRIC/CONSTRAINT/ACCEPTANCE");
        return normalized;
    }

    private static String requireTitle(String title) {
        // The length is checked after trimming and counted in Java chars.
        Assert.hasText(title, "规范标题不能为空");
        String trimmed = title.trim();
        Assert.isTrue(trimmed.length() <= TITLE_MAX,
                "规范标题不能超过 " + TITLE_MAX + " 字（当前 " + trimmed.length()
                        + " 字）。地图上标题是不截断的，超长标题会挤掉同分类其它点位的预算");
        return trimmed;
    }

    private static String requireStatement(String statement) {
        // Only the trimmed statement is stored and fingerprinted.
        Assert.hasText(statement, "规范陈述不能为空：注入正文与幂等指纹都算在它上面");
        return statement.trim();
    }

    /** payload 留空放行，非空时必须是合法 JSON。 */
    private static void requirePayload(String payloadJson) {
        // A blank payload is allowed and stored as the DTO supplied it. A non-blank payload must
        // pass Hutool's JSONUtil.isTypeJSON.
        if (StrUtil.isBlank(payloadJson)) {
            return;
        }
        Assert.isTrue(JSONUtil.isTypeJSON(payloadJson),
                "payloadJson 不是合法 JSON。留空可以，写进去就得能被解析：后续机器消费靠它");
    }

    /** 适用范围：空白视为未填，非空时限长。 */
    private static String requireAppliesTo(String appliesTo) {
        // A blank value becomes null, so whitespace-only input clears the field on both write and
        // edit.
        if (StrUtil.isBlank(appliesTo)) {
            return null;
        }
        String trimmed = appliesTo.trim();
        Assert.isTrue(trimmed.length() <= APPLIES_TO_MAX,
                "适用范围不能超过 " + APPLIES_TO_MAX + " 字（当前 " + trimmed.length()
                        + " 字），请精简列举");
        return trimmed;
    }

    /** 置信度须在 0-100，越界抛错；用户手写且未填时视为满分。 */
    private static Integer resolveConfidence(Integer confidence, SpecSourceType source) {
        // A zero confidence is accepted and kept. Only a null value falls back to the per-source
        // default.
        if (confidence == null) {
            return source == SpecSourceType.USER_WRITTEN ? USER_WRITTEN_CONFIDENCE : null;
        }
        Assert.isTrue(confidence >= 0 && confidence <= 100, "置信度必须在 0 到 100 之间（当前 " + confidence + "）");
        return confidence;
    }

    /**
     * 编辑准入：已发布/被取代的条目不能直接改写；归档/驳回的不在可编辑状态。
     * 其余状态（草稿、候选等）放行。
     */
    private static void requireEditable(SpecItemEntity entity) {
        // Anything not matched by the two checks below passes, including draft, candidate and any
        // other status.
        String status = SpecStatus.normalize(entity.getStatus());
        if ("published".equals(status) || "superseded".equals(status)) {
            throw new IllegalArgumentException("规范 " + entity.getSpecCode() + " 已"
                    + ("published".equals(status) ? "发布" : "被取代")
                    + "，不能直接改写。已发布的正文模型正在用，改动必须走新条目取代的流程（第 3 期）；"
                    + "本期要更正请删除后重新录入并复核");
        }
        if ("archived".equals(status) || "rejected".equals(status)) {
            throw new IllegalArgumentException("规范 " + entity.getSpecCode() + " 已"
                    + ("archived".equals(status) ? "归档" : "驳回")
                    + "，不在可编辑状态。需要重新收录请新建一条");
        }
    }

    /**
     * 业务编码生成：spec_ + 7 位小写字母数字，查全库保唯一，连续冲突到上限即抛错。
     */
    private String generateSpecCode() {
        // Each attempt checks the candidate against every organisation's rows, so spec codes are
        // unique across the whole table. After five taken codes in a row the call fails rather
        // than looping.
        for (int attempt = 0; attempt < SPEC_CODE_ATTEMPTS; attempt++) {
            String candidate = SPEC_CODE_PREFIX + randomCodeSuffix();
            long conflicts = count(new LambdaQueryWrapper<SpecItemEntity>()
                    .eq(SpecItemEntity::getSpecCode, candidate));
            if (conflicts == 0) {
                return candidate;
            }
        }
        throw new IllegalStateException("规范业务码连续 " + SPEC_CODE_ATTEMPTS + " 次生成冲突，请重试");
    }

    private static String randomCodeSuffix() {
        // Each of the 7 characters is drawn uniformly from 36 symbols, which gives 36^7 possible
        // suffixes.
        StringBuilder sb = new StringBuilder(SPEC_CODE_RANDOM_LENGTH);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < SPEC_CODE_RANDOM_LENGTH; i++) {
            sb.append(SPEC_CODE_ALPHABET[random.nextInt(SPEC_CODE_ALPHABET.length)]);
        }
        return sb.toString();
    }

    /** 来源账号 ID 能解析成数字时作为操作人 ID，否则为空。 */
    private static Long parseOperatorId(String sourceAccountId) {
        // Surrounding spaces are trimmed before parsing: " 42 " gives 42, while "abc" or a value
        // too large for a long gives null instead of failing the write.
        if (StrUtil.isBlank(sourceAccountId)) {
            return null;
        }
        try {
            return Long.parseLong(sourceAccountId.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
