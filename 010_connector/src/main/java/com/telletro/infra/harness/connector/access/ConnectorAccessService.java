/*
 * Decides which connectors a user may see, use and manage, based on ownership and the PUBLIC,
 * ORGANIZATION and PRIVATE visibility levels. Listing applies the rule as a database condition
 * through applyAccessible. Single-connector checks load by code with getByCode and then evaluate
 * canRead or canManage in memory. requireUsable and requireManageable chain these steps and turn
 * every failure into a ConnectorAccessException, so callers get either a usable entity or a
 * message they can pass on. A null or non-positive userId or orgId is treated as absent
 * everywhere.
 */
package com.telletro.infra.harness.connector.access;

import com.telletro.infra.harness.connector.entity.ConnectorEntity;
import com.telletro.infra.harness.connector.enums.ConnectorType;
import com.telletro.infra.harness.connector.mapper.ConnectorMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 连接器行级作用域（个人/团队/公共）与访问校验。三档可见范围：
 * <ul>
 *   <li>PUBLIC：任何用户可查、可用。</li>
 *   <li>PRIVATE：仅所有者可见、可用、可改、可删。</li>
 *   <li>ORGANIZATION：所有者或同组织用户可用；修改 / 删除仅所有者。</li>
 * </ul>
 */
@Slf4j
@Service
public class ConnectorAccessService {

    /**
     * Stored visibility values are compared with equals, so the text must match exactly. Any other
     * value, PRIVATE included, grants access only to the owner.
     */
    public static final String VISIBILITY_PUBLIC = "PUBLIC";

    public static final String VISIBILITY_ORGANIZATION = "ORGANIZATION";

    public static final String VISIBILITY_PRIVATE = "PRIVATE";

    @Autowired
    private ConnectorMapper connectorMapper;

    /**
     * 当前用户可见（可查）的全部连接器，按创建时间倒序。
     */
    public List<ConnectorEntity> listAccessible(Long userId, Long orgId, boolean onlyEnabled) {
        LambdaQueryWrapper<ConnectorEntity> wrapper = new LambdaQueryWrapper<>();
        // The visibility rule sits in its own and() group, added before the enabled filter and
        // ordering, so its OR branches cannot bypass the enabled filter.
        applyAccessible(wrapper, userId, orgId);
        if (onlyEnabled) {
            wrapper.eq(ConnectorEntity::getEnabled, 1);
        }
        wrapper.orderByDesc(ConnectorEntity::getAddTime);
        return connectorMapper.selectList(wrapper);
    }

    /**
     * 按 connectorCode 查询连接器（不做权限校验）。
     */
    public ConnectorEntity getByCode(String connectorCode) {
        if (connectorCode == null || connectorCode.isBlank()) {
            return null;
        }
        LambdaQueryWrapper<ConnectorEntity> wrapper = new LambdaQueryWrapper<>();
        // The code is trimmed before matching, and limit 1 keeps selectOne from failing when
        // several rows share a code.
        wrapper.eq(ConnectorEntity::getConnectorCode, connectorCode.trim()).last("limit 1");
        return connectorMapper.selectOne(wrapper);
    }

    /**
     * 判断用户对连接器是否有可读（可用）权限。
     */
    public boolean canRead(ConnectorEntity entity, Long userId, Long orgId) {
        if (entity == null) {
            return false;
        }
        if (isOwner(entity, userId)) {
            return true;
        }
        if (VISIBILITY_PUBLIC.equals(entity.getVisibility())) {
            return true;
        }
        if (VISIBILITY_ORGANIZATION.equals(entity.getVisibility())) {
            // Organization sharing needs a positive orgId equal to the connector's own; e.g. orgId
            // 7 against entity orgId 7 passes, while null or 0 always fails.
            return orgId != null && orgId > 0 && orgId.equals(entity.getOrgId());
        }
        return false;
    }

    /**
     * 校验写权限（修改 / 删除连接器等配置动作）：仅所有者。
     */
    public boolean canManage(ConnectorEntity entity, Long userId) {
        return entity != null && isOwner(entity, userId);
    }

    /**
     * 解析并校验可用连接器，不存在、不可见、已停用或类型不受支持时抛出中文异常。
     */
    public ConnectorEntity requireUsable(String connectorCode, Long userId, Long orgId) {
        ConnectorEntity entity = getByCode(connectorCode);
        if (entity == null) {
            throw new ConnectorAccessException("连接器不存在：" + connectorCode + "（可先调用 connector_list 查看可用编码）");
        }
        if (!canRead(entity, userId, orgId)) {
            throw new ConnectorAccessException("无权使用连接器：" + connectorCode + "，它不在你的可见范围内");
        }
        // This runs after the visibility check, so an unauthorised caller is never told whether
        // the connector is disabled. enabled must be exactly 1, and null counts as disabled.
        if (entity.getEnabled() == null || entity.getEnabled() != 1) {
            throw new ConnectorAccessException("连接器已停用：" + connectorCode);
        }
        if (ConnectorType.of(entity.getConnectorType()) == null) {
            throw new ConnectorAccessException("连接器类型不受支持：" + entity.getConnectorType());
        }
        return entity;
    }

    /**
     * 校验是否可管理（修改 / 删除等配置动作）。
     */
    public ConnectorEntity requireManageable(String connectorCode, Long userId) {
        ConnectorEntity entity = getByCode(connectorCode);
        if (entity == null) {
            throw new ConnectorAccessException("连接器不存在：" + connectorCode);
        }
        if (!canManage(entity, userId)) {
            throw new ConnectorAccessException("只有连接器所有者可以修改或删除它：" + connectorCode);
        }
        return entity;
    }

    /**
     * 拼接"个人自用 / 团队共享 / 公共"三档可见范围的可访问条件。
     */
    public LambdaQueryWrapper<ConnectorEntity> applyAccessible(LambdaQueryWrapper<ConnectorEntity> wrapper,
                                                               Long userId, Long orgId) {
        boolean logged = userId != null && userId > 0;
        boolean hasOrg = orgId != null && orgId > 0;
        // For user 5 in org 7 the group becomes visibility = PUBLIC OR ownerId = 5 OR (visibility
        // = ORGANIZATION AND orgId = 7), which mirrors canRead. Anonymous callers get only the
        // PUBLIC branch. The passed wrapper is mutated and returned for chaining.
        wrapper.and(w -> {
            w.eq(ConnectorEntity::getVisibility, VISIBILITY_PUBLIC);
            if (logged) {
                w.or(o -> o.eq(ConnectorEntity::getOwnerId, userId));
                if (hasOrg) {
                    w.or(o -> o.eq(ConnectorEntity::getVisibility, VISIBILITY_ORGANIZATION)
                            .eq(ConnectorEntity::getOrgId, orgId));
                }
            }
        });
        return wrapper;
    }

    private boolean isOwner(ConnectorEntity entity, Long userId) {
        // A positive userId is required, so a null or 0 caller never matches a connector whose
        // ownerId is 0.
        return userId != null && userId > 0 && entity.getOwnerId() != null
                && entity.getOwnerId().equals(userId);
    }

}
