package com.telletro.infra.harness.point.mapper;

import com.telletro.infra.common.facade.mapper.repository.IBaseMapper;
import com.telletro.infra.harness.point.entity.PointRecordEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 积分记录 Mapper
 */
@Mapper
public interface PointRecordMapper extends IBaseMapper<PointRecordEntity> {
}
