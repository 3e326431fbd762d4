/*
 * Manages business groups within an organization: creating, editing, enabling, disabling and
 * reading them, and building a two-level tree with per-group function counts. Create and update
 * run their fields through BusinessMetaValidator, resolve a unique group code and check the chosen
 * parent against the two-level rule before writing. Every lookup by id passes through
 * requireOwned, and every listing or code check passes through scopeOwned, so organization
 * isolation is applied the same way everywhere when it is enabled. Only writeEnabled changes the
 * enabled flag.
 */
package com.telletro.infra.harness.business.service.impl;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.business.dto.BusinessGroupDto;
import com.telletro.infra.harness.business.dto.BusinessGroupTreeDto;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.entity.BusinessGroupEntity;
import com.telletro.infra.harness.business.enums.BusinessSourceType;
import com.telletro.infra.harness.business.mapper.BusinessFunctionMapper;
import com.telletro.infra.harness.business.mapper.BusinessGroupMapper;
import com.telletro.infra.harness.business.service.IBusinessGroupService;
import com.telletro.infra.harness.business.support.BusinessAggregateRow;
import com.telletro.infra.harness.business.support.BusinessCodeGenerator;
import com.telletro.infra.harness.business.support.BusinessIdCodec;
import com.telletro.infra.harness.business.support.BusinessMetaValidator;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 业务分组服务实现。
 *
 * <p>分组树只维护到二级。</p>
 *
 */
@Slf4j
@Service
public class BusinessGroupServiceImpl extends IBaseServiceImpl<BusinessGroupEntity, BusinessGroupMapper> implements IBusinessGroupService {

    /** 顶级分组的约定父级标识。 */
    private static final String ROOT_PARENT_ID = "0";

    /**
     * Decides whether organization filtering is on, whether a stored org may be accessed from the
     * caller's org, and whether a tree query may run at all.
     */
    @Autowired
    private OrgIsolationSupport orgIsolation;

    /**
     * Used to count functions, both for the disable guard and for the tree's per-group counts.
     */
    @Autowired
    private BusinessFunctionMapper businessFunctionMapper;

    @Override
    public BusinessGroupEntity createGroup(BusinessGroupDto dto, Long orgId) {
        // User-initiated creation is recorded with the USER_WRITTEN source.
        return createGroup(dto, orgId, BusinessSourceType.USER_WRITTEN);
    }

    @Override
    public BusinessGroupEntity createGroup(BusinessGroupDto dto, Long orgId, BusinessSourceType source) {

        // The source, the dto and the organization are all checked before any query runs, so a
        // group is never saved without an owning org.
        Assert.notNull(source, "分组来源不能为空");
        Assert.notNull(dto, "分组信息不能为空");
        Assert.isTrue(OrgIsolationSupport.hasOrg(orgId),
                "未获取到当前账号的组织身份，无法确定业务分组的归属组织");

        String groupName = BusinessMetaValidator.requireName(dto.getGroupName(), "分组名称");
        String description = BusinessMetaValidator.trimToLength(dto.getDescription(), 500, "分组说明");
        String icon = BusinessMetaValidator.requireIcon(dto.getIcon());
        String color = BusinessMetaValidator.requireColor(dto.getColor());
        // The excludeId is null because the new row has no id yet, so any group in the org with
        // the same code is a collision.
        String groupCode = resolveGroupCode(dto.getGroupCode(), groupName, orgId, null);

        BusinessGroupEntity entity = new BusinessGroupEntity();
        entity.setGroupCode(groupCode);
        entity.setGroupName(groupName);
        entity.setDescription(description);
        entity.setIcon(icon);
        entity.setColor(color);
        // With a null candidateId, the self-parent and has-children checks are skipped, since a
        // new group has neither; a blank parent or "0" makes it top level.
        entity.setParentId(resolveParentId(dto.getParentId(), orgId, null));
        // A missing sort order becomes 0, and listTree then breaks ties by id.
        entity.setSortOrder(dto.getSortOrder() == null ? 0 : dto.getSortOrder());
        // New groups always start enabled, whatever the dto says.
        entity.setEnabled(1);
        entity.setSourceType(source.getCode());
        entity.setOrgId(orgId);

        save(entity);
        log.info("创建业务分组成功: id={}, groupCode={}, source={}, orgId={}",
                entity.getId(), groupCode, source.getCode(), orgId);
        return entity;
    }

