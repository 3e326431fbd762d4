/*
 * Manages business function definitions per organization: creating, updating, publishing,
 * archiving and deleting them, and building the card list for the group page with light
 * statistics. Every lookup by id goes through requireOwned, and every list query goes through
 * scopeOwned, so the org check sits in one place on each path. A new function is saved as a draft
 * once its name, kind, content mode, group and code pass validation. Only publishFunction moves it
 * to published, after its active fields pass validation, and requireWritableFunction then allows
 * record entry based on that status. listCards runs one function query, then batched group, field
 * and record aggregates keyed by id text, and merges them into one card per function.
 */
package com.telletro.infra.harness.business.service.impl;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.common.facade.mapper.entity.BaseEntity;
import com.telletro.infra.common.facade.mapper.entity.InfraBaseEntity;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.business.config.BusinessProperties;
import com.telletro.infra.harness.business.dto.BusinessFunctionCardDto;
import com.telletro.infra.harness.business.dto.BusinessFunctionDto;
import com.telletro.infra.harness.business.dto.BusinessFunctionQueryDto;
import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.entity.BusinessGroupEntity;
import com.telletro.infra.harness.business.entity.BusinessRecordEntity;
import com.telletro.infra.harness.business.enums.BusinessFunctionKind;
import com.telletro.infra.harness.business.enums.BusinessFunctionStatus;
import com.telletro.infra.harness.business.enums.BusinessSourceType;
import com.telletro.infra.harness.business.mapper.BusinessFieldMapper;
import com.telletro.infra.harness.business.mapper.BusinessFunctionMapper;
import com.telletro.infra.harness.business.mapper.BusinessGroupMapper;
import com.telletro.infra.harness.business.mapper.BusinessRecordMapper;
import com.telletro.infra.harness.business.service.IBusinessFunctionService;
import com.telletro.infra.harness.business.support.BusinessAggregateRow;
import com.telletro.infra.harness.business.support.BusinessCodeGenerator;
import com.telletro.infra.harness.business.support.BusinessFieldQueries;
import com.telletro.infra.harness.business.support.BusinessGroupScope;
import com.telletro.infra.harness.business.support.BusinessIdCodec;
import com.telletro.infra.harness.business.support.BusinessMetaValidator;
import com.telletro.infra.harness.business.support.BusinessRecordQueries;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * 业务功能服务实现。
 *
 * <p>本类完成业务功能元数据管理，并派生分组页所需的轻量统计。</p>
 */
@Slf4j
@Service
public class BusinessFunctionServiceImpl extends IBaseServiceImpl<BusinessFunctionEntity, BusinessFunctionMapper> implements IBusinessFunctionService {

    /**
     * Alias for the max(add_time) column in rollupRecords. The same constant is used both to
     * select the column and to read it back, so the two names always match.
     */
    private static final String LAST_ADD_TIME_ALIAS = "last_add_time";

    /**
     * Provides the org rules used throughout: enabled() decides whether queries get an org filter,
     * canAccess checks a loaded row's org, and orgRequiredForQuery decides whether a list query
     * may run at all.
     */
    @Autowired
    private OrgIsolationSupport orgIsolation;

    @Autowired
    private BusinessProperties businessProperties;

    @Autowired
    private BusinessGroupMapper businessGroupMapper;

    /**
     * Turns a group id into that group plus its children, which listCards uses as its group
     * filter.
     */
    @Autowired
    private BusinessGroupScope businessGroupScope;

    @Autowired
    private BusinessFieldMapper businessFieldMapper;

    @Autowired
    private BusinessRecordMapper businessRecordMapper;

    @Override
    public BusinessFunctionEntity createFunction(BusinessFunctionDto dto, Long orgId) {
        // Same as the three-argument form, with the source fixed to USER_WRITTEN.
        return createFunction(dto, orgId, BusinessSourceType.USER_WRITTEN);
    }

