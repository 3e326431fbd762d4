/*
 * Manages specification categories that form a per-organization tree, storing each node's parent
 * as a string id with "0" for the top level. Create, update and delete all start from the
 * organization id. Reads and writes go through ownership checks that hide other organizations'
 * rows. The shared checks cover code format, name and description length, code uniqueness, the
 * per-organization category cap and parent resolution with cycle detection. Deletes and code
 * changes are blocked while specification items in an occupying status still carry the category
 * code as their domain code. The tree listing builds the hierarchy in memory from one flat query
 * plus one grouped count query.
 */
package com.telletro.infra.harness.spec.service.impl;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.spec.config.SpecProperties;
import com.telletro.infra.harness.spec.dto.SpecCategoryDto;
import com.telletro.infra.harness.spec.dto.SpecCategoryTreeDto;
import com.telletro.infra.harness.spec.entity.SpecCategoryEntity;
import com.telletro.infra.harness.spec.entity.SpecItemEntity;
import com.telletro.infra.harness.spec.enums.SpecStatus;
import com.telletro.infra.harness.spec.mapper.SpecCategoryMapper;
import com.telletro.infra.harness.spec.mapper.SpecItemMapper;
import com.telletro.infra.harness.spec.service.ISpecCategoryService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 规范分类（地图板块）服务实现
 *
 * <p>分类数是整张地图的尺寸，每多一个分类，分类头就多一份开销，因此这里对分类数设有上限。</p>
 */
@Slf4j
@Service
public class SpecCategoryServiceImpl extends IBaseServiceImpl<SpecCategoryEntity, SpecCategoryMapper> implements ISpecCategoryService {

    /** 分类名称最大长度 */
    private static final int CATEGORY_NAME_MAX = 50;
    /** 分类说明（map_desc）最大长度 */
    private static final int MAP_DESC_MAX = 200;
    /** 分类编码格式：小写字母开头，由小写字母/数字/下划线组成，长度 2-64（含开头）。 */
    private static final String CATEGORY_CODE_PATTERN = "^[a-z][a-z0-9_]{1,63}$";
    /** 顶级分类的 parentId 固定取值（字符串 "0"） */
    private static final String ROOT_PARENT_ID = "0";

    /**
     * Supplies the category cap read through getMap().getMaxCategories() when a category is
     * created.
     */
    @Autowired
    private SpecProperties specProperties;

    /**
     * Counts specification items by domain code, which is matched against this service's category
     * codes.
     */
    @Autowired
    private SpecItemMapper specItemMapper;

    /**
     * Decides whether queries are restricted to an organization and whether a stored organization
     * id is visible to the caller.
     */
    @Autowired
    private OrgIsolationSupport orgIsolation;

    /**
     * Checks run cheapest first: input format, then code uniqueness, then the cap. A duplicate
     * code is reported before a full organization.
     */
    @Override
    public SpecCategoryEntity createCategory(SpecCategoryDto dto, Long orgId) {
        Assert.notNull(dto, "分类信息不能为空");
        Assert.isTrue(OrgIsolationSupport.hasOrg(orgId), "未获取到当前账号的组织身份，无法确定规范分类的归属组织");

        String categoryCode = requireCategoryCodeFormat(dto.getCategoryCode());
        requireCategoryName(dto.getCategoryName());
        requireMapDesc(dto.getMapDesc());

        Assert.isTrue(countByCategoryCode(orgId, categoryCode, null) == 0,
                "分类编码已存在: " + categoryCode);

        requireWithinMaxCategories(orgId);

        SpecCategoryEntity entity = new SpecCategoryEntity();
        // The id is excluded so a caller-supplied id never reaches the insert; the code is then
        // overwritten with its trimmed, validated form.
        BeanUtil.copyProperties(dto, entity, "id");
        entity.setCategoryCode(categoryCode);
        // A null candidate id skips the self-parent and cycle checks, since a new row cannot yet
        // be anyone's ancestor.
        entity.setParentId(resolveParentId(dto.getParentId(), orgId, null));
        // An absent sort order becomes 0, so new categories sort before any with positive orders
        // and then by id.
        if (entity.getSortOrder() == null) {
            entity.setSortOrder(0);
        }
        entity.setOrgId(orgId);
        save(entity);
        log.info("创建规范分类成功: id={}, categoryCode={}, orgId={}", entity.getId(), categoryCode, orgId);
        return entity;
    }

