package com.telletro.infra.harness.copilot.assistant.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantProfileEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * AI 副驾档案 Mapper。
 */
@Mapper
public interface AssistantProfileMapper extends IBaseMapper<AssistantProfileEntity> {
}
