package com.telletro.infra.harness.copilot.assistant.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantPlanItemEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * AI 副驾计划动作项 Mapper。
 */
@Mapper
public interface AssistantPlanItemMapper extends IBaseMapper<AssistantPlanItemEntity> {
}
