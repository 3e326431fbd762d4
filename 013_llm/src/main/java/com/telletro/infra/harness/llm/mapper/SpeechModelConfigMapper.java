package com.telletro.infra.harness.llm.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.llm.entity.SpeechModelConfigEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 语音模型配置Mapper接口
 *
 */
@Mapper
public interface SpeechModelConfigMapper extends IBaseMapper<SpeechModelConfigEntity> {
}