    @Override
    public BusinessGroupEntity updateGroup(BusinessGroupDto dto, Long orgId) {
        Assert.notNull(dto, "分组信息不能为空");
        Assert.hasText(dto.getId(), "分组 ID 不能为空");

        // Ownership is verified before any field validation, so an unknown id and another org's id
        // both fail with the same "not found" message.
        BusinessGroupEntity entity = requireOwned(BusinessIdCodec.parse(dto.getId(), "分组 ID"), orgId);

        String groupName = BusinessMetaValidator.requireName(dto.getGroupName(), "分组名称");
        String description = BusinessMetaValidator.trimToLength(dto.getDescription(), 500, "分组说明");
        String icon = BusinessMetaValidator.requireIcon(dto.getIcon());
        String color = BusinessMetaValidator.requireColor(dto.getColor());

        // A blank code keeps the stored one. Otherwise this group's own id is excluded, so
        // resubmitting its current code is not treated as a duplicate.
        if (StrUtil.isNotBlank(dto.getGroupCode())) {
            entity.setGroupCode(resolveGroupCode(dto.getGroupCode(), groupName, orgId, entity.getId()));
        }

        // The parent is always re-resolved, so a blank parentId moves the group back to top level.
        // A group that has children cannot be given any non-root parent, even its current one.
        entity.setParentId(resolveParentId(dto.getParentId(), orgId, entity.getId()));
        entity.setGroupName(groupName);
        entity.setDescription(description);
        entity.setIcon(icon);
        entity.setColor(color);
        // A null sort order leaves the stored value unchanged.
        if (dto.getSortOrder() != null) {
            entity.setSortOrder(dto.getSortOrder());
        }

        // The enabled flag is written with the value it had when loaded, so ordinary edits never
        // toggle it.
        updateById(entity);
        log.info("更新业务分组成功: id={}, groupCode={}, orgId={}",
                entity.getId(), entity.getGroupCode(), orgId);
        return entity;
    }

    /**
     * 停用已启用的分组；已停用时直接跳过。
     */
    @Override
    public void disableGroup(String groupId, Long orgId) {
        BusinessGroupEntity entity = requireOwned(BusinessIdCodec.parse(groupId, "分组 ID"), orgId);
        // Returning early on an already disabled group makes repeated calls no-ops and skips the
        // published-function check.
        if (!BusinessMetaValidator.isOn(entity.getEnabled())) {
            return;
        }
        // 分组下仍有已发布的业务功能时不允许停用，需先归档这些功能。
        long published = countPublishedFunctions(entity.getId());
        // Only functions whose status is exactly "published" block this. For example, two such
        // functions produce a refusal that names the count 2, and nothing is written.
        Assert.isTrue(published == 0,
                "分组「" + entity.getGroupName() + "」下还有 " + published
                        + " 个已发布的业务功能。停用正在装数据的分组，得到的是「功能都还在、"
                        + "新建时却选不到分组」，请先归档这些功能");
        writeEnabled(entity, 0, orgId);
    }

    /**
     * 启用已停用的分组；已启用时直接跳过。
     */
    @Override
    public void enableGroup(String groupId, Long orgId) {
        BusinessGroupEntity entity = requireOwned(BusinessIdCodec.parse(groupId, "分组 ID"), orgId);
        // Enabling has no guard beyond ownership and writes only when the group is currently off.
        if (!BusinessMetaValidator.isOn(entity.getEnabled())) {
            writeEnabled(entity, 1, orgId);
        }
    }

    @Override
    public BusinessGroupEntity getGroupDetail(String groupId, Long orgId) {
        // A blank id is rejected before parsing, and requireOwned then hides groups outside the
        // caller's org.
        Assert.hasText(groupId, "分组 ID 不能为空");
        return requireOwned(BusinessIdCodec.parse(groupId, "分组 ID"), orgId);
    }

