/*
 * Holds the connector settings that Spring Boot binds from the telletro.connector prefix: one
 * required secret key, plus four nested groups of timeouts and limits for SSH, database, HTTP and
 * mail. Lombok @Data generates the getters and setters the binder uses. A key such as
 * telletro.connector.ssh.exec-timeout-ms therefore reaches Ssh.execTimeoutMs through getSsh() and
 * that group's setter. Every other value has a field default, so only secretKey has to be
 * supplied.
 */
package com.telletro.infra.harness.connector.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 连接器安全与产出配置。
 * <p>
 * <b>必须的秘钥</b>（telletro.connector 前缀，集中管理）：
 * <ul>
 *   <li>{@code telletro.connector.secret-key} <b>（必填）</b>：连接器凭证的对称密钥。</li>
 * </ul>
 * ssh/db/http/mail 等小节为<b>可选调优项</b>，均带默认值。
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "telletro.connector")
public class ConnectorProperties {

    /** 凭证加密密钥（必填） */
    private String secretKey;

    /**
     * Each group is created up front, so getSsh(), getDb() and the others never return null. Their
     * field defaults also apply when the configuration has no matching subsection.
     */
    private Ssh ssh = new Ssh();
    private Db db = new Db();
    private Http http = new Http();
    private Mail mail = new Mail();

    /**
     * Values here are in milliseconds, characters, lines or bytes; the scriptMaxBytes default is
     * 64 * 1024 = 65536 bytes.
     */
    @Data
    public static class Ssh {

        /**
         * SSH 连接超时（毫秒）。
         */
        private int connectTimeoutMs = 10_000;

        /**
         * 单条命令/脚本执行超时（毫秒）。默认 30s。
         */
        private int execTimeoutMs = 30_000;

        /**
         * 命令输出的截断字符数。
         */
        private int outputMaxChars = 8000;

        /**
         * read_file 单次最多读取行数。
         */
        private int readMaxLines = 500;

        /**
         * 批量脚本下发的最大字节数。
         */
        private int scriptMaxBytes = 64 * 1024;
    }

    /**
     * The two pool durations are long while the other timeouts are int. Their defaults are 300000
     * ms (5 minutes) idle and 600000 ms (10 minutes) maximum lifetime.
     */
    @Data
    public static class Db {

        /**
         * 建立 JDBC 连接的登录超时（毫秒）。
         */
        private int loginTimeoutMs = 10_000;

        /**
         * 单条 SQL 执行超时（毫秒）。默认 30s。
         */
        private int queryTimeoutMs = 30_000;

        /**
         * 查询/导出行数默认上限。
         */
        private int maxRows = 200;

        /**
         * 查询/导出行数硬上限。
         */
        private int maxRowsLimit = 1000;

        /**
         * 连接池：每个数据源的连接数上限。
         */
        private int poolMaxSize = 4;

        /**
         * 连接池：连接空闲多久后被回收（毫秒）。
         */
        private long idleTimeoutMs = 300_000;

        /**
         * 连接池：连接最大存活时长（毫秒）。
         */
        private long maxLifetimeMs = 600_000;
    }

    /**
     * maxReadBytes is a byte count, 20 * 1024 * 1024 = 20971520 by default, while responseMaxChars
     * counts characters, so the two limits use different units.
     */
    @Data
    public static class Http {

        /**
         * 请求超时（毫秒）。
         */
        private int timeoutMs = 15_000;

        /**
         * 允许的最大响应字节数。
         */
        private int maxReadBytes = 20 * 1024 * 1024;

        /**
         * 返回给 LLM 的响应体最大字符数。
         */
        private int responseMaxChars = 20000;

        /**
         * 是否允许跳过 TLS 证书校验（默认关闭）。
         */
        private boolean allowInsecureTls = false;
    }

    /**
     * attachmentMaxBytes is built with a long literal; its default is 10 * 1024 * 1024 = 10485760
     * bytes.
     */
    @Data
    public static class Mail {

        /**
         * 连接超时（毫秒）。
         */
        private int connectionTimeoutMs = 15_000;

        /**
         * IO 读写超时（毫秒）。
         */
        private int timeoutMs = 30_000;

        /**
         * 写（发送）超时（毫秒）。
         */
        private int writeTimeoutMs = 30_000;

        /**
         * 是否信任目标主机证书（默认关闭）。
         */
        private boolean sslTrustAll = false;

        /**
         * 收件默认最新 N 封。
         */
        private int listDefaultSize = 20;

        /**
         * 收件单次拉取上限。
         */
        private int listMaxSize = 50;

        /**
         * get_folders 最多返回文件夹数。
         */
        private int folderMaxCount = 100;

        /**
         * 返回给 LLM 的正文最大字符数。
         */
        private int bodyMaxChars = 8000;

        /**
         * 附件大小上限（字节）。
         */
        private long attachmentMaxBytes = 10 * 1024 * 1024L;

        /**
         * get_attachments 单次最多返回附件个数。
         */
        private int attachmentMaxCount = 5;
    }
}
