/*
 * Declares the persistence mapper for CopilotMemoryEntity, adding nothing beyond what IBaseMapper
 * provides.
 */
package com.telletro.infra.harness.copilot.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.copilot.entity.CopilotMemoryEntity;

public interface CopilotMemoryMapper extends IBaseMapper<CopilotMemoryEntity> {
}
