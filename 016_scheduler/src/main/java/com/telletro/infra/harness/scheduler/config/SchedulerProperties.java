package com.telletro.infra.harness.scheduler.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "telletro.scheduler")
public class SchedulerProperties {

    /** Quartz 实例名 */
    private String instanceName = "Harness-Quartz-Scheduler";

    /** Quartz 表前缀 */
    private String tablePrefix = "HARNESS_";

    /** 是否启用集群模式（多实例共用同一套数据库调度表） */
    private boolean cluster = true;

    /** 调度线程池大小 */
    private int threadCount = 5;

    /** misfire 阈值（毫秒，任务错过触发窗口超过该阈值按 misfire 处理） */
    private long misfireThreshold = 60000L;

    /** 启动延迟（秒） */
    private int startupDelay = 1;

    /** Quartz 建表 SQL 路径（MySQL，classpath 路径） */
    private String ddlLocation = "ddl/quartz-mysql-ddl.sql";

    /** Quartz 默认 jobGroup */
    private String jobGroup = "harness-scheduler";

    /** 时区 */
    private String timeZone = "Asia/Shanghai";

    /** 最大定时任务数 */
    private int maxJobs = 50;

    /** 单用户最大定时任务数 */
    private int maxJobsPerUser = 20;

    /** 最短调度间隔（秒） */
    private long minIntervalSeconds = 300L;

}
