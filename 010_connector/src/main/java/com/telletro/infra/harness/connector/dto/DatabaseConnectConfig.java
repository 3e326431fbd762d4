/*
 * Holds MySQL / PostgreSQL login settings and resolves the port and SSL switch to use.
 */
package com.telletro.infra.harness.connector.dto;

import lombok.Data;

/**
 * 数据库连接配置。
 */
@Data
public class DatabaseConnectConfig {

    /** 数据库主机 */
    private String host;

    /** 端口，为空或超出 1-65535 时取类型默认端口 */
    private Integer port;

    /** 库名 */
    private String database;

    /** 登录用户名 */
    private String username;

    /** 密码 */
    private String password;

    /** 是否启用 SSL（null 视为不启用） */
    private Boolean useSSL;

    /**
     * 有效端口：显式配置优先，否则取类型默认端口。
     */
    public int effectivePort(int defaultPort) {
        if (port != null && port > 0 && port <= 65535) {
            return port;
        }
        return defaultPort;
    }

    public boolean sslEnabled() {
        return Boolean.TRUE.equals(useSSL);
    }

}
