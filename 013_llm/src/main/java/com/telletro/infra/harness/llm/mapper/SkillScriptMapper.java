/*
 * MyBatis mapper for skill script rows: it inherits the shared base operations and declares one
 * extra list query keyed by a skill id.
 */
package com.telletro.infra.harness.llm.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.llm.entity.SkillScriptEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * SkillScript Mapper
 */
@Mapper
public interface SkillScriptMapper extends IBaseMapper<SkillScriptEntity> {
    List<SkillScriptEntity> selectBySkillId(Long harnessSkillId);
}
