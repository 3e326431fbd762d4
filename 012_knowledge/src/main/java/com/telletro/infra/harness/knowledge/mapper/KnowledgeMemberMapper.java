package com.telletro.infra.harness.knowledge.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.knowledge.entity.KnowledgeMemberEntity;

/**
 * 知识库成员Mapper接口
 */
public interface KnowledgeMemberMapper extends IBaseMapper<KnowledgeMemberEntity>{
}
