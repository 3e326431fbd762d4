/*
 * MyBatis mapper for BusinessRecordEntity, whose query methods all come from the inherited
 * IBaseMapper.
 */
package com.telletro.infra.harness.business.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.business.entity.BusinessRecordEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BusinessRecordMapper extends IBaseMapper<BusinessRecordEntity> {
}
