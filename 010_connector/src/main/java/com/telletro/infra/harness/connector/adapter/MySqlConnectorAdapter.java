/*
 * Supplies the MySQL specifics for the shared JDBC connector: its type, its driver class, a JDBC
 * URL built from the connection config plus the timeouts in properties.getDb(), and the SQL that
 * lists tables. The inherited properties and notBlank from JdbcConnectorAdapter are what tie these
 * overrides to the common settings.
 */
package com.telletro.infra.harness.connector.adapter;

import com.telletro.infra.harness.connector.config.ConnectorProperties;
import com.telletro.infra.harness.connector.dto.DatabaseConnectConfig;
import com.telletro.infra.harness.connector.enums.ConnectorType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * MySQL 连接器。
 * <p>
 * URL 参数：characterEncoding=UTF-8；serverTimezone=GMT+8；
 * zeroDateTimeBehavior=CONVERT_TO_NULL（{@code 0000-00-00} 返回 NULL）；
 * connectTimeout / socketTimeout；useSSL / requireSSL（仅启用 SSL 时）；
 * allowPublicKeyRetrieval=true。
 * </p>
 */
@Slf4j
@Component
public class MySqlConnectorAdapter extends JdbcConnectorAdapter {

    @Override
    public ConnectorType type() {
        return ConnectorType.MYSQL;
    }

    @Override
    protected String driverClass() {
        return "com.mysql.cj.jdbc.Driver";
    }

    @Override
    protected String buildUrl(DatabaseConnectConfig cfg) {
        ConnectorProperties.Db db = properties.getDb();
        // effectivePort is passed the MySQL type's default port as its fallback.
        int port = cfg.effectivePort(type().getDefaultPort());
        boolean ssl = cfg.sslEnabled();
        // "GMT%2B8" is the URL-encoded form of GMT+8, since a raw '+' in a query string can be
        // read as a space. socketTimeout is in milliseconds: the query timeout plus 15 s, but
        // never below 60 s. For example, 30000 gives 45000 and is raised to 60000, while 120000
        // gives 135000.
        StringBuilder url = new StringBuilder("jdbc:mysql://")
                .append(cfg.getHost().trim()).append(':').append(port)
                .append('/').append(cfg.getDatabase().trim())
                .append("?characterEncoding=UTF-8")
                .append("&serverTimezone=GMT%2B8")
                .append("&zeroDateTimeBehavior=CONVERT_TO_NULL")
                .append("&connectTimeout=").append(db.getLoginTimeoutMs())
                .append("&socketTimeout=").append(Math.max(db.getQueryTimeoutMs() + 15_000L, 60_000L))
                .append("&useSSL=").append(ssl)
                .append("&allowPublicKeyRetrieval=true");
        // The SSL flags are added only when SSL is on, so the driver must use SSL and check the
        // server certificate instead of dropping to plain text.
        if (ssl) {
            url.append("&requireSSL=true&verifyServerCertificate=true");
        }
        return url.toString();
    }

    @Override
    protected TableListing tableListing(String schema) {
        String base = "SELECT table_name, table_rows AS approx_rows, "
                + "ROUND(data_length / 1024 / 1024, 2) AS data_mb, table_comment, create_time "
                + "FROM information_schema.tables WHERE table_schema = ";
        // With a schema, it is bound to the single placeholder. Otherwise DATABASE() selects the
        // database named in the URL, so no parameter value is needed.
        if (notBlank(schema)) {
            return new TableListing(base + "? ORDER BY table_name", schema.trim());
        }
        return new TableListing(base + "DATABASE() ORDER BY table_name", null);
    }
}
