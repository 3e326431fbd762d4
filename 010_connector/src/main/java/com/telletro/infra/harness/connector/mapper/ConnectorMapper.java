package com.telletro.infra.harness.connector.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.connector.entity.ConnectorEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 数据连接器 Mapper。
 */
@Mapper
public interface ConnectorMapper extends IBaseMapper<ConnectorEntity> {
}
