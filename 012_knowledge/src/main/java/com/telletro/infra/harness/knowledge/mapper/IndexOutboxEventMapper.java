package com.telletro.infra.harness.knowledge.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.knowledge.entity.IndexOutboxEventEntity;

/**
 * 索引事件发件箱 Mapper 接口
 */
public interface IndexOutboxEventMapper extends IBaseMapper<IndexOutboxEventEntity> {
}
