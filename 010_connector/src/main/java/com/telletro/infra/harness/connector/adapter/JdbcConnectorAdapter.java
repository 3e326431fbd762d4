/*
 * Runs database work over JDBC on behalf of dialect subclasses, which supply only the driver
 * class, the URL and the table-listing SQL. query and listTables borrow connections from a Hikari
 * pool cached under the connector code plus READ_ONLY_SUFFIX. execute uses a separate writable
 * pool cached under the bare code; both pools live in the shared clientCache. query screens SQL
 * with ToolkitSqlGuard and execute screens it with the regex chain below, both before any
 * connection is taken. The config map is converted to DatabaseConnectConfig on each use, and
 * onConfigChanged evicts both pool keys so the next call rebuilds them from fresh settings.
 */
package com.telletro.infra.harness.connector.adapter;

import cn.hutool.core.bean.BeanUtil;

import com.telletro.infra.harness.connector.access.ConnectorAccessException;
import com.telletro.infra.harness.connector.access.ConnectorPolicyException;
import com.telletro.infra.harness.connector.adapter.support.ConnectorHostGuard;
import com.telletro.infra.harness.connector.config.ConnectorProperties;
import com.telletro.infra.harness.connector.dto.DatabaseConnectConfig;
import com.telletro.infra.harness.connector.pool.ConnectorClientCache;
import com.telletro.infra.harness.toolkit.common.ToolkitSqlGuard;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * JDBC 关系型数据库连接器的公共抽象实现。
 *
 * <p>将「只读查询 / 表列表 / 写操作 / 连通性测试」等与方言无关的流程集中在此，
 * 各方言子类只负责：驱动类名、JDBC URL 构造、以及「列出表」的方言 SQL。
 *
 * <p>安全设计：
 * <ul>
 *   <li><b>connector_db_query</b>：走 Hikari 只读池（{@code readOnly=true} 提示连接语义只读）+
 *       statement 级限流（查询超时 / maxRows），再用 {@link ToolkitSqlGuard} 黑名单二道防线。</li>
 *   <li><b>table_list</b>：走同一只读池，可按库名 / schema 过滤。</li>
 *   <li><b>connector_db_execute</b>：独立写池（不开只读），仅放行 INSERT 与带 WHERE 的
 *       UPDATE|DELETE，禁查询语句、DDL 与多语句；写池与只读池互相隔离。</li>
 * </ul>
 */
@Slf4j
public abstract class JdbcConnectorAdapter implements ConnectorAdapter {

    /** 只读连接池缓存键后缀，与写池隔离。 */
    protected static final String READ_ONLY_SUFFIX = "#ro";

    /** 第二道防线：禁止 DDL、权限类与会话类语句（UPDATE/DELETE 单独校验 WHERE）。 */
    private static final Pattern DDL_PATTERN = Pattern.compile(
            "^\\s*(CREATE|ALTER|DROP|TRUNCATE|RENAME|COMMENT|GRANT|REVOKE|LOCK|UNLOCK"
                    + "|SET|USE|CALL|DO|COPY|VACUUM|ANALYZE|CLUSTER|REINDEX)\\b",
            Pattern.CASE_INSENSITIVE);

    /** 查询语句（connector_db_execute 明确拒绝，引导走 connector_db_query）。 */
    private static final Pattern READ_ONLY_STATEMENT = Pattern.compile(
            "^\\s*(SELECT|WITH|SHOW|DESC|DESCRIBE|EXPLAIN|TABLE|VALUES)\\b",
            Pattern.CASE_INSENSITIVE);

