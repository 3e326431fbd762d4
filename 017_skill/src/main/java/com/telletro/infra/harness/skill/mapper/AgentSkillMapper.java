package com.telletro.infra.harness.skill.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.skill.entity.AgentSkillEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * Agent 技能 Mapper
 */
@Mapper
public interface AgentSkillMapper extends IBaseMapper<AgentSkillEntity> {
}
