package com.telletro.infra.harness.knowledge.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.knowledge.entity.KnowledgeDocumentEntity;

/**
 * 知识库文档Mapper接口
 */
public interface KnowledgeDocumentMapper extends IBaseMapper<KnowledgeDocumentEntity>{

}
