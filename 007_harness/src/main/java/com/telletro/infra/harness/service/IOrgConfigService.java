package com.telletro.infra.harness.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.entity.OrgConfigEntity;

/**
 * 组织配置服务
 */
public interface IOrgConfigService extends IBaseService<OrgConfigEntity> {

    /** 取某组织的配置行；没有时返回 null。 */
    OrgConfigEntity getByOrganizationId(Long orgId);
}
