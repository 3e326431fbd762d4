package com.telletro.infra.harness.copilot.assistant.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantGoalEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * AI 副驾目标 Mapper。
 */
@Mapper
public interface AssistantGoalMapper extends IBaseMapper<AssistantGoalEntity> {
}
