/*
 * Declares the service contract for field slots that belong to a business type identified by
 * functionCode. It covers creating a slot (optionally tagged with a BusinessSourceType), updating,
 * listing, reporting slot usage, disabling and re-enabling by fieldCode, reordering, and supplying
 * field-type options. Every operation except typeOptions takes an operatorId.
 */
package com.telletro.infra.harness.business.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.business.dto.BusinessFieldDto;
import com.telletro.infra.harness.business.dto.BusinessSlotUsageDto;
import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.enums.BusinessFieldType;
import com.telletro.infra.harness.business.enums.BusinessSourceType;

import java.util.List;

/**
 * Generic entity operations are inherited from IBaseService. The two createField overloads differ
 * only in whether a source is recorded, and reorderFields takes the desired order as a list of
 * fieldCodes.
 */
public interface IBusinessFieldService extends IBaseService<BusinessFieldEntity> {

    /** 创建字段 slot（不指定来源）。 */
    BusinessFieldEntity createField(BusinessFieldDto dto, Long operatorId);

    /**
     * 创建字段 slot，并记录来源。
     *
     * @param sourceType 字段来源（自建 / 蓝图导入）
     */
    BusinessFieldEntity createField(BusinessFieldDto dto, Long operatorId, BusinessSourceType sourceType);

    /** 更新字段属性。 */
    BusinessFieldEntity updateField(BusinessFieldDto dto, Long operatorId);

    /** 列出某业务类型的字段 slot。 */
    List<BusinessFieldEntity> listFields(String functionCode, boolean includeDisabled, Long operatorId);

    /** 查询某业务类型的 slot 占用情况。 */
    List<BusinessSlotUsageDto> slotUsage(String functionCode, Long operatorId);

    /** 停用字段。 */
    void disableField(String fieldCode, Long operatorId);

    /** 启用（恢复）字段。 */
    BusinessFieldEntity enableField(String fieldCode, Long operatorId);

    /** 字段类型下拉选项清单。 */
    List<BusinessFieldType.Option> typeOptions();

    /** 按 fieldCodes 顺序调整某业务类型下字段的展示顺序。 */
    void reorderFields(String functionCode, List<String> fieldCodes, Long operatorId);
}
