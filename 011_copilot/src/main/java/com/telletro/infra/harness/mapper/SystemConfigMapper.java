/*
 * Mapper of harness_system_config.
 */
package com.telletro.infra.harness.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.entity.SystemConfigEntity;

/**
 * Declares nothing itself: every query it offers comes from IBaseMapper, typed to
 * SystemConfigEntity.
 */
public interface SystemConfigMapper extends IBaseMapper<SystemConfigEntity> {
}
