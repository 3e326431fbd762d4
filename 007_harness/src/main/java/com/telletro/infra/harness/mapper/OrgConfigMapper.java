/*
 * MyBatis mapper for OrgConfigEntity; queries come from the inherited IBaseMapper.
 */
package com.telletro.infra.harness.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.entity.OrgConfigEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OrgConfigMapper extends IBaseMapper<OrgConfigEntity> {
}
