/*
 * Issues short numeric codes from a single process-wide hutool Snowflake. getInstance lazily
 * builds the one instance, whose constructor derives worker and datacenter IDs from the local IPv4
 * address and the process ID. generateFixedLengthCode then keeps only the low decimal digits of
 * each new Snowflake ID, zero-padded to the requested length.
 */
package com.telletro.infra.harness.llm.utils;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.net.NetUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;

import lombok.extern.slf4j.Slf4j;

/**
 * 雪花算法生成器（单例 + hutool 实现）
 * 适配规则：8 位固定为数字
 */
@Slf4j
public class SnowflakeIdGenerator {

    // 单例实例
    private static volatile SnowflakeIdGenerator INSTANCE;
    // 雪花算法对象
    private final Snowflake snowflake;

    /**
     * 私有构造方法：自动获取机器/进程ID（无需手动配置）
     */
    private SnowflakeIdGenerator() {
        long workerId;
        long datacenterId;

        try {
            // ============ 核心：自动获取机器级别ID（无需手动配置）============
            // worker-id：基于本地IP生成（0-31）
            workerId = NetUtil.ipv4ToLong(NetUtil.getLocalhostStr()) % 32;
            // datacenter-id：基于JVM进程ID生成（0-31）
            datacenterId = ProcessHandle.current().pid() % 32;

            log.info("初始化雪花算法成功，workerId={}, datacenterId={}", workerId, datacenterId);
        } catch (Exception e) {
            log.warn("自动生成机器ID失败，使用默认值，原因：{}", e.getMessage());
            // 兜底默认值，不影响运行
            workerId = 1;
            datacenterId = 1;
        }

        // 初始化hutool雪花ID
        this.snowflake = new Snowflake(workerId, datacenterId);
    }

    /**
     * 双重检查锁定获取单例实例
     */
    public static SnowflakeIdGenerator getInstance() {
        if (INSTANCE == null) {
            synchronized (SnowflakeIdGenerator.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // building an instance. volatile makes the finished instance visible to other
                // threads.
                if (INSTANCE == null) {
                    INSTANCE = new SnowflakeIdGenerator();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 生成8位固定长度数字编码
     */
    public String generate8DigitCode() {
        return generateFixedLengthCode(8);
    }

    /**
     * 生成指定长度的数字编码（1-18位）
     * @param length 编码长度（1-18位）
     * @return 数字编码字符串
     */
    public String generateFixedLengthCode(int length) {
        if (length <= 0 || length > 18) {
            throw new IllegalArgumentException("编码长度必须在1-18位之间");
        }
        try {
            long snowflakeId = snowflake.nextId();
            // Keeps the low digits, e.g. length 8 on ID 1234567890123456789 gives 23456789, and
            // "%08d" pads a remainder like 4567 to "00004567". Distinct IDs that share their low
            // digits therefore give the same code.
            long mod = (long) Math.pow(10, length);
            String format = "%0" + length + "d";
            return String.format(format, snowflakeId % mod);
        } catch (Exception e) {
            log.error("生成雪花算法编码失败", e);
            // On failure, returns a random numeric string of the same length instead of a derived code.
            return RandomUtil.randomNumbers(length);
        }
    }
}
