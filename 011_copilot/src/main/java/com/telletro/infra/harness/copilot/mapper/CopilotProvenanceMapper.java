/*
 * Declares the persistence mapper for CopilotProvenanceEntity, inheriting all its operations from
 * IBaseMapper without additions.
 */
package com.telletro.infra.harness.copilot.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.copilot.entity.CopilotProvenanceEntity;

public interface CopilotProvenanceMapper extends IBaseMapper<CopilotProvenanceEntity> {
}
