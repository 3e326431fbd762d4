/*
 * Declares the persistence mapper for CopilotCommandRecordEntity, inheriting all its operations
 * from IBaseMapper without additions.
 */
package com.telletro.infra.harness.copilot.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.copilot.entity.CopilotCommandRecordEntity;

public interface CopilotCommandRecordMapper extends IBaseMapper<CopilotCommandRecordEntity> {
}