    @Override
    public List<BusinessGroupTreeDto> listTree(Long orgId) {
        // 不满足组织查询要求时直接返回空树。
        if (!orgIsolation.orgRequiredForQuery(orgId)) {
            return Collections.emptyList();
        }
        // Sorting by sortOrder and then id fixes the order of both roots and siblings, because
        // both later loops follow this list's order.
        List<BusinessGroupEntity> flat = list(scopeOwned(new LambdaQueryWrapper<BusinessGroupEntity>()
                .orderByAsc(BusinessGroupEntity::getSortOrder)
                .orderByAsc(BusinessGroupEntity::getId), orgId));
        if (flat.isEmpty()) {
            return Collections.emptyList();
        }

        // The keys are id text, matching node ids from BusinessIdCodec.toText. A group with no
        // functions gets 0, and parent counts are not summed from their children.
        Map<String, Integer> functionCounts = countFunctionsByGroup(orgId);
        // All nodes are built first, so the second pass can attach a child whose parent comes
        // later in the sorted list.
        Map<String, BusinessGroupTreeDto> nodes = new LinkedHashMap<>();
        for (BusinessGroupEntity entity : flat) {
            BusinessGroupTreeDto node = new BusinessGroupTreeDto();
            node.setId(BusinessIdCodec.toText(entity.getId()));
            node.setGroupCode(entity.getGroupCode());
            node.setGroupName(entity.getGroupName());
            node.setDescription(entity.getDescription());
            node.setParentId(entity.getParentId());
            node.setIcon(entity.getIcon());
            node.setColor(entity.getColor());
            node.setSortOrder(entity.getSortOrder());
            node.setEnabled(entity.getEnabled());
            node.setFunctionCount(functionCounts.getOrDefault(node.getId(), 0));
            nodes.put(node.getId(), node);
        }

        List<BusinessGroupTreeDto> roots = new ArrayList<>();
        for (BusinessGroupEntity entity : flat) {
            BusinessGroupTreeDto node = nodes.get(BusinessIdCodec.toText(entity.getId()));
            // For example, group 10 with parentId "0" finds no node under "0" and becomes a root,
            // while a group with parentId "10" is added to group 10's children. A parent missing
            // from this org's result, or a self-reference, also makes the node a root.
            BusinessGroupTreeDto parent = nodes.get(StrUtil.trimToEmpty(entity.getParentId()));
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                parent.getChildren().add(node);
            }
        }
        return roots;
    }

    /** 按主键加载分组并校验归属租户；主键为空或越权时一律提示“分组不存在”。 */
    private BusinessGroupEntity requireOwned(Long groupId, Long orgId) {
        // A null id skips the database lookup and falls through to the same "not found" error.
        BusinessGroupEntity entity = groupId == null ? null : getById(groupId);
        if (entity == null || !orgIsolation.canAccess(entity.getOrgId(), orgId)) {
            throw new IllegalArgumentException("业务分组不存在");
        }
        return entity;
    }

    /** 把查询收口到当前组织；关闭隔离时保持原查询条件不变。 */
    private LambdaQueryWrapper<BusinessGroupEntity> scopeOwned(LambdaQueryWrapper<BusinessGroupEntity> wrapper, Long orgId) {
        // When isolation is off, no org condition is added, so queries span all organizations.
        if (!orgIsolation.enabled()) {
            return wrapper;
        }
        return wrapper.eq(BusinessGroupEntity::getOrgId, orgId);
    }

    private String resolveGroupCode(String explicitCode, String groupName, Long orgId, Long excludeId) {
        // The generator uses the explicit code or derives one from the name with the "grp_"
        // prefix, using the predicate to tell whether a candidate is already taken in this org.
        String code = BusinessCodeGenerator.derive(explicitCode, groupName, "grp_",
                candidate -> countByGroupCode(orgId, candidate, excludeId) > 0);
        String validated = BusinessMetaValidator.requireCode(code, "分组编码");
        // The final check rejects a validated code that still collides within the org, such as an
        // explicit code that is already in use.
        Assert.isTrue(countByGroupCode(orgId, validated, excludeId) == 0, "分组编码已存在: " + validated);
        return validated;
    }

    private long countByGroupCode(Long orgId, String groupCode, Long excludeId) {
        LambdaQueryWrapper<BusinessGroupEntity> wrapper = new LambdaQueryWrapper<BusinessGroupEntity>()
                .eq(BusinessGroupEntity::getGroupCode, groupCode);
        if (excludeId != null) {
            // Excluding the group's own id lets an update keep its existing code.
            wrapper.ne(BusinessGroupEntity::getId, excludeId);
        }
        return count(scopeOwned(wrapper, orgId));
    }

    /**
     * 校验并解析父分组，同时落实“分组只做两级”：父分组只能是顶级，且目标分组自己
     * 挂下了子分组时不允许被再次挂人（会把二层结构顶成三级）。
     */
    private String resolveParentId(String parentId, Long orgId, Long candidateId) {
        // Blank input and "0", even with surrounding spaces, both mean top level.
        if (StrUtil.isBlank(parentId) || ROOT_PARENT_ID.equals(parentId.trim())) {
            return ROOT_PARENT_ID;
        }
        long parsed = BusinessIdCodec.parse(parentId, "父分组 ID");
        // On update, a group cannot name itself as parent; on create, candidateId is null and this
        // check passes.
        Assert.isTrue(candidateId == null || parsed != candidateId, "父分组不能是自己");
        // The parent must exist and belong to the caller's organization.
        BusinessGroupEntity parent = requireOwned(parsed, orgId);
        // 父分组必须是顶级：否则会把两级目录顶成三层及以上的深树。
        Assert.isTrue(ROOT_PARENT_ID.equals(nullToRoot(parent.getParentId())),
                "父分组「" + parent.getGroupName() + "」本身已经是子分组，业务分组只做两级");
        // 已有子分组的分组不能再被挂到别的分组下，否则会变成三级。
        if (candidateId != null) {
            // For example, moving top-level group 5, which has child 7, under group 3 would make 7
            // a third level, so any remaining child blocks the move.
            Assert.isTrue(countChildren(candidateId) == 0,
                    "该分组下已有子分组，不能再把它挂到别的分组下（业务分组只做两级）");
        }
        return BusinessIdCodec.toText(parsed);
    }

    private long countChildren(Long groupId) {
        // Children are matched by the parent id text in the same form that resolveParentId stores,
        // without an org filter.
        return count(new LambdaQueryWrapper<BusinessGroupEntity>()
                .eq(BusinessGroupEntity::getParentId, BusinessIdCodec.toText(groupId)));
    }

    /**
     * 写入 enabled 字段与更新时间，并同步到传入的实体上。
     *
     * <p>启停只通过这里修改 enabled，普通编辑不会改它。</p>
     */
    private void writeEnabled(BusinessGroupEntity entity, int enabled, Long orgId) {
        // The org condition is added only when isolation is on, and updateTime is set explicitly
        // because this bypasses updateById.
        mapper.update(null, new LambdaUpdateWrapper<BusinessGroupEntity>()
                .set(BusinessGroupEntity::getEnabled, enabled)
                .set(BusinessGroupEntity::getUpdateTime, new Date())
                .eq(BusinessGroupEntity::getId, entity.getId())
                .eq(orgIsolation.enabled(), BusinessGroupEntity::getOrgId, orgId));
        // The in-memory entity is synced so the caller sees the new state without reloading it.
        entity.setEnabled(enabled);
        log.info("{}业务分组: id={}, groupCode={}, orgId={}",
                enabled == 1 ? "启用" : "停用",
                entity.getId(), entity.getGroupCode(), orgId);
    }

    /**
     * 统计分组下“已发布”的业务功能数量，作为停用分组的阻断依据。
     */
    private long countPublishedFunctions(Long groupId) {
        return businessFunctionMapper.selectCount(new LambdaQueryWrapper<BusinessFunctionEntity>()
                .eq(BusinessFunctionEntity::getGroupId, groupId)
                .eq(BusinessFunctionEntity::getStatus, "published"));
    }

    private Map<String, Integer> countFunctionsByGroup(Long orgId) {
        QueryWrapper<BusinessFunctionEntity> wrapper = new QueryWrapper<>();
        // Raw column names are used because the query returns one aggregated map per group_id
        // rather than entities.
        wrapper.select("group_id", "count(1) as function_count");
        if (orgIsolation.enabled()) {
            // 统计只落在当前组织内。
            wrapper.eq("org_id", orgId);
        }
        wrapper.groupBy("group_id");
        Map<String, Integer> counts = new LinkedHashMap<>();
        List<Map<String, Object>> rows = businessFunctionMapper.selectMaps(wrapper);
        // A null result is treated like no rows, giving an empty map.
        if (rows == null) {
            return counts;
        }
        for (Map<String, Object> row : rows) {
            String groupId = BusinessAggregateRow.text(row, "group_id");
            // Rows without a group id, meaning functions with no group, are skipped, and each
            // count is narrowed to int.
            if (groupId != null) {
                counts.put(groupId, (int) BusinessAggregateRow.count(row, "function_count"));
            }
        }
        return counts;
    }

    /** 把可空或空白的父分组统一还原为“顶级”标识比较。 */
    private static String nullToRoot(String parentId) {
        // A parent whose parentId is null or blank counts as top level in the two-level check.
        return StrUtil.isBlank(parentId) ? ROOT_PARENT_ID : parentId.trim();
    }
}
