/*
 * Declares the business record service. It writes records with a BusinessRecordSource and an
 * operation reason, optionally under a functionCode. It also provides paged queries, detail and
 * readable-entity lookups, removal with a reason, and rebuilding of slot projection columns for
 * one business type.
 */
package com.telletro.infra.harness.business.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.business.dto.BusinessRecordDto;
import com.telletro.infra.harness.business.dto.BusinessRecordQueryDto;
import com.telletro.infra.harness.business.dto.BusinessRecordRowDto;
import com.telletro.infra.harness.business.entity.BusinessRecordEntity;
import com.telletro.infra.harness.business.enums.BusinessRecordSource;
import com.baomidou.mybatisplus.core.metadata.IPage;

/**
 * pageRecords returns a MyBatis-Plus IPage of row DTOs. getDetail returns a single row DTO, while
 * requireReadableRecord returns the raw entity.
 */
public interface IBusinessRecordService extends IBaseService<BusinessRecordEntity> {

    /**
     * 写入业务记录。
     *
     * @param functionCode 记录所属业务类型编码
     */
    BusinessRecordEntity writeRecord(BusinessRecordDto dto, BusinessRecordSource source, Long operatorId, String operReason, String functionCode);

    /** 写入业务记录（不指定业务类型）。 */
    BusinessRecordEntity writeRecord(BusinessRecordDto dto, BusinessRecordSource source, Long operatorId, String operReason);

    /**
     * 分页查询业务记录。
     *
     * @param functionCode 业务类型编码
     */
    IPage<BusinessRecordRowDto> pageRecords(BusinessRecordQueryDto query, Long operatorId, String functionCode);

    /** 查询记录详情。 */
    BusinessRecordRowDto getDetail(String recordId, Long operatorId);

    /** 取可读的记录实体。 */
    BusinessRecordEntity requireReadableRecord(String recordId, Long operatorId);

    /** 删除业务记录。 */
    void removeRecord(String recordId, Long operatorId, String operReason);

    /**
     * 重建某业务类型下记录的 slot 投影列。
     *
     * @param functionCode 业务类型编码
     * @return 处理记录数 + 跳过的取值数
     */
    RebuildResult rebuildSlots(String functionCode, Long operatorId);

    /**
     * Holds the two counts reported by rebuildSlots: how many records were processed and how many
     * values were skipped.
     */
    record RebuildResult(int records, int skippedValues) {}
}
