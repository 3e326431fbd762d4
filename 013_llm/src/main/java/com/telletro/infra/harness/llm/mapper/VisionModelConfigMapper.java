package com.telletro.infra.harness.llm.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.llm.entity.VisionModelConfigEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 视觉模型配置Mapper接口
 *
 */
@Mapper
public interface VisionModelConfigMapper extends IBaseMapper<VisionModelConfigEntity> {
}
