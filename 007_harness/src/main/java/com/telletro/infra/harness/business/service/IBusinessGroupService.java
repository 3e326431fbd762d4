/*
 * Declares operations on business groups keyed by groupCode. These cover creation with an optional
 * BusinessSourceType, attribute updates, disabling and enabling, detail lookup, and a tree
 * listing.
 */
package com.telletro.infra.harness.business.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.business.dto.BusinessGroupDto;
import com.telletro.infra.harness.business.dto.BusinessGroupTreeDto;
import com.telletro.infra.harness.business.entity.BusinessGroupEntity;
import com.telletro.infra.harness.business.enums.BusinessSourceType;

import java.util.List;

/**
 * Unlike enableField in the field service, enableGroup returns nothing. Every method takes an
 * operatorId.
 */
public interface IBusinessGroupService extends IBaseService<BusinessGroupEntity> {

    /** 创建业务组（不指定来源）。 */
    BusinessGroupEntity createGroup(BusinessGroupDto dto, Long operatorId);

    /**
     * 创建业务组，并记录来源。
     *
     * @param sourceType 业务组来源（自建 / 蓝图导入）
     */
    BusinessGroupEntity createGroup(BusinessGroupDto dto, Long operatorId, BusinessSourceType sourceType);

    /** 更新业务组属性。 */
    BusinessGroupEntity updateGroup(BusinessGroupDto dto, Long operatorId);

    /** 停用业务组。 */
    void disableGroup(String groupCode, Long operatorId);

    /** 启用业务组。 */
    void enableGroup(String groupCode, Long operatorId);

    /** 查询业务组详情。 */
    BusinessGroupEntity getGroupDetail(String groupCode, Long operatorId);

    /** 列出业务组树。 */
    List<BusinessGroupTreeDto> listTree(Long operatorId);
}
