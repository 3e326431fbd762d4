package com.telletro.infra.harness.copilot.assistant.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.copilot.assistant.entity.AssistantQuestionEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * AI 副驾向用户提出的问题 Mapper。
 */
@Mapper
public interface AssistantQuestionMapper extends IBaseMapper<AssistantQuestionEntity> {
}
