package com.telletro.infra.harness.llm.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.llm.entity.SkillInfoEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * SkillInfo Mapper
 */
@Mapper
public interface SkillInfoMapper extends IBaseMapper<SkillInfoEntity> {
}
