/*
 * Supplies the PostgreSQL specifics for the shared JDBC connector: its type, its driver class, a
 * JDBC URL whose timeouts come from properties.getDb() and whose SSL mode comes from the
 * connection config, and the pg_tables query that lists tables. Unlike MySQL, this driver takes
 * its timeouts in seconds, so the millisecond settings are divided and then clamped.
 */
package com.telletro.infra.harness.connector.adapter;

import com.telletro.infra.harness.connector.config.ConnectorProperties;
import com.telletro.infra.harness.connector.dto.DatabaseConnectConfig;
import com.telletro.infra.harness.connector.enums.ConnectorType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * PostgreSQL 连接器。
 * <p>
 * URL 参数：sslmode=disable/verify-full（启用 SSL 时以 JVM 默认信任库校验服务端证书）；connectTimeout=秒；socketTimeout=秒；tcpKeepAlive=true；
 * ApplicationName 标识本平台（DBA 可在 pg_stat_activity 看到连接来源）。
 * </p>
 */
@Slf4j
@Component
public class PostgresConnectorAdapter extends JdbcConnectorAdapter {

    @Override
    public ConnectorType type() {
        return ConnectorType.POSTGRESQL;
    }

    @Override
    protected String driverClass() {
        return "org.postgresql.Driver";
    }

    @Override
    protected String buildUrl(DatabaseConnectConfig cfg) {
        ConnectorProperties.Db db = properties.getDb();
        // effectivePort is passed the PostgreSQL type's default port as its fallback.
        int port = cfg.effectivePort(type().getDefaultPort());
        // socketTimeout 秒，下限 60，保证 queryTimeout 生效前连接不会被先断
        int socketTimeoutSeconds = Math.max((db.getQueryTimeoutMs() + 15_000) / 1000, 60);
        // Integer division truncates. For example, queryTimeoutMs 30000 gives a socketTimeout of
        // 45, raised to 60. connectTimeout is clamped to at least 1, so a login timeout under 1000
        // ms does not become 0. verify-full checks both the certificate chain and the host name.
        return "jdbc:postgresql://" + cfg.getHost().trim() + ":" + port + "/" + cfg.getDatabase().trim()
                + "?sslmode=" + (cfg.sslEnabled()
                        ? "verify-full&sslfactory=org.postgresql.ssl.DefaultJavaSSLFactory" : "disable")
                + "&connectTimeout=" + Math.max(1, db.getLoginTimeoutMs() / 1000)
                + "&socketTimeout=" + socketTimeoutSeconds
                + "&tcpKeepAlive=true"
                + "&ApplicationName=harness-connector";
    }

    @Override
    protected TableListing tableListing(String schema) {
        // A given schema is trimmed and bound to the placeholder. With no schema, the query itself
        // calls current_schema(), so it needs no parameter value.
        if (notBlank(schema)) {
            return new TableListing("SELECT tablename AS table_name, schemaname AS schema_name, "
                    + "tableowner AS owner FROM pg_tables WHERE schemaname = ? ORDER BY tablename", schema.trim());
        }
        // 未指定 schema 时列出当前 search_path 首个 schema（current_schema() 多为 public）
        return new TableListing("SELECT tablename AS table_name, schemaname AS schema_name, "
                + "tableowner AS owner FROM pg_tables WHERE schemaname = current_schema() ORDER BY tablename", null);
    }
}
