/*
 * Declares the persistence mapper for MaterialFileEntity, adding nothing beyond what IBaseMapper
 * provides.
 */
package com.telletro.infra.harness.copilot.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.copilot.entity.MaterialFileEntity;

public interface MaterialFileMapper extends IBaseMapper<MaterialFileEntity> {
}
