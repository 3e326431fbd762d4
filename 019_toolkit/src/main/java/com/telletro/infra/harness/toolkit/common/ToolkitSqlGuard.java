/*
 * Screens SQL meant for read-only tools and renders JDBC results as Markdown. validateSql returns
 * null for a single query statement (SELECT / WITH / SHOW / DESC / EXPLAIN) and a reason
 * otherwise; write, DDL and permission keywords are looked for everywhere outside quoted text.
 * formatResultSet writes a header row, a separator row and at most maxRows data rows, each line
 * starting with "| ".
 */
package com.telletro.infra.harness.toolkit.common;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 只读 SQL 黑名单校验与结果集 Markdown 渲染。
 */
public final class ToolkitSqlGuard {

    /** 只读语句的起始关键字。 */
    private static final Pattern READ_START = Pattern.compile(
            "^\\s*\\(*\\s*(SELECT|WITH|SHOW|DESC|DESCRIBE|EXPLAIN)\\b", Pattern.CASE_INSENSITIVE);

    /** 黑名单：写操作、DDL、权限与会话类关键字，以及 SELECT ... INTO。 */
    private static final Pattern BLACKLIST = Pattern.compile(
            "\\b(INSERT|UPDATE|DELETE|REPLACE|MERGE|UPSERT|CREATE|ALTER|DROP|TRUNCATE|RENAME|GRANT|REVOKE"
                    + "|LOCK|UNLOCK|CALL|EXEC|EXECUTE|LOAD|COPY|VACUUM|REINDEX|CLUSTER|INTO|HANDLER|SET)\\b",
            Pattern.CASE_INSENSITIVE);

    /** 注释与引号内文本、反引号标识符（引号内扫描关键字前剔除；注释不剔除，其中的关键字同样拒绝，其中的引号也不配对）。 */
    private static final Pattern QUOTED = Pattern.compile(
            "--[^\\n]*|#[^\\n]*|/\\*[\\s\\S]*?(?:\\*/|$)|'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|`[^`]*`");

    /** 奇数个反斜杠后紧跟引号：各数据库对此处引号是否转义的理解不同。 */
    private static final Pattern ESCAPED_QUOTE = Pattern.compile("(?<!\\\\)(?:\\\\\\\\)*\\\\['\"]");

    private ToolkitSqlGuard() {
    }

    /**
     * 校验只读 SQL：合规返回 null，否则返回拒绝原因。
     */
    public static String validateSql(String sql) {
        if (sql == null || sql.isBlank()) {
            return "SQL 为空";
        }
        String stripped = stripQuoted(sql).trim();
        while (stripped.endsWith(";")) {
            stripped = stripped.substring(0, stripped.length() - 1).trim();
        }
        if (stripped.contains(";")) {
            return "禁止一次执行多条 SQL 语句";
        }
        if (!READ_START.matcher(stripped).find()) {
            return "仅允许只读查询（SELECT / WITH / SHOW / DESC / EXPLAIN）";
        }
        Matcher m = BLACKLIST.matcher(stripped);
        if (m.find()) {
            return "只读查询中不允许出现 " + m.group(1).toUpperCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * 把结果集渲染为 Markdown 表格，最多 {@code maxRows} 行数据。
     */
    public static String formatResultSet(ResultSet rs, int maxRows) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int cols = meta.getColumnCount();
        StringBuilder sb = new StringBuilder("|");
        StringBuilder sep = new StringBuilder("|");
        for (int i = 1; i <= cols; i++) {
            sb.append(' ').append(cell(meta.getColumnLabel(i))).append(" |");
            sep.append(" --- |");
        }
        sb.append('\n').append(sep).append('\n');
        int rows = 0;
        while (rows < maxRows && rs.next()) {
            sb.append('|');
            for (int i = 1; i <= cols; i++) {
                Object v = rs.getObject(i);
                sb.append(' ').append(v == null ? "NULL" : cell(String.valueOf(v))).append(" |");
            }
            sb.append('\n');
            rows++;
        }
        if (rows == 0) {
            sb.append("（无数据）\n");
        }
        return sb.toString();
    }

    /** 剔除引号内文本，注释原样保留；遇到反斜杠转义引号的引号文本后，其余部分按原文保留。 */
    private static String stripQuoted(String sql) {
        Matcher q = QUOTED.matcher(sql);
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (q.find()) {
            boolean comment = "-#/".indexOf(q.group().charAt(0)) >= 0;
            if (!comment && ESCAPED_QUOTE.matcher(q.group()).find()) {
                break;
            }
            sb.append(sql, pos, q.start()).append(comment ? q.group() : " ");
            pos = q.end();
        }
        return sb.append(sql, pos, sql.length()).toString();
    }

    private static String cell(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\r", " ").replace("\n", " ").replace("|", "\\|");
    }
}
