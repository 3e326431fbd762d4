/*
 * Works out which group IDs a group-scoped statistic should cover: the requested group plus those
 * direct children the caller's org may access. A blank group ID returns null, which tells callers
 * to skip the group filter entirely instead of filtering on an empty list.
 */
package com.telletro.infra.harness.business.support;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;
import com.telletro.infra.harness.business.entity.BusinessGroupEntity;
import com.telletro.infra.harness.business.mapper.BusinessGroupMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 业务分组树性质相关的共用逻辑。
 */
@Slf4j
@Component
public class BusinessGroupScope {

	@Autowired
	private BusinessGroupMapper businessGroupMapper;

	@Autowired
	private OrgIsolationSupport orgIsolation;

	/**
	 * 某分组计入统计的分组 ID：自身 + 全部<strong>可见</strong>的子分组（一层深度）。
	 *
	 * <p>跨 org 的子分组经 {@link OrgIsolationSupport#canAccess} 过滤，不能替另一个 org 计数。
	 *
	 * <p>分组 ID 为空时返回 {@code null}，表示调用方不应施加分组过滤。
	 */
	public List<Long> selfAndChildren(String groupId, Long orgId) {
		String trimmed = StrUtil.trimToNull(groupId);
		if (trimmed == null) {
			return null;
		}
		// Non-numeric IDs throw IllegalArgumentException here, before any query runs.
		Long self = BusinessIdCodec.parse(trimmed, "分组 ID");
		List<Long> ids = new ArrayList<>();
		ids.add(self);
		// 仅直接子分组，不递归
		List<BusinessGroupEntity> children = businessGroupMapper.selectList(
				new LambdaQueryWrapper<BusinessGroupEntity>()
						.eq(BusinessGroupEntity::getParentId, BusinessIdCodec.toText(self)));
		// Children are matched on parentId against the text form of the ID, and grandchildren are
		// never reached.
		for (BusinessGroupEntity child : children) {
			// The requested group itself is added without an org check; only its children go
			// through canAccess.
			if (orgIsolation.canAccess(child.getOrgId(), orgId)) {
				ids.add(child.getId());
			}
		}
		return ids;
	}
}
