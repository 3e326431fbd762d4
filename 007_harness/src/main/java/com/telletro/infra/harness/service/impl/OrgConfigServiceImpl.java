/*
 * Looks up an organisation's single config row by org id through the inherited getOne query. It
 * returns null for a null id or when no row matches.
 */
package com.telletro.infra.harness.service.impl;

import com.telletro.infra.common.core.service.impl.IBaseServiceImpl;
import com.telletro.infra.harness.entity.OrgConfigEntity;
import com.telletro.infra.harness.mapper.OrgConfigMapper;
import com.telletro.infra.harness.service.IOrgConfigService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import org.springframework.stereotype.Service;

/**
 * 组织配置服务实现：每个组织至多一行。
 */
@Service
public class OrgConfigServiceImpl extends IBaseServiceImpl<OrgConfigEntity, OrgConfigMapper> implements IOrgConfigService {

    @Override
    public OrgConfigEntity getByOrganizationId(Long orgId) {
        if (orgId == null) {
            return null;
        }
        // Ordering by id with limit 1 keeps the result to at most one row, the lowest id, even if
        // an organisation has several.
        return getOne(new LambdaQueryWrapper<OrgConfigEntity>()
                .eq(OrgConfigEntity::getOrgId, orgId)
                .orderByAsc(OrgConfigEntity::getId)
                .last("limit 1"));
    }
}
