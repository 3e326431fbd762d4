/*
 * Declares the persistence mapper for CopilotTaskArtifactEntity, inheriting all its operations
 * from IBaseMapper without additions.
 */
package com.telletro.infra.harness.copilot.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.copilot.entity.CopilotTaskArtifactEntity;

public interface CopilotTaskArtifactMapper extends IBaseMapper<CopilotTaskArtifactEntity> {
}