    /**
     * Only a non-blank code in the request can change the code. A blank one keeps the stored code.
     */
    @Override
    public SpecCategoryEntity updateCategory(SpecCategoryDto dto, Long orgId) {
        Assert.notNull(dto, "分类信息不能为空");
        Assert.hasText(dto.getId(), "分类 ID 不能为空");

        // A non-numeric id throws NumberFormatException here, before any lookup.
        SpecCategoryEntity entity = requireOwned(Long.parseLong(dto.getId()), orgId);

        requireCategoryName(dto.getCategoryName());
        requireMapDesc(dto.getMapDesc());

        // 改分类编码会让已有条目对不上号，所以硬拦：有占位规范就不让改。
        if (StrUtil.isNotBlank(dto.getCategoryCode())) {
            String categoryCode = requireCategoryCodeFormat(dto.getCategoryCode());
            if (!categoryCode.equals(entity.getCategoryCode())) {
                long referencing = countOccupyingItems(orgId, entity.getCategoryCode());
                // A rename is refused while any occupying item still uses the old code as its
                // domain. For example, 3 such items block the rename, and the message reports that
                // count.
                Assert.isTrue(referencing == 0,
                        "分类编码 " + entity.getCategoryCode() + " 已被 " + referencing + " 条规范引用，改码会把它们留在旧编码上。要换编码请新建分类并重建条目");
                // The row's own id is excluded so it does not count as a clash with itself.
                Assert.isTrue(countByCategoryCode(orgId, categoryCode, entity.getId()) == 0,
                        "分类编码已存在: " + categoryCode);
                entity.setCategoryCode(categoryCode);
            }
        }

        // A blank or "0" parent moves the category back to the top level. Any other value is
        // checked for self-reference and for cycles against this row's id.
        entity.setParentId(resolveParentId(dto.getParentId(), orgId, entity.getId()));
        // The four excluded fields are only changed through the validated steps above.
        BeanUtil.copyProperties(dto, entity, "id", "categoryCode", "parentId", "orgId");
        if (dto.getSortOrder() != null) {
            entity.setSortOrder(dto.getSortOrder());
        }
        updateById(entity);
        log.info("更新规范分类成功: id={}, categoryCode={}, orgId={}", entity.getId(), entity.getCategoryCode(), orgId);
        return entity;
    }

    @Override
    public void deleteCategory(String categoryId, Long orgId) {
        Assert.hasText(categoryId, "分类 ID 不能为空");

        SpecCategoryEntity entity = requireOwned(Long.parseLong(categoryId), orgId);

        // 有一条占位规范就不能删。候选、草稿、已发布一视同仁。
        long occupying = countOccupyingItems(orgId, entity.getCategoryCode());
        // Every status in SpecStatus.OCCUPYING counts, not just published items.
        Assert.isTrue(occupying == 0,
                "分类 " + entity.getCategoryName() + " 下还有 " + occupying + " 条规范（候选、草稿与已发布都算），"
                        + "请先移走或删除这些条目");

        // Children are found by comparing parent_id with the id's string form, the same form
        // resolveParentId stores.
        long children = count(new LambdaQueryWrapper<SpecCategoryEntity>()
                .eq(SpecCategoryEntity::getParentId, String.valueOf(entity.getId())));
        Assert.isTrue(children == 0, "分类 " + entity.getCategoryName() + " 下还有 " + children + " 个子分类，请先删除子分类");

        removeById(entity.getId());
        log.info("删除规范分类成功: id={}, categoryCode={}, orgId={}", entity.getId(), entity.getCategoryCode(), orgId);
    }

    /**
     * Other organizations' ids fail exactly like unknown ids.
     */
    @Override
    public SpecCategoryEntity getCategoryDetail(String categoryId, Long orgId) {
        Assert.hasText(categoryId, "分类 ID 不能为空");
        return requireOwned(Long.parseLong(categoryId), orgId);
    }

