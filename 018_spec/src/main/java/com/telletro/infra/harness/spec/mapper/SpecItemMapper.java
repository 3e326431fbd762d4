package com.telletro.infra.harness.spec.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.spec.entity.SpecItemEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 规则条目 mapper
 */
@Mapper
public interface SpecItemMapper extends IBaseMapper<SpecItemEntity> {
}
