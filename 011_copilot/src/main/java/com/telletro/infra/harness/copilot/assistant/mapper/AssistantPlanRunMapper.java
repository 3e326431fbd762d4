package com.telletro.infra.harness.copilot.assistant.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantPlanRunEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * AI 副驾规划运行记录 Mapper。
 */
@Mapper
public interface AssistantPlanRunMapper extends IBaseMapper<AssistantPlanRunEntity> {
}