    @Override
    public BusinessFunctionEntity createFunction(BusinessFunctionDto dto, Long orgId, BusinessSourceType source) {
        // Validation runs in a fixed order: source, dto, org, name, kind, content mode, group,
        // code and agent description. The first failure throws IllegalArgumentException before
        // anything is written.
        Assert.notNull(source, "功能来源不能为空");
        Assert.notNull(dto, "功能信息不能为空");
        // 功能必须归属某个组织
        Assert.isTrue(OrgIsolationSupport.hasOrg(orgId), "未获取到当前账号的组织身份，无法确定业务功能的归属组织");
        String functionName = BusinessMetaValidator.requireName(dto.getFunctionName(), "功能名称");
        String kind = BusinessMetaValidator.requireKind(dto.getKind());
        // The content mode is validated against the already normalized kind, so the kind must be
        // resolved first.
        String contentMode = BusinessMetaValidator.requireContentMode(dto.getContentMode(), kind);
        // 校验分组：功能必须挂在一个可用分组下
        Long groupId = requireUsableGroup(dto.getGroupId(), orgId);
        // excludeId is null because no row exists yet, so any existing function with this code in
        // the org counts as a clash.
        String functionCode = resolveFunctionCode(dto.getFunctionCode(), functionName, orgId, null);
        String agentDesc = BusinessMetaValidator.requireAgentDesc(dto.getAgentDesc(), functionName);

        BusinessFunctionEntity entity = new BusinessFunctionEntity();
        entity.setFunctionCode(functionCode);
        entity.setFunctionName(functionName);
        entity.setGroupId(groupId);
        entity.setKind(kind);
        entity.setContentMode(contentMode);
        entity.setDescription(BusinessMetaValidator.trimToLength(dto.getDescription(), 500, "功能说明"));
        entity.setAgentDesc(agentDesc);
        entity.setIcon(BusinessMetaValidator.requireIcon(dto.getIcon()));
        // 新功能先保存为草稿，发布后才允许录入
        entity.setStatus("draft");
        // A missing or negative limit is stored as 0; for example -5 becomes 0 and 20 stays 20.
        entity.setRecordLimit(normalizeRecordLimit(dto.getRecordLimit()));
        // A missing sort order becomes 0, which puts the function first in the ascending
        // sortOrder, id ordering used by the list queries.
        entity.setSortOrder(dto.getSortOrder() == null ? 0 : dto.getSortOrder());
        entity.setSourceType(source.getCode());
        entity.setOrgId(orgId);
        // save fills in the generated id, which the log line and the caller then use.
        save(entity);
        log.info("创建业务功能成功: id={}, functionCode={}, kind={}, source={}, orgId={}", entity.getId(), functionCode,
                kind, source.getCode(), orgId);
        return entity;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public BusinessFunctionEntity updateFunction(BusinessFunctionDto dto, Long orgId) {
        Assert.notNull(dto, "功能信息不能为空");
        Assert.hasText(dto.getId(), "功能 ID 不能为空");
        BusinessFunctionEntity entity = requireOwned(BusinessIdCodec.parse(dto.getId(), "功能 ID"), orgId);
        String functionName = BusinessMetaValidator.requireName(dto.getFunctionName(), "功能名称");
        requireKindUnchanged(dto.getKind(), entity);
        String contentMode = BusinessMetaValidator.requireContentMode(dto.getContentMode(), entity.getKind());
        if (StrUtil.isNotBlank(dto.getFunctionCode())) {
            // Passing the entity's own id as excludeId keeps the row's current code from counting
            // as a duplicate of itself.
            entity.setFunctionCode(resolveFunctionCode(dto.getFunctionCode(), functionName, orgId, entity.getId()));
        }
        // 分组一变，已有记录的分组一并迁移
        Long previousGroupId = entity.getGroupId();
        if (StrUtil.isNotBlank(dto.getGroupId())) {
            entity.setGroupId(requireUsableGroup(dto.getGroupId(), orgId));
        }
        String agentDesc = BusinessMetaValidator.requireAgentDesc(dto.getAgentDesc(), functionName);
        entity.setFunctionName(functionName);
        entity.setContentMode(contentMode);
        entity.setDescription(BusinessMetaValidator.trimToLength(dto.getDescription(), 500, "功能说明"));
        entity.setAgentDesc(agentDesc);
        entity.setIcon(BusinessMetaValidator.requireIcon(dto.getIcon()));
        entity.setRecordLimit(normalizeRecordLimit(dto.getRecordLimit()));
        if (dto.getSortOrder() != null) {
            entity.setSortOrder(dto.getSortOrder());
        }
        updateById(entity);
        // Records are moved only after updateById, and only on a real change. Moving from group 10
        // to group 12 relinks the records; sending 10 again does nothing.
        if (previousGroupId != null && !previousGroupId.equals(entity.getGroupId())) {
            relinkRecordsGroup(entity.getId(), entity.getGroupId());
        }
        log.info("更新业务功能成功: id={}, functionCode={}, orgId={}", entity.getId(), entity.getFunctionCode(), orgId);
        return entity;
    }

    @Override
    public BusinessFunctionEntity getFunctionDetail(String functionId, Long orgId) {
        Assert.hasText(functionId, "功能 ID 不能为空");
        return requireOwned(BusinessIdCodec.parse(functionId, "功能 ID"), orgId);
    }

    @Override
    public List<BusinessFunctionCardDto> listCards(BusinessFunctionQueryDto query, Long orgId) {
        // If orgRequiredForQuery rejects this org id, the method returns an empty list without
        // running any query.
        if (!orgIsolation.orgRequiredForQuery(orgId)) {
            return Collections.emptyList();
        }
        BusinessFunctionQueryDto condition = query == null ? new BusinessFunctionQueryDto() : query;
        LambdaQueryWrapper<BusinessFunctionEntity> wrapper = scopeOwned(new LambdaQueryWrapper<>(), orgId);
        // A null result means no group filter is applied. An empty list means the requested group
        // resolved to nothing, so no function can match and the method returns early.
        List<Long> groupIds = expandGroupIds(condition.getGroupId(), orgId);
        if (groupIds != null) {
            if (groupIds.isEmpty()) {
                return Collections.emptyList();
            }
            wrapper.in(BusinessFunctionEntity::getGroupId, groupIds);
        }
        String kind = StrUtil.trimToNull(condition.getKind());
        if (kind != null) {
            // Kind and status filters are normalized first, so an unknown value throws instead of
            // quietly matching nothing.
            wrapper.eq(BusinessFunctionEntity::getKind, BusinessMetaValidator.requireKind(kind));
        }
        String status = StrUtil.trimToNull(condition.getStatus());
        if (status != null) {
            wrapper.eq(BusinessFunctionEntity::getStatus, requireStatus(status));
        }
        String keyword = StrUtil.trimToNull(condition.getKeyword());
        if (keyword != null) {
            // The name and code LIKE conditions are grouped inside and(...). This keeps their OR
            // from escaping the org and group conditions added earlier.
            wrapper.and(w -> w.like(BusinessFunctionEntity::getFunctionName, keyword)
                    .or().like(BusinessFunctionEntity::getFunctionCode, keyword));
        }
        // Sorting on id after sortOrder gives a stable order when several functions share a
        // sortOrder.
        wrapper.orderByAsc(BusinessFunctionEntity::getSortOrder).orderByAsc(BusinessFunctionEntity::getId);
        List<BusinessFunctionEntity> functions = list(wrapper);
        if (functions.isEmpty()) {
            return Collections.emptyList();
        }
        // All three lookup maps are keyed by BusinessIdCodec.toText of the id, matching the card
        // id computed below. The early return above guarantees that the IN lists built from these
        // functions are never empty.
        Map<String, String> groupNames = groupNames(functions, orgId);
        Map<String, Long> fieldCounts = countFieldsByFunction(functions);
        Map<String, Long> recordCounts = new LinkedHashMap<>();
        Map<String, String> lastAddTimes = new LinkedHashMap<>();
        rollupRecords(functions, recordCounts, lastAddTimes);
        List<BusinessFunctionCardDto> cards = new ArrayList<>(functions.size());
        for (BusinessFunctionEntity entity : functions) {
            String id = BusinessIdCodec.toText(entity.getId());
            BusinessFunctionCardDto card = new BusinessFunctionCardDto();
            card.setId(id);
            card.setFunctionCode(entity.getFunctionCode());
            card.setFunctionName(entity.getFunctionName());
            card.setGroupId(BusinessIdCodec.toText(entity.getGroupId()));
            card.setGroupName(groupNames.get(card.getGroupId()));
            card.setKind(entity.getKind());
            card.setKindLabel(BusinessFunctionKind.labelOf(entity.getKind()));
            card.setContentMode(entity.getContentMode());
            card.setStatus(entity.getStatus());
            card.setStatusLabel(BusinessFunctionStatus.labelOf(entity.getStatus()));
            card.setIcon(entity.getIcon());
            card.setDescription(entity.getDescription());
            // A function with no active fields or no live records has no aggregate row. Its counts
            // therefore fall back to 0, and lastAddTime stays null.
            card.setFieldCount(fieldCounts.getOrDefault(id, 0L).intValue());
            card.setRecordCount(recordCounts.getOrDefault(id, 0L));
            card.setLastAddTime(lastAddTimes.get(id));
            cards.add(card);
        }
        return cards;
    }

    @Override
    public List<BusinessFunctionEntity> listPublishedFunctions(Long orgId) {
        LambdaQueryWrapper<BusinessFunctionEntity> wrapper = new LambdaQueryWrapper<BusinessFunctionEntity>()
                .eq(BusinessFunctionEntity::getStatus, "published")
                .orderByAsc(BusinessFunctionEntity::getSortOrder)
                .orderByAsc(BusinessFunctionEntity::getId);
        return list(scopeOwned(wrapper, orgId));
    }

    @Override
    public List<BusinessFunctionEntity> listByCodes(Collection<String> functionCodes, Long orgId) {
        List<String> codes = distinctCodes(functionCodes);
        if (codes.isEmpty() || !orgIsolation.orgRequiredForQuery(orgId)) {
            return Collections.emptyList();
        }
        LambdaQueryWrapper<BusinessFunctionEntity> wrapper = new LambdaQueryWrapper<BusinessFunctionEntity>()
                .in(BusinessFunctionEntity::getFunctionCode, codes)
                .orderByAsc(BusinessFunctionEntity::getSortOrder)
                .orderByAsc(BusinessFunctionEntity::getId);
        return list(scopeOwned(wrapper, orgId));
    }

    @Override
    public BusinessFunctionEntity publishFunction(String functionId, Long orgId) {
        BusinessFunctionEntity entity = requireOwned(BusinessIdCodec.parse(functionId, "功能 ID"), orgId);
        if ("published".equals(entity.getStatus())) {
            return entity;
        }
        // 发布前校验当前有效字段
        BusinessMetaValidator.requirePublishableFields(activeFields(entity.getId()));
        // 只写状态列，不整行回写
        writeStatus(entity, "published", orgId);
        log.info("发布业务功能成功: id={}, functionCode={}, orgId={}", entity.getId(), entity.getFunctionCode(), orgId);
        return entity;
    }

    @Override
    public String publishProblem(String functionId, Long orgId) {
        BusinessFunctionEntity entity = requireOwned(BusinessIdCodec.parse(functionId, "功能 ID"), orgId);
        if ("published".equals(entity.getStatus())) {
            return null;
        }
        return BusinessMetaValidator.publishableFieldsProblem(activeFields(entity.getId()));
    }

    @Override
    public void archiveFunction(String functionId, Long orgId) {
        BusinessFunctionEntity entity = requireOwned(BusinessIdCodec.parse(functionId, "功能 ID"), orgId);
        if ("archived".equals(entity.getStatus())) {
            return;
        }
        writeStatus(entity, "archived", orgId);
        log.info("归档业务功能成功: id={}, functionCode={}, orgId={}", entity.getId(), entity.getFunctionCode(), orgId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteFunction(String functionId, Long orgId) {
        BusinessFunctionEntity entity = requireOwned(BusinessIdCodec.parse(functionId, "功能 ID"), orgId);
        // 仍有未删除记录的功能不允许删除，删除只级联清理字段定义
        long alive = businessRecordMapper.selectCount(BusinessRecordQueries.live()
                .eq(BusinessRecordEntity::getFunctionId, entity.getId()));
        Assert.isTrue(alive == 0, "功能「" + entity.getFunctionName() + "」下还有 " + alive
                + " 条记录。删功能不会级联删记录（一次误点就没了一批业务数据且无法撤回），"
                + "留成孤儿记录又让那批数据再也没有入口。请先清空记录，或改用「归档」对外关闭");
        // Field definitions are removed by function id before the function row itself; records are
        // never touched here.
        businessFieldMapper.delete(new LambdaQueryWrapper<BusinessFieldEntity>()
                .eq(BusinessFieldEntity::getFunctionId, entity.getId()));
        removeById(entity.getId());
        log.info("删除业务功能成功: id={}, functionCode={}, orgId={}", entity.getId(), entity.getFunctionCode(), orgId);
    }

    @Override
    public BusinessFunctionEntity requireWritableFunction(Long functionId, Long orgId) {
        BusinessFunctionEntity entity = functionId == null ? null : getById(functionId);
        if (entity == null || !orgIsolation.canAccess(entity.getOrgId(), orgId)) {
            throw new IllegalArgumentException("业务功能不存在");
        }
        String status = entity.getStatus();
        if (!BusinessFunctionStatus.acceptsRecord(status)) {
            // 草稿与归档状态的功能都不接收录入，报错提示操作人下一步
            throw new IllegalArgumentException("draft".equals(status)
                    ? "功能「" + entity.getFunctionName() + "」还是草稿状态，先在编辑页点「保存并发布」才能录入数据"
                    : "功能「" + entity.getFunctionName() + "」已归档，不再接收新数据");
        }
        return entity;
    }

    private BusinessFunctionEntity requireOwned(Long functionId, Long orgId) {
        // A null id, a missing row and a row from an inaccessible org all produce the same
        // message. The caller cannot tell these three cases apart.
        BusinessFunctionEntity entity = functionId == null ? null : getById(functionId);
        if (entity == null || !orgIsolation.canAccess(entity.getOrgId(), orgId)) {
            throw new IllegalArgumentException("业务功能不存在");
        }
        return entity;
    }

    private LambdaQueryWrapper<BusinessFunctionEntity> scopeOwned(LambdaQueryWrapper<BusinessFunctionEntity> wrapper, Long orgId) {
        // The org condition is added only when isolation is enabled. The same wrapper instance is
        // changed and returned.
        if (!orgIsolation.enabled()) {
            return wrapper;
        }
        return wrapper.eq(InfraBaseEntity::getOrgId, orgId);
    }

    /**
     * 功能类型创建后不可修改；要换形态请新建一个功能。
     */
    private void requireKindUnchanged(String requestedKind, BusinessFunctionEntity entity) {
        // A blank requested kind means the kind is left as it is. Otherwise the kind is normalized
        // first, and comparing it with the stored kind must give an exact match.
        String trimmed = StrUtil.trimToNull(requestedKind);
        if (trimmed == null) {
            return; // 接口调用方可以不带类型，语义就是"类型不改"
        }
        String normalized = BusinessMetaValidator.requireKind(trimmed);
        Assert.isTrue(normalized.equals(entity.getKind()),
                "功能「" + entity.getFunctionName() + "」的类型不能改（当前是"
                        + BusinessFunctionKind.labelOf(entity.getKind()) + "）。"
                        + "改类型不会搬存量数据，那批记录在新形态下读不出来；要换形态请新建一个功能");
    }

    private Long requireUsableGroup(String groupId, Long orgId) {
        Assert.hasText(groupId, "所属分组 ID 不能为空：功能必须挂在一个具体分组下，否则分组树里会出现一批"
                + "「不属于任何分组」的功能，而树是唯一能把它们找出来的入口");
        // The text id is parsed before the lookup, so a badly formed id fails on parsing and not
        // on the not-found check.
        long parsed = BusinessIdCodec.parse(groupId, "所属分组 ID");
        BusinessGroupEntity group = businessGroupMapper.selectById(parsed);
        if (group == null || !orgIsolation.canAccess(group.getOrgId(), orgId)) {
            throw new IllegalArgumentException("所属业务分组不存在");
        }
        // 停用的分组不能挂功能
        Assert.isTrue(BusinessMetaValidator.isOn(group.getEnabled()),
                "所属分组「" + group.getGroupName() + "」已停用，不能把新功能挂进停用的分组；请先启用该分组，或换一个分组");
        return group.getId();
    }

    private String resolveFunctionCode(String explicitCode, String functionName, Long orgId, Long excludeId) {
        // derive receives a predicate that reports whether a candidate code is already taken in
        // the org, excluding this row. The final count check applies to whatever derive returns,
        // an explicit code included, and throws on a clash.
        String code = BusinessCodeGenerator.derive(explicitCode, functionName, "fn_",
                candidate -> countByFunctionCode(orgId, candidate, excludeId) > 0);
        String validated = BusinessMetaValidator.requireCode(code, "功能编码");
        Assert.isTrue(countByFunctionCode(orgId, validated, excludeId) == 0, "功能编码已存在: " + validated);
        return validated;
    }

    private long countByFunctionCode(Long orgId, String functionCode, Long excludeId) {
        // Counts functions with this exact code. It leaves out the row being updated and is
        // org-scoped only when isolation is enabled.
        LambdaQueryWrapper<BusinessFunctionEntity> wrapper = new LambdaQueryWrapper<BusinessFunctionEntity>()
                .eq(BusinessFunctionEntity::getFunctionCode, functionCode);
        if (excludeId != null) {
            wrapper.ne(BusinessFunctionEntity::getId, excludeId);
        }
        return count(scopeOwned(wrapper, orgId));
    }

    private int normalizeRecordLimit(Integer recordLimit) {
        // Collapses null and negative values to 0.
        return recordLimit == null || recordLimit < 0 ? 0 : recordLimit;
    }

    private static String requireStatus(String status) {
        // Throws when normalize returns null for the value; otherwise returns the normalized
        // status that listCards filters on.
        String normalized = BusinessFunctionStatus.normalize(status);
        if (normalized == null) {
            throw new IllegalArgumentException("业务功能状态只能是 draft / published / archived，当前值: " + status);
        }
        return normalized;
    }

    private List<BusinessFieldEntity> activeFields(Long functionId) {
        // Active fields of one function in display order. Publishing checks and reports on this
        // list.
        return businessFieldMapper.selectList(BusinessFieldQueries.active()
                .eq(BusinessFieldEntity::getFunctionId, functionId)
                .orderByAsc(BusinessFieldEntity::getSortOrder)
                .orderByAsc(BusinessFieldEntity::getId));
    }

    /**
     * 只回写状态：不整行携带实体字段更新，避免并发写把别人刚改的内容打回旧值。
     */
    private void writeStatus(BusinessFunctionEntity entity, String status, Long orgId) {
        mapper.update(null, new LambdaUpdateWrapper<BusinessFunctionEntity>()
                .set(BusinessFunctionEntity::getStatus, status)
                .set(BaseEntity::getUpdateTime, new Date())
                .eq(BaseEntity::getId, entity.getId())
                // 仅在组织隔离开启时附带组织过滤
                .eq(orgIsolation.enabled(), InfraBaseEntity::getOrgId, orgId));
        entity.setStatus(status);
    }

    private void relinkRecordsGroup(Long functionId, Long groupId) {
        // Moves only live records of the function to the new group id.
        businessRecordMapper.update(null, BusinessRecordQueries.liveUpdate()
                .eq(BusinessRecordEntity::getFunctionId, functionId)
                .set(BusinessRecordEntity::getGroupId, groupId));
    }

    private List<Long> expandGroupIds(String groupId, Long orgId) {
        // Delegates to selfAndChildren; listCards reads its result as null for "no filter" and
        // empty for "nothing matches".
        return businessGroupScope.selfAndChildren(groupId, orgId);
    }

    private Map<String, String> groupNames(List<BusinessFunctionEntity> functions, Long orgId) {
        // Builds a list of group ids with nulls dropped and duplicates removed, in first-seen
        // order. Five functions spread over two groups cost one batch lookup of two ids.
        List<Long> groupIds = functions.stream()
                .map(BusinessFunctionEntity::getGroupId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        Map<String, String> names = new LinkedHashMap<>();
        if (groupIds.isEmpty()) {
            return names;
        }
        List<BusinessGroupEntity> groups = businessGroupMapper.selectBatchIds(groupIds);
        for (BusinessGroupEntity group : groups) {
            // Groups outside the caller's org are skipped, so a card pointing at one gets a null
            // groupName.
            if (!orgIsolation.canAccess(group.getOrgId(), orgId)) {
                continue;
            }
            names.put(BusinessIdCodec.toText(group.getId()), group.getGroupName());
        }
        return names;
    }

    private Map<String, Long> countFieldsByFunction(List<BusinessFunctionEntity> functions) {
        // Counts active fields per function in one grouped query. Each result row holds
        // function_id and field_count, which BusinessAggregateRow reads back.
        QueryWrapper<BusinessFieldEntity> wrapper = BusinessFieldQueries.activeAggregate()
                .in("function_id", functionIds(functions))
                .groupBy("function_id");
        wrapper.select("function_id", "count(1) as field_count");
        Map<String, Long> counts = new LinkedHashMap<>();
        for (Map<String, Object> row : businessFieldMapper.selectMaps(wrapper)) {
            String functionId = BusinessAggregateRow.text(row, "function_id");
            if (functionId != null) {
                counts.put(functionId, BusinessAggregateRow.count(row, "field_count"));
            }
        }
        return counts;
    }

    /**
     * Uses one grouped query over live records to fill both maps the caller passed in. For each
     * function it stores the record count and the latest add_time, formatted by
     * BusinessAggregateRow.time.
     */
    private void rollupRecords(List<BusinessFunctionEntity> functions, Map<String, Long> counts, Map<String, String> lastAddTimes) {
        QueryWrapper<BusinessRecordEntity> wrapper = BusinessRecordQueries.liveAggregate()
                .in("function_id", functionIds(functions))
                .groupBy("function_id");
        wrapper.select("function_id",
                "count(1) as record_count",
                "max(add_time) as " + LAST_ADD_TIME_ALIAS);
        for (Map<String, Object> row : businessRecordMapper.selectMaps(wrapper)) {
            String functionId = BusinessAggregateRow.text(row, "function_id");
            // Rows whose function_id cannot be read as text are skipped, leaving that function's
            // card at its defaults.
            if (functionId == null) {
                continue;
            }
            counts.put(functionId, BusinessAggregateRow.count(row, "record_count"));
            lastAddTimes.put(functionId, BusinessAggregateRow.time(row, LAST_ADD_TIME_ALIAS));
        }
    }

    private static List<Long> functionIds(List<BusinessFunctionEntity> functions) {
        // Collects the ids in the same order as the given functions, for the IN clauses of the
        // aggregate queries.
        return functions.stream().map(BaseEntity::getId).toList();
    }

    private static List<String> distinctCodes(Collection<String> codes) {
        // Trims each code, drops blanks and nulls, and keeps the first occurrence in order. For
        // example [" a", "a", null, "b"] becomes ["a", "b"].
        if (codes == null) {
            return Collections.emptyList();
        }
        List<String> cleaned = new ArrayList<>();
        for (String code : codes) {
            String trimmed = StrUtil.trimToNull(code);
            if (trimmed != null && !cleaned.contains(trimmed)) {
                cleaned.add(trimmed);
            }
        }
        return cleaned;
    }
}
