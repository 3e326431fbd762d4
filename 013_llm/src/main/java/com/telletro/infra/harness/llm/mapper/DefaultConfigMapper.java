package com.telletro.infra.harness.llm.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.llm.entity.DefaultConfigEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 默认配置Mapper接口
 *
 */
@Mapper
public interface DefaultConfigMapper extends IBaseMapper<DefaultConfigEntity> {
}
