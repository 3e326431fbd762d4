package com.telletro.infra.harness.scheduler.service;

import com.telletro.infra.harness.scheduler.dto.ScheduledJobDto;
import com.telletro.infra.harness.scheduler.dto.ScheduledJobQueryDto;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

/**
 * 定时任务服务接口。
 */
public interface IScheduledJobService {

    /** 分页查询定时任务。 */
    IPage<ScheduledJobDto> pageJobs(ScheduledJobQueryDto query);

    /** 查询定时任务列表。 */
    List<ScheduledJobDto> listJobs(ScheduledJobQueryDto query);

    /** 根据业务ID获取定时任务，不存在时返回 null。 */
    ScheduledJobDto getJob(String jobId);

    /**
     * 创建定时任务。
     *
     * @param job 任务定义
     * @return 创建后的任务
     */
    ScheduledJobDto createJob(ScheduledJobDto job);

    /** 更新定时任务。 */
    ScheduledJobDto updateJob(ScheduledJobDto job);

    /** 删除定时任务。 */
    void removeJob(String jobId);

    /** 暂停任务调度。 */
    void pauseJob(String jobId);

    /** 恢复已暂停任务的调度。 */
    void resumeJob(String jobId);

    /** 手动立即触发一次执行。 */
    void runNow(String jobId);

    /** 从调度中卸载任务对应的作业。 */
    void unregister(String jobId);

    /** 记录一次执行结果（由触发作业回调）。 */
    void markRun(String jobId, String resultId, boolean success);
}
