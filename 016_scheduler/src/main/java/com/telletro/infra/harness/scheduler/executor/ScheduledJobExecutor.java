package com.telletro.infra.harness.scheduler.executor;

import com.telletro.infra.harness.scheduler.dto.ScheduledJobInstanceDto;

/**
 * 定时任务类型执行器 SPI。
 *
 * <p>按 {@link #jobType()} 区分不同类型的定时任务；当调度触发时，会为每次触发生成
 * 一条 {@link ScheduledJobInstanceDto} 快照，并由对应执行器接管本次执行。
 *
 * <h3>执行语义</h3>
 * <ul>
 *   <li>方法入参为本次触发的任务实例快照；抛出异常表示执行失败；</li>
 *   <li>返回值（可空）为本次运行产生的结果标识；</li>
 *   <li>同一任务串行执行，执行器无需自行并发控制。</li>
 * </ul>
 */
public interface ScheduledJobExecutor {

    /**
     * 本执行器负责的定时任务类型，与任务的 {@code jobType} 字段一致。<br>
     * 任务触发快照按此类型路由到对应执行器。
     *
     * @return 定时任务类型
     */
    String jobType();

    /**
     * 执行一次定时任务，返回本次运行的结果标识（可空）。<br>
     * 抛出异常视为本次执行失败。
     *
     * @param instance 本次触发的任务实例快照
     * @return 本次运行的结果标识（可能为 null）
     * @throws Exception 执行失败时抛出
     */
    String execute(ScheduledJobInstanceDto instance) throws Exception;
}
