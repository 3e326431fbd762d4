package com.telletro.infra.harness.llm.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.llm.entity.LlmModelProviderEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 大模型服务商Mapper接口
 *
 */
@Mapper
public interface LlmModelProviderMapper extends IBaseMapper<LlmModelProviderEntity> {
}
