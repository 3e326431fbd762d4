package com.telletro.infra.harness.knowledge.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.knowledge.entity.KnowledgeDocumentSegmentEntity;

/**
 * 知识库文档分段Mapper接口
 */
public interface KnowledgeDocumentSegmentMapper extends IBaseMapper<KnowledgeDocumentSegmentEntity>{
}
