package com.telletro.infra.harness.llm.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.llm.entity.LlmModelPricingEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * LLM 模型价格配置 Mapper 接口
 */
@Mapper
public interface LlmModelPricingMapper extends IBaseMapper<LlmModelPricingEntity> {

}
