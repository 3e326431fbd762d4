/*
 * Declares operations on business types. These cover creation with an optional BusinessSourceType,
 * update, detail lookup, card listing, listing of published types, batch lookup by code, and
 * lifecycle changes: publish, archive and delete. publishProblem returns a failure reason, or null
 * when the pre-publish check passes, so a caller can find out why a type cannot be published
 * before calling publishFunction.
 */
package com.telletro.infra.harness.business.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.business.dto.BusinessFunctionCardDto;
import com.telletro.infra.harness.business.dto.BusinessFunctionDto;
import com.telletro.infra.harness.business.dto.BusinessFunctionQueryDto;
import com.telletro.infra.harness.business.entity.BusinessFunctionEntity;
import com.telletro.infra.harness.business.enums.BusinessSourceType;

import java.util.Collection;
import java.util.List;

/**
 * Lookups and lifecycle calls take a string typeId, whereas requireWritableFunction takes a
 * numeric functionId. listByCodes accepts any Collection of codes, and every method takes an
 * operatorId.
 */
public interface IBusinessFunctionService extends IBaseService<BusinessFunctionEntity> {

    /** 创建业务类型（不指定来源）。 */
    BusinessFunctionEntity createFunction(BusinessFunctionDto dto, Long operatorId);

    /**
     * 创建业务类型，并记录来源。
     *
     * @param sourceType 业务类型来源（自建 / 蓝图导入）
     */
    BusinessFunctionEntity createFunction(BusinessFunctionDto dto, Long operatorId, BusinessSourceType sourceType);

    /** 更新业务类型。 */
    BusinessFunctionEntity updateFunction(BusinessFunctionDto dto, Long operatorId);

    /** 查询业务类型详情。 */
    BusinessFunctionEntity getFunctionDetail(String typeId, Long operatorId);

    /** 列出业务类型卡片。 */
    List<BusinessFunctionCardDto> listCards(BusinessFunctionQueryDto query, Long operatorId);

    /** 列出已发布的业务类型。 */
    List<BusinessFunctionEntity> listPublishedFunctions(Long operatorId);

    /** 按编码批量取业务类型实体。 */
    List<BusinessFunctionEntity> listByCodes(java.util.Collection<String> codes, Long operatorId);

    /** 发布业务类型。 */
    BusinessFunctionEntity publishFunction(String typeId, Long operatorId);

    /** 发布前置校验，返回失败原因（null 表示通过）。 */
    String publishProblem(String typeId, Long operatorId);

    /** 归档业务类型。 */
    void archiveFunction(String typeId, Long operatorId);

    /** 删除业务类型。 */
    void deleteFunction(String typeId, Long operatorId);

    /** 取可写的业务类型。 */
    BusinessFunctionEntity requireWritableFunction(Long functionId, Long operatorId);
}