    @Override
    public List<SpecCategoryTreeDto> listTree(Long orgId) {
        // When the isolation support says this organization id cannot be queried, the result is
        // empty instead of an error.
        if (!orgIsolation.orgRequiredForQuery(orgId)) {
            return Collections.emptyList();
        }

        // Ordering by sort order then id fixes the order of roots and of each children list,
        // because both passes walk this list.
        List<SpecCategoryEntity> flat = list(scopeOwned(new LambdaQueryWrapper<SpecCategoryEntity>()
                .orderByAsc(SpecCategoryEntity::getSortOrder)
                .orderByAsc(SpecCategoryEntity::getId), orgId));
        if (flat.isEmpty()) {
            return Collections.emptyList();
        }

        // 一次性把每个分类下占位的规范条数查出来，避免逐条 N+1 查询
        Map<String, Long> occupyingCounts = countOccupyingItemsByDomain(orgId);

        // All nodes are built in a first pass, so a parent can be found even when it sorts after
        // its child.
        Map<String, SpecCategoryTreeDto> nodes = new LinkedHashMap<>();
        for (SpecCategoryEntity entity : flat) {
            SpecCategoryTreeDto node = new SpecCategoryTreeDto();
            BeanUtil.copyProperties(entity, node, "children");
            node.setId(String.valueOf(entity.getId()));
            // Codes are trimmed before lookup, and a category with no occupying items gets 0.
            node.setOccupyingItemCount(occupyingCounts.getOrDefault(nullToEmpty(entity.getCategoryCode()), 0L));
            nodes.put(node.getId(), node);
        }

        List<SpecCategoryTreeDto> roots = new ArrayList<>();
        for (SpecCategoryEntity entity : flat) {
            SpecCategoryTreeDto node = nodes.get(String.valueOf(entity.getId()));
            // A parent id of "0", a parent missing from this list or a node that names itself as
            // parent makes the node a root. For example, parentId "9" with no row 9 in the list
            // lands the node among the roots.
            SpecCategoryTreeDto parent = nodes.get(nullToEmpty(entity.getParentId()));
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                parent.getChildren().add(node);
            }
        }
        return roots;
    }

    // ===== 拥有权（有 orgId 就按 orgId 收口）=====

    /** 取一条归本租户所有的分类；id 不存在或属他租户一律抛"不存在"，不泄露其存在 */
    private SpecCategoryEntity requireOwned(Long categoryId, Long orgId) {
        SpecCategoryEntity entity = getById(categoryId);
        if (entity == null || !orgIsolation.canAccess(entity.getOrgId(), orgId)) {
            throw new IllegalArgumentException("规范分类不存在");
        }
        return entity;
    }

    /** 启用组织隔离时将查询限定到该组织，否则不加租户条件 */
    private LambdaQueryWrapper<SpecCategoryEntity> scopeOwned(LambdaQueryWrapper<SpecCategoryEntity> wrapper, Long orgId) {
        if (!orgIsolation.enabled()) {
            return wrapper;
        }
        return wrapper.eq(SpecCategoryEntity::getOrgId, orgId);
    }

    /**
     * 分类数硬顶，按租户计。
     *
     * <p>这是在给地图的尺寸设边界，不是在限制功能：撞上上限时应合并口径重叠的分类，而不是调大上限。</p>
     */
    private void requireWithinMaxCategories(Long orgId) {
        int maxCategories = specProperties.getMap().getMaxCategories();
        long current = count(scopeOwned(new LambdaQueryWrapper<>(), orgId));
        if (current >= maxCategories) {
            throw new IllegalArgumentException("规范分类已达上限 " + maxCategories + " 个（当前 " + current + " 个）。"
                    + "分类数是地图尺寸的结构性决定项，每多一个类就多一份分类头与导航开销，"
                    + "请把口径重叠的分类合并掉，而不是调大这个上限");
        }
    }

    /**
     * excludeId is null on create and the row's own id on update.
     */
    private long countByCategoryCode(Long orgId, String categoryCode, Long excludeId) {
        LambdaQueryWrapper<SpecCategoryEntity> wrapper = new LambdaQueryWrapper<SpecCategoryEntity>()
                .eq(SpecCategoryEntity::getCategoryCode, categoryCode);
        if (excludeId != null) {
            wrapper.ne(SpecCategoryEntity::getId, excludeId);
        }
        return count(scopeOwned(wrapper, orgId));
    }

    /**
     * 统计在该分类（按业务域编码）下占位的规范条数。
     *
     * <p>占位的状态集合取自 {@link SpecStatus#OCCUPYING}，候选、草稿、已发布都算，而不是所有行。</p>
     */
    private long countOccupyingItems(Long orgId, String domainCode) {
        if (StrUtil.isBlank(domainCode)) {
            return 0;
        }
        return specItemMapper.selectCount(new LambdaQueryWrapper<SpecItemEntity>()
                .eq(orgIsolation.enabled(), SpecItemEntity::getOrgId, orgId)
                .eq(SpecItemEntity::getDomainCode, domainCode)
                .in(SpecItemEntity::getStatus, SpecStatus.OCCUPYING));
    }

    /** 一次性统计各分类下占位的规范条数，返回 key 为业务域编码(domain_code)、value 为占位条数。见 {@link #countOccupyingItems} 的占号口径说明。 */
    private Map<String, Long> countOccupyingItemsByDomain(Long orgId) {
        QueryWrapper<SpecItemEntity> wrapper = new QueryWrapper<>();
        wrapper.select("domain_code", "count(1) as occupying_count")
                .in("status", SpecStatus.OCCUPYING);
        if (orgIsolation.enabled()) {
            wrapper.eq("org_id", orgId);
        }
        wrapper.groupBy("domain_code");

        List<Map<String, Object>> rows = specItemMapper.selectMaps(wrapper);
        Map<String, Long> counts = new LinkedHashMap<>();
        if (rows == null) {
            return counts;
        }
        for (Map<String, Object> row : rows) {
            Object code = readColumn(row, "domain_code");
            Object count = readColumn(row, "occupying_count");
            if (code != null) {
                counts.put(String.valueOf(code), count instanceof Number ? ((Number) count).longValue() : 0L);
            }
        }
        return counts;
    }

    /** 不同 JDBC 驱动返回列名大小写不一致，兼容大小写取值 */
    private static Object readColumn(Map<String, Object> row, String column) {
        Object value = row.get(column);
        return value != null ? value : row.get(column.toUpperCase());
    }

    /**
     * 将父级分类 ID 转为存储标记（顶级为字符串 "0"）
     */
    private String resolveParentId(String parentId, Long orgId, Long candidateId) {
        if (StrUtil.isBlank(parentId) || ROOT_PARENT_ID.equals(parentId.trim())) {
            return ROOT_PARENT_ID;
        }
        long parsed;
        try {
            parsed = Long.parseLong(parentId.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("父级分类 ID 格式不正确: " + parentId);
        }
        // Comparison is on the parsed long, so "007" for row 7 is still caught as self.
        Assert.isTrue(candidateId == null || parsed != candidateId, "父级分类不能是自己");

        SpecCategoryEntity parent = getById(parsed);
        if (parent == null || !orgIsolation.canAccess(parent.getOrgId(), orgId)) {
            throw new IllegalArgumentException("父级规范分类不存在");
        }
        // The cycle check walks up from the new parent, after that parent is confirmed to exist
        // and be accessible.
        Assert.isTrue(!isDescendantOfSelf(String.valueOf(parsed), candidateId, orgId), "父级分类是当前分类的后代，会造成层级成环");
        return String.valueOf(parsed);
    }

    /**
     * 判断从 startParentId 沿父级向上追溯是否会遇到 candidateId（即避免成环）。
     * candidateId 为 null 表示新建分类，不存在成环问题。
     */
    private boolean isDescendantOfSelf(String startParentId, Long candidateId, Long orgId) {
        if (candidateId == null) {
            return false;
        }
        Set<String> visited = new HashSet<>();
        String cursor = startParentId;
        while (StrUtil.isNotBlank(cursor) && !ROOT_PARENT_ID.equals(cursor)) {
            if (!visited.add(cursor)) {
                return false;
            }
            // Stored parent ids are assumed numeric here; a non-numeric one would throw
            // NumberFormatException.
            SpecCategoryEntity ancestor = getById(Long.parseLong(cursor));
            if (ancestor == null) {
                return false;
            }
            if (candidateId.equals(ancestor.getId())) {
                return true;
            }
            cursor = nullToEmpty(ancestor.getParentId());
        }
        return false;
    }

    // ===== 校验 =====

    private static String requireCategoryCodeFormat(String categoryCode) {
        Assert.hasText(categoryCode, "分类编码不能为空");
        String trimmed = categoryCode.trim();
        Assert.isTrue(trimmed.matches(CATEGORY_CODE_PATTERN),
                "分类编码只能是小写字母开头、由小写字母/数字/下划线组成的 2 到 64 个字符（当前值: " + trimmed + "）。"
                        + "它会直接作为条目的业务域取值与按域取数的入参，大小写混用会拆成两个域");
        return trimmed;
    }

    private static void requireCategoryName(String categoryName) {
        Assert.hasText(categoryName, "分类名称不能为空");
        // Length is counted in chars of the trimmed name.
        Assert.isTrue(categoryName.trim().length() <= CATEGORY_NAME_MAX,
                "分类名称不能超过 " + CATEGORY_NAME_MAX + " 字：它构成地图上那个分类头的文字");
    }

    /**
     * A null description is allowed; only its trimmed length is limited.
     */
    private static void requireMapDesc(String mapDesc) {
        Assert.isTrue(mapDesc == null || mapDesc.trim().length() <= MAP_DESC_MAX,
                "分类说明不能超过 " + MAP_DESC_MAX + " 字：它是每轮都发给模型的分类头副标题");
    }

    /**
     * Trimming here keeps map keys and parent lookups aligned with trimmed stored values.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
