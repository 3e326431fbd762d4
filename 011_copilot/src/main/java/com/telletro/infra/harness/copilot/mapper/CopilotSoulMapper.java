/*
 * Declares the persistence mapper for CopilotSoulEntity, adding nothing beyond what IBaseMapper
 * provides.
 */
package com.telletro.infra.harness.copilot.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.copilot.entity.CopilotSoulEntity;

public interface CopilotSoulMapper extends IBaseMapper<CopilotSoulEntity> {
}
