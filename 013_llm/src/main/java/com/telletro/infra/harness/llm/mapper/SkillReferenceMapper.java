package com.telletro.infra.harness.llm.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.llm.entity.SkillReferenceEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * SkillReference Mapper
 */
@Mapper
public interface SkillReferenceMapper extends IBaseMapper<SkillReferenceEntity> {
}
