/*
 * Service contract for point records: inherits the generic base service operations for
 * PointRecordEntity and adds one query returning PointDailyUsageDto rows.
 */
package com.telletro.infra.harness.point.service;

import com.telletro.infra.common.facade.services.IBaseService;
import com.telletro.infra.harness.point.dto.PointDailyUsageDto;
import com.telletro.infra.harness.point.entity.PointRecordEntity;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface IPointRecordService extends IBaseService<PointRecordEntity> {

    /**
     * Filters by organization, a collection of user ids and a start-to-end time window.
     */
    List<PointDailyUsageDto> dailyUsage(Long orgId, Collection<String> userIds, Date startTime, Date endTime);
}
