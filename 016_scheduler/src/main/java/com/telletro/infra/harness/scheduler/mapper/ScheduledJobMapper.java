package com.telletro.infra.harness.scheduler.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.scheduler.entity.ScheduledJobEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 定时任务 Mapper 接口。
 */
@Mapper
public interface ScheduledJobMapper extends IBaseMapper<ScheduledJobEntity> {
}