    /** UPDATE / DELETE 必须带 WHERE。 */
    private static final Pattern NEEDS_WHERE = Pattern.compile(
            "^\\s*(UPDATE|DELETE)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Looked for at the top level of the statement (outside quotes, comments and parentheses), on
     * word boundaries, and checked only after NEEDS_WHERE has matched.
     */
    private static final Pattern WHERE_CLAUSE = Pattern.compile(
            "\\bWHERE\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Read on every call: properties supplies timeouts, row caps and pool sizing, hostGuard
     * screens hosts inside validate, and clientCache holds the read and write pools.
     */
    @Autowired
    protected ConnectorProperties properties;
    @Autowired
    protected ConnectorHostGuard hostGuard;
    @Autowired
    protected ConnectorClientCache clientCache;

    /** JDBC 驱动类全名。 */
    protected abstract String driverClass();

    /** 依据连接配置构造 JDBC URL。 */
    protected abstract String buildUrl(DatabaseConnectConfig config);

    /**
     * 列出当前库（或指定 schema）下的表的 SQL。
     *
     * @param targetSchema 可选的库名 / schema，可为 null。
     * @return 含义为「列出表」的语句；若方言用占位符传参，需在 {@link TableListing} 标注。
     */
    protected abstract TableListing tableListing(String targetSchema);

    // ===================== ConnectorAdapter 默认实现 =====================

    @Override
    public void validate(Map<String, Object> config) {
        // Converting first makes a null map fail in toConfig before any field check; the text
        // checks report the first missing field, and the host check runs only after all three are
        // present.
        DatabaseConnectConfig cfg = toConfig(config);
        requireText(cfg.getHost(), type().getLabel() + " 配置缺少 host（数据库主机）");
        requireText(cfg.getDatabase(), type().getLabel() + " 配置缺少 database（库名）");
        requireText(cfg.getUsername(), type().getLabel() + " 配置缺少 username（登录用户名）");
        // 地址防火墙：连接前先校验主机地址
        hostGuard.checkHost(cfg.getHost());
    }

    /**
     * Example: with host " db.local ", database "app" and an effective port of 5432, the result is
     * "db.local:5432/app"; a blank database drops the "/app" part and a blank host returns just
     * the type code.
     */
    @Override
    public String summary(Map<String, Object> config) {
        DatabaseConnectConfig cfg = toConfig(config);
        if (!notBlank(cfg.getHost())) {
            return type().getCode();
        }
        int port = cfg.effectivePort(type().getDefaultPort());
        String db = notBlank(cfg.getDatabase()) ? "/" + cfg.getDatabase().trim() : "";
        return cfg.getHost().trim() + ":" + port + db;
    }

    @Override
    public String testConnection(Map<String, Object> config) {
        // validate sits outside the try block, so its ConnectorAccessException reaches the caller
        // unwrapped, without the "连接失败" prefix.
        validate(config); // 含主机地址校验
        DatabaseConnectConfig cfg = toConfig(config);
        ensureDriver();
        long start = System.currentTimeMillis();
        // Uses DriverManager instead of the pools, so a test never creates or touches a cached
        // pool and opens and closes exactly one connection.
        try (Connection conn = DriverManager.getConnection(buildUrl(cfg), cfg.getUsername().trim(),
                nullToEmpty(cfg.getPassword()))) {
            String version = conn.getMetaData().getDatabaseProductName() + " "
                    + conn.getMetaData().getDatabaseProductVersion();
            try (Statement st = conn.createStatement()) {
                st.setQueryTimeout(timeoutSeconds());
                try (ResultSet rs = st.executeQuery(probeSql())) {
                    if (rs.next()) {
                        // The probe value is appended only when the probe query returns at least
                        // one row.
                        version = version + "（探测值 " + rs.getString(1) + "）";
                    }
                }
            }
            // The elapsed time covers connecting, reading metadata and running the probe.
            return "连接成功，" + version + "，耗时 " + (System.currentTimeMillis() - start) + " ms";
        } catch (Exception e) {
            throw new ConnectorAccessException("连接失败：" + describe(e), e);
        }
    }

    @Override
    public void onConfigChanged(String connectorCode) {
        // Read and write pools are cached under different keys, so both must be evicted or one
        // would keep the old settings.
        clientCache.evict(connectorCode);
        clientCache.evict(connectorCode + READ_ONLY_SUFFIX);
    }

    // ===================== 标准能力 =====================

    /** 执行一条只读 SELECT，返回 markdown 表格。 */
    public QueryResult query(String connectorCode, Map<String, Object> config, String sql, Integer maxRows) {
        // The guard returns null for acceptable SQL and a reason string otherwise; this check runs
        // before any pool or connection exists.
        String statement = requireText(sql, "查询 SQL 不能为空");
        // 第二道防线：黑名单兜底
        String reason = ToolkitSqlGuard.validateSql(statement);
        if (reason != null) {
            throw new ConnectorPolicyException(reason + "。本连接器的写操作请使用 connector_db_execute");
        }
        int limit = effectiveMaxRows(maxRows);
        long start = System.currentTimeMillis();
        try (Connection conn = readConnection(connectorCode, config);
             Statement st = conn.createStatement()) {
            // Limits are set before execution and trailing semicolons are removed from the text
            // that is sent.
            applyLimits(st, limit);
            try (ResultSet rs = st.executeQuery(stripTrailingSemicolon(statement))) {
                String markdown = ToolkitSqlGuard.formatResultSet(rs, limit);
                int rows = countMarkdownRows(markdown);
                // Reaching the cap means setMaxRows may have cut the result, so a hint is
                // appended; a result with exactly limit rows also gets it.
                if (rows >= limit) {
                    markdown = markdown + "\n（已达行数上限 " + limit + "，如确需更多请显式增大 maxRows 或收紧 WHERE）";
                }
                return new QueryResult(markdown, rows, System.currentTimeMillis() - start);
            }
        } catch (ConnectorAccessException e) {
            // Rethrown as is so errors raised by ensureDriver, toConfig or validate during pool
            // creation are not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new ConnectorAccessException("查询执行失败：" + describe(e), e);
        }
    }

    /** 列出库 / schema 下的表（可按 database 过滤，为空时由方言决定默认范围）。 */
    public String listTables(String connectorCode, Map<String, Object> config, String database) {
        // A blank database becomes null, which leaves the dialect to choose its default scope.
        TableListing listing = tableListing(notBlank(database) ? database.trim() : null);
        // Uses the configured hard limit directly, not the per-request default that query uses.
        int limit = properties.getDb().getMaxRowsLimit();
        try (Connection conn = readConnection(connectorCode, config)) {
            // A non-null schemaParam means the listing SQL carries one placeholder, which is bound
            // at index 1.
            if (listing.schemaParam() != null) {
                // 带占位符参数，用预编译
                try (PreparedStatement ps = conn.prepareStatement(listing.sql())) {
                    ps.setString(1, listing.schemaParam());
                    ps.setMaxRows(limit);
                    ps.setQueryTimeout(timeoutSeconds());
                    try (ResultSet rs = ps.executeQuery()) {
                        return ToolkitSqlGuard.formatResultSet(rs, limit);
                    }
                }
            }
            try (Statement st = conn.createStatement()) {
                applyLimits(st, limit);
                try (ResultSet rs = st.executeQuery(listing.sql())) {
                    return ToolkitSqlGuard.formatResultSet(rs, limit);
                }
            }
        } catch (Exception e) {
            // This block has no rethrow branch, so a ConnectorAccessException from pool creation
            // is wrapped again here.
            throw new ConnectorAccessException("查询表列表失败：" + describe(e), e);
        }
    }

    /** 执行一条受限的写操作（INSERT / UPDATE / DELETE，UPDATE/DELETE 必须带 WHERE）。 */
    public ExecuteResult execute(String connectorCode, Map<String, Object> config, String sql) {
        // The checks below run in order on core, which is trimmed and has its trailing semicolons
        // removed. Example: "DELETE FROM t WHERE id=1;" becomes "DELETE FROM t WHERE id=1" and
        // passes all five. "DELETE FROM t" stops at step 4, and "UPDATE t SET a=1 WHERE id=1; DROP
        // TABLE t" stops at step 5 on the unquoted semicolon.
        String statement = requireText(sql, "待执行 SQL 不能为空").trim();
        String core = stripTrailingSemicolon(statement);

        // 1. 拒「查询」→ 引导走 connector_db_query
        if (READ_ONLY_STATEMENT.matcher(core).find()) {
            throw new ConnectorPolicyException("该语句是查询语句，请使用 connector_db_query");
        }
        // 2. 第二道防线：DDL / 高权限语句拒绝
        if (DDL_PATTERN.matcher(core).find()) {
            throw new ConnectorPolicyException("连接器不开放 DDL 与权限类语句（结构变更请走人工发布流程）");
        }
        // 3. 仅放行 INSERT / UPDATE / DELETE
        if (!(core.toUpperCase().startsWith("INSERT") || NEEDS_WHERE.matcher(core).find())) {
            throw new ConnectorPolicyException("仅允许 INSERT / UPDATE / DELETE 三类写操作");
        }
        // 4. UPDATE / DELETE 必须带 WHERE（防全表操作）
        if (NEEDS_WHERE.matcher(core).find() && !WHERE_CLAUSE.matcher(topLevelText(core)).find()) {
            throw new ConnectorPolicyException("UPDATE / DELETE 必须带 WHERE 条件，拒绝全表操作");
        }
        // 5. 禁多语句（引号外出现分号视为多语句）
        if (hasUnquotedSemicolon(core)) {
            throw new ConnectorPolicyException("禁止一次执行多条 SQL 语句");
        }

        long start = System.currentTimeMillis();
        try (Connection conn = writeConnection(connectorCode, config);
             Statement st = conn.createStatement()) {
            st.setQueryTimeout(timeoutSeconds());
            int affected = st.executeUpdate(core);
            // A negative count from the driver is clamped to zero, so callers never see a negative
            // affected-row count.
            return new ExecuteResult(Math.max(affected, 0), System.currentTimeMillis() - start);
        } catch (Exception e) {
            throw new ConnectorAccessException("写操作执行失败：" + describe(e), e);
        }
    }

    // ===================== 连接池（读池 / 写池隔离） =====================

    private Connection readConnection(String connectorCode, Map<String, Object> config) throws Exception {
        // The read key is the code plus "#ro", matching the second key evicted in onConfigChanged.
        return pool(connectorCode + READ_ONLY_SUFFIX, config, true).getConnection();
    }

    private Connection writeConnection(String connectorCode, Map<String, Object> config) throws Exception {
        return pool(connectorCode, config, false).getConnection();
    }

    private HikariDataSource pool(String key, Map<String, Object> config, boolean readOnly) {
        // Loading the driver comes before the cache lookup, so a missing driver fails even when a
        // pool is already cached.
        ensureDriver();
        PoolClient client = clientCache.acquire(key, PoolClient.class, () -> {
            // Pool creation validates the config again, so a newly built pool also passes the host
            // check.
            validate(config);
            DatabaseConnectConfig cfg = toConfig(config);
            HikariConfig hc = new HikariConfig();
            hc.setJdbcUrl(buildUrl(cfg));
            hc.setUsername(cfg.getUsername().trim());
            hc.setPassword(nullToEmpty(cfg.getPassword()));
            hc.setDriverClassName(driverClass());
            // Example: key "orders#ro" gives the pool name "harness-connector-orders-ro".
            hc.setPoolName("harness-connector-" + key.replace('#', '-').replace('/', '-'));
            hc.setReadOnly(readOnly); // 只读池提示驱动走只读连接语义
            ConnectorProperties.Db db = properties.getDb();
            // A configured size below 1 is raised to 1 so the pool can always hand out a
            // connection.
            hc.setMaximumPoolSize(db.getPoolMaxSize() < 1 ? 1 : db.getPoolMaxSize());
            hc.setMinimumIdle(0);
            hc.setConnectionTimeout(db.getLoginTimeoutMs());
            hc.setIdleTimeout(db.getIdleTimeoutMs());
            hc.setMaxLifetime(db.getMaxLifetimeMs());
            // A negative value lets the HikariDataSource constructor return without a first
            // connection, so an unreachable database surfaces on getConnection instead.
            hc.setInitializationFailTimeout(-1L); // 不在初始化阶段阻塞拨号
            return new PoolClient(new HikariDataSource(hc));
        });
        return client.dataSource();
    }

    // ===================== 通用工具 =====================

    /** 三件套：行数上限 maxRows + fetch 大小 + 查询超时。 */
    private void applyLimits(Statement st, int maxRows) throws Exception {
        st.setMaxRows(maxRows);
        st.setQueryTimeout(timeoutSeconds());
        // Example: maxRows 200 gives fetch size 200, while maxRows 2000 gives 500.
        st.setFetchSize(Math.min(maxRows, 500));
    }

    private int timeoutSeconds() {
        int ms = properties.getDb().getQueryTimeoutMs();
        // Ceiling division from milliseconds to seconds: 1500 ms gives 2 s and 1 ms gives 1 s;
        // zero or negative falls back to 30 s.
        return ms <= 0 ? 30 : Math.max(1, (ms + 999) / 1000);
    }

    private int effectiveMaxRows(Integer maxRows) {
        ConnectorProperties.Db db = properties.getDb();
        // Example: with configured maxRows 0 and maxRowsLimit 500, the default is 200. A request
        // for 1000 yields 500, and a null or non-positive request yields 200. If maxRowsLimit is
        // also non-positive, the cap equals the default.
        int def = db.getMaxRows() <= 0 ? 200 : db.getMaxRows();
        int limit = db.getMaxRowsLimit() <= 0 ? def : db.getMaxRowsLimit();
        int want = (maxRows != null && maxRows > 0) ? maxRows : def;
        return Math.min(want, limit);
    }

    protected void ensureDriver() {
        try {
            // A missing class becomes a ConnectorAccessException that names the driver class,
            // rather than a raw ClassNotFoundException.
            Class.forName(driverClass());
        } catch (ClassNotFoundException e) {
            throw new ConnectorAccessException(type().getLabel()
                    + " JDBC 驱动未随应用打包（缺少 " + driverClass()
                    + "）。请在 telletro-infra-harness-connector/pom.xml 补该驱动依赖后重新构建", e);
        }
    }

    /** 连通性探测 SQL（子类可覆写）。 */
    protected String probeSql() {
        return "SELECT 1";
    }

    protected DatabaseConnectConfig toConfig(Map<String, Object> config) {
        if (config == null) {
            throw new ConnectorAccessException(type().getLabel() + " 连接配置为空");
        }
        // BeanUtil.toBean maps the map's keys onto the DatabaseConnectConfig properties.
        return BeanUtil.toBean(config, DatabaseConnectConfig.class);
    }

    protected String stripTrailingSemicolon(String sql) {
        String s = sql.trim();
        // Loops so repeated or space-separated semicolons are all removed: "SELECT 1 ; ;" becomes
        // "SELECT 1".
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    /** 检测引号外是否有分号（多语句）。 */
    protected boolean hasUnquotedSemicolon(String sql) {
        boolean inSingle = false;
        boolean inDouble = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if ((inSingle || inDouble) && c == '\\' && i + 1 < sql.length()) {
                // 反斜杠转义的引号各数据库理解不同，其后任一分号都按多语句算
                if (sql.charAt(++i) == (inSingle ? '\'' : '"')) {
                    return sql.indexOf(';', i) >= 0;
                }
                continue;
            }
            if (!inSingle && !inDouble && (c == '#' || sql.startsWith("--", i) || sql.startsWith("/*", i))) {
                // 注释里的引号不配对，注释里的分号仍按多语句算
                int end = c == '/' ? sql.indexOf("*/", i + 2) + 1 : sql.indexOf('\n', i);
                end = end <= 0 ? sql.length() : end;
                if (sql.substring(i, end).indexOf(';') >= 0) {
                    return true;
                }
                i = end;
                continue;
            }
            // Each quote toggles its state only when outside the other quote kind, so "INSERT INTO
            // t VALUES('a;b')" returns false and a doubled '' toggles twice, leaving the state
            // unchanged.
            if (c == '\'' && !inDouble) {
                inSingle = !inSingle;
            } else if (c == '"' && !inSingle) {
                inDouble = !inDouble;
            } else if (c == ';' && !inSingle && !inDouble) {
                return true;
            }
        }
        return false;
    }

    /** 将引号内、注释内与括号内的内容替换为空格，只保留顶层文本。 */
    private static String topLevelText(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        int depth = 0;
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            int end;
            if (c == '\'' || c == '"' || c == '`') {
                int close = sql.indexOf(c, i + 1);
                end = close < 0 ? sql.length() : close + 1;
            } else if (sql.startsWith("--", i)) {
                int nl = sql.indexOf('\n', i);
                end = nl < 0 ? sql.length() : nl;
            } else if (sql.startsWith("/*", i)) {
                int close = sql.indexOf("*/", i + 2);
                end = close < 0 ? sql.length() : close + 2;
            } else {
                if (c == '(') {
                    depth++;
                }
                boolean keep = depth == 0;
                if (c == ')' && depth > 0) {
                    depth--;
                }
                out.append(keep ? c : ' ');
                i++;
                continue;
            }
            out.append(' ');
            i = end;
        }
        return out.toString();
    }

    /** 统计 markdown 表格的数据行数（剔除表头 + 分隔行）。 */
    protected int countMarkdownRows(String markdown) {
        int rows = 0;
        for (String line : markdown.split("\n")) {
            if (line.startsWith("| ")) {
                rows++;
            }
        }
        // Subtracting two assumes the header and separator lines both begin with "| ". Example:
        // five such lines give 3 rows, and fewer than two give 0.
        return Math.max(0, rows - 2);
    }

    protected boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    protected String requireText(String s, String msg) {
        if (!notBlank(s)) {
            throw new ConnectorAccessException(msg);
        }
        return s;
    }

    protected String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** 取异常的有效信息（沿 cause 链找第一段非空 message）。 */
    protected String describe(Exception e) {
        String msg = e.getMessage();
        Throwable cause = e.getCause();
        // Example: a wrapper with a blank message whose cause says "timeout" yields "timeout"; if
        // no message is found anywhere, the outer exception's simple class name is returned.
        while ((msg == null || msg.isBlank()) && cause != null) {
            msg = cause.getMessage();
            cause = cause.getCause();
        }
        return (msg == null || msg.isBlank()) ? e.getClass().getSimpleName() : msg;
    }

    /** 列表类 SQL：一段 SQL + 可选 schema 占位参数（无则传 null）。 */
    protected record TableListing(String sql, String schemaParam) {
    }

    /** SELECT 查询结果。 */
    public record QueryResult(String text, int rows, long costMs) {
    }

    /** 写操作执行结果。 */
    public record ExecuteResult(int affectedRows, long costMs) {
    }

    /** 客户端缓存项。 */
    protected record PoolClient(HikariDataSource dataSource) implements ConnectorClientCache.Client {
        @Override
        public boolean alive() {
            // Reports a client that holds a closed data source as not alive.
            return dataSource != null && !dataSource.isClosed();
        }

        @Override
        public void closeQuietly() {
            // Closes only an open data source, so calling this again after close does nothing.
            if (dataSource != null && !dataSource.isClosed()) {
                dataSource.close();
            }
        }
    }
}
