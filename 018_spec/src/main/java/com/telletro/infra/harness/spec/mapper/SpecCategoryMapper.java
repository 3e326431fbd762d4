package com.telletro.infra.harness.spec.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.spec.entity.SpecCategoryEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 规则分类 mapper
 */
@Mapper
public interface SpecCategoryMapper extends IBaseMapper<SpecCategoryEntity> {
}
