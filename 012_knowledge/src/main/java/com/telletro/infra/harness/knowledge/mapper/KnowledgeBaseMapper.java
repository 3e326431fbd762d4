package com.telletro.infra.harness.knowledge.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.knowledge.entity.KnowledgeBaseEntity;

/**
 * 知识库Mapper接口
 */
public interface KnowledgeBaseMapper extends IBaseMapper<KnowledgeBaseEntity> {

}
