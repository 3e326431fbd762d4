/*
 * Declares the MyBatis mapper for McpProxyToolEntity, and every method it has comes from
 * IBaseMapper.
 */
package com.telletro.infra.harness.mcp.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.mcp.entity.McpProxyToolEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface McpProxyToolMapper extends IBaseMapper<McpProxyToolEntity> {
}
