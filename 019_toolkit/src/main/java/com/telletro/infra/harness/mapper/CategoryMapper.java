/*
 * MyBatis-Plus mapper of harness_category.
 */
package com.telletro.infra.harness.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.entity.CategoryEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * Declares no queries of its own; all table access goes through the methods inherited from
 * IBaseMapper.
 */
@Mapper
public interface CategoryMapper extends IBaseMapper<CategoryEntity> {
}
