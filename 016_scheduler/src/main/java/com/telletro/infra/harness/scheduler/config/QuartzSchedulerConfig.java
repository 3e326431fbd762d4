/*
 * Builds the Quartz scheduler that ScheduledJobServiceImpl injects (Quartz's Boot auto-configuration
 * is left out): JDBC job store in the application's database, settings from SchedulerProperties,
 * jobs created through Spring so ScheduledJobBean gets its fields autowired. Creates the Quartz
 * tables from the DDL script when they are missing.
 */
package com.telletro.infra.harness.scheduler.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;

@Slf4j
@Configuration
public class QuartzSchedulerConfig {

    /** 建表脚本中写定的表前缀 */
    private static final String DDL_PREFIX = "HARNESS_";

    @Bean
    public SchedulerFactoryBean schedulerFactoryBean(DataSource dataSource, SchedulerProperties properties,
                                                     ApplicationContext applicationContext) throws IOException {
        // The tables are created while the bean is being defined, before the scheduler it builds
        // starts against the JDBC job store.
        initTables(dataSource, properties);

        SpringBeanJobFactory jobFactory = new SpringBeanJobFactory();
        jobFactory.setApplicationContext(applicationContext);

        Properties quartz = new Properties();
        quartz.setProperty("org.quartz.scheduler.instanceName", properties.getInstanceName());
        // AUTO generates a distinct id per node, as clustered instances sharing the tables need.
        quartz.setProperty("org.quartz.scheduler.instanceId", "AUTO");
        quartz.setProperty("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate");
        // Must match the prefix initTables used. Both come from the same properties, so the
        // scheduler finds the tables that were created.
        quartz.setProperty("org.quartz.jobStore.tablePrefix", properties.getTablePrefix());
        quartz.setProperty("org.quartz.jobStore.isClustered", String.valueOf(properties.isCluster()));
        quartz.setProperty("org.quartz.jobStore.misfireThreshold", String.valueOf(properties.getMisfireThreshold()));
        quartz.setProperty("org.quartz.threadPool.threadCount", String.valueOf(properties.getThreadCount()));

        SchedulerFactoryBean factory = new SchedulerFactoryBean();
        factory.setSchedulerName(properties.getInstanceName());
        // 设置数据源后 Spring 使用 LocalDataSourceJobStore（JDBC 持久化）
        factory.setDataSource(dataSource);
        factory.setJobFactory(jobFactory);
        factory.setQuartzProperties(quartz);
        // SchedulerFactoryBean takes this delay in seconds after context start-up.
        factory.setStartupDelay(properties.getStartupDelay());
        factory.setOverwriteExistingJobs(true);
        return factory;
    }

    /** Quartz 表不存在时执行建表脚本（按配置的表前缀） */
    private void initTables(DataSource dataSource, SchedulerProperties properties) throws IOException {
        String prefix = properties.getTablePrefix();
        // Only the JOB_DETAILS table is checked as a marker for the whole set. If it exists,
        // nothing is created even if other tables are absent.
        Integer count = new JdbcTemplate(dataSource).queryForObject(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = ?",
                Integer.class, prefix + "JOB_DETAILS");
        if (count != null && count > 0) {
            return;
        }
        // Replaces every "HARNESS_" in the script. With prefix "QRTZ_", HARNESS_JOB_DETAILS
        // becomes QRTZ_JOB_DETAILS, and prefix "HARNESS_" leaves the script unchanged.
        String sql = new ClassPathResource(properties.getDdlLocation())
                .getContentAsString(StandardCharsets.UTF_8).replace(DDL_PREFIX, prefix);
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator(new ByteArrayResource(sql.getBytes(StandardCharsets.UTF_8)));
        // Lines starting with # or -- are skipped as comments, so the script's comment lines are
        // not sent as statements.
        populator.setCommentPrefixes("#", "--");
        // A failing statement throws here, which fails the bean and so the context start.
        populator.execute(dataSource);
        log.info("Quartz 表已创建, prefix={}, ddl={}", prefix, properties.getDdlLocation());
    }
}
