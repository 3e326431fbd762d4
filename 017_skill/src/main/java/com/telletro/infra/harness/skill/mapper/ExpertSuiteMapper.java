package com.telletro.infra.harness.skill.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.skill.entity.ExpertSuiteEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 专家套件 Mapper
 */
@Mapper
public interface ExpertSuiteMapper extends IBaseMapper<ExpertSuiteEntity> {
}
