package com.telletro.infra.harness.connector.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.connector.entity.ConnectorExecutionEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 连接器操作执行记录 Mapper。
 */
@Mapper
public interface ConnectorExecutionMapper extends IBaseMapper<ConnectorExecutionEntity> {
}
