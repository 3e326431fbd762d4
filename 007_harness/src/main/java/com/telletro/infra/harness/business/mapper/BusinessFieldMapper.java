/*
 * MyBatis mapper for BusinessFieldEntity, whose query methods all come from the inherited
 * IBaseMapper.
 */
package com.telletro.infra.harness.business.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.business.entity.BusinessFieldEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BusinessFieldMapper extends IBaseMapper<BusinessFieldEntity> {
}
