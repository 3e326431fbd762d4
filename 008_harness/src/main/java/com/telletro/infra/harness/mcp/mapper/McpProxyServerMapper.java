/*
 * Declares the MyBatis mapper for McpProxyServerEntity, and every method it has comes from
 * IBaseMapper.
 */
package com.telletro.infra.harness.mcp.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.mcp.entity.McpProxyServerEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface McpProxyServerMapper extends IBaseMapper<McpProxyServerEntity> {
}
