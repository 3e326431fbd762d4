/*
 * Exposes JDBC database connectors to the copilot as three tools: a read-only query, a table
 * listing and a single write statement. Every tool method takes the same path. It records a start
 * time and an argument map, resolves the connector for the calling context, and requires a JDBC
 * adapter. It then calls one adapter method, audits a success outcome and returns the adapter
 * text. Any exception from resolution onward goes to fail together with whatever was resolved so
 * far. The purpose parameter is declared on each tool but never read in these bodies.
 */
package com.telletro.infra.harness.connector.tool;

import com.telletro.infra.harness.connector.adapter.JdbcConnectorAdapter;
import com.telletro.infra.harness.connector.service.IConnectorExecutionService;
import com.telletro.infra.harness.connector.service.IConnectorService;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.Map;

/**
 * 数据库连接器相关工具：查询 / 列表 / 写入。写工具 connector_db_execute 走 HITL 审批。
 */
@CopilotToolProvider(category = "connector", categoryLabel = "外部系统连接", trust = "external")
public class CopilotConnectorDatabaseToolProvider extends CopilotConnectorToolBase {

    private static final String[] QUERY_ARG_WHITELIST = {"connector_id", "sql", "max_rows"};
    private static final String[] TABLES_ARG_WHITELIST = {"connector_id", "schema"};
    private static final String[] EXECUTE_ARG_WHITELIST = {"connector_id", "sql"};

    @CopilotTool(
            displayName = "查询数据库",
            parallelSafe = "true",
            description = """
                    在数据库连接器上执行只读查询（仅 SELECT，或以 WITH 开头的查询），结果以 Markdown 表格返回。
                    行数有限制：不传 max_rows 时按服务端默认（200 行），上限 1000 行，超出会被截断并在结果里提示。
                    任何写操作（INSERT/UPDATE/DELETE）都会被拒绝并提示改用 connector_db_execute；
                    DDL（建表/改表/删表）、GRANT 等也不开放，需要结构变更请走人工发布流程。
                    先用 connector_db_list_tables 与 SELECT 查系统表了解结构，再写查询，别猜列名。

                    示例：connector_db_query({ connector_id: "mysql_prod", sql: "SELECT id, name FROM user LIMIT 20" })""")
    public ToolCallResult connector_db_query(
            CopilotToolContext ctx,
            @ToolParam(name = "connector_id", value = "连接器编码（来自 connector_list）")
            String connectorId,
            @ToolParam(name = "sql", value = "只读查询 SQL（SELECT / WITH 开头）")
            String sql,
            @ToolParam(name = "max_rows", value = "最多返回行数（可选，超硬上限按上限截断）", required = false)
            Integer maxRows,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true)
            String purpose) {
        // The same literal as the method name, so audit records match the tool name the model
        // called.
        String toolName = "connector_db_query";
        long start = System.currentTimeMillis();
        // Only the parameters that reach the adapter go into this map; purpose is left out.
        Map<String, Object> args = argsOf(connectorId, "sql", sql, "max_rows", maxRows);

        // Declared outside the try so fail can still receive it, and it stays null when
        // resolveForUse itself throws.
        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            // Resolution succeeds before the adapter check, so a connector of the wrong type still
            // reaches fail with a non-null resolved.
            JdbcConnectorAdapter adapter = requireJdbcAdapter(resolved);
            JdbcConnectorAdapter.QueryResult result =
                    adapter.query(resolved.code(), resolved.config(), sql, maxRows);
            // Timing here comes from the adapter's own costMs rather than from start; for example
            // 20 rows and 35 ms give "20 行，耗时 35 ms".
            String summary = result.rows() + " 行，耗时 " + result.costMs() + " ms";
            // Auditing happens only after the adapter returned, and before the result is handed
            // back; an exception thrown here is also routed to fail.
            audit(resolved, toolName, args, QUERY_ARG_WHITELIST,
                    IConnectorExecutionService.Outcome.ok(summary, result.rows(), bytesOf(result.text()),
                            result.costMs()), ctx);
            return ToolCallResult.success(result.text());
        } catch (Exception e) {
            // start is passed on because no adapter cost exists when the call failed.
            return fail(resolved, toolName, args, QUERY_ARG_WHITELIST, e, start, ctx);
        }
    }

    @CopilotTool(
            displayName = "列出数据库表",
            parallelSafe = "true",
            description = """
                    列出数据库连接器当前库（schema）下的表名，用于确认表叫什么、有哪些表，避免凭猜写 SQL。
                    PostgreSQL 可选传 schema 指定模式（不传为当前 search_path 的首个模式）；
                    MySQL 忽略 schema 参数（连接时已指定库，等价于按当前库列）。
                    要看列与索引请用 connector_db_query 查 information_schema（MySQL）或 pg_tables/pg_attribute（PostgreSQL）。

                    示例：connector_db_list_tables({ connector_id: "mysql_prod" })""")
    public ToolCallResult connector_db_list_tables(
            CopilotToolContext ctx,
            @ToolParam(name = "connector_id", value = "连接器编码（来自 connector_list）")
            String connectorId,
            @ToolParam(name = "schema", value = "模式名（仅 PostgreSQL 有效，可选）", required = false)
            String schema,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true)
            String purpose) {
        String toolName = "connector_db_list_tables";
        long start = System.currentTimeMillis();
        Map<String, Object> args = argsOf(connectorId, "schema", schema);

        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            JdbcConnectorAdapter adapter = requireJdbcAdapter(resolved);
            String text = adapter.listTables(resolved.code(), resolved.config(), schema);
            // listTables returns only text, so the elapsed time is measured here from start and
            // includes connector resolution.
            long cost = System.currentTimeMillis() - start;
            audit(resolved, toolName, args, TABLES_ARG_WHITELIST,
                    IConnectorExecutionService.Outcome.ok(summaryOf(text), null, bytesOf(text), cost), ctx);
            return ToolCallResult.success(text);
        } catch (Exception e) {
            return fail(resolved, toolName, args, TABLES_ARG_WHITELIST, e, start, ctx);
        }
    }

    @CopilotTool(
            displayName = "执行数据库写入",
            description = """
                    在数据库连接器上执行一条写操作（仅 INSERT / UPDATE / DELETE），返回受影响行数。
                    属于高危操作：调用前会向用户推送确认卡展示完整 SQL，用户确认后才执行。
                    一次只能一条语句；UPDATE / DELETE 必须带 WHERE，无条件的全表变更直接拒绝；
                    查询请用 connector_db_query，DDL 与权限语句不开放。
                    建议先用 connector_db_query 以同样的 WHERE 条件 SELECT 一遍，确认影响范围后再提交本工具。

                    示例：connector_db_execute({ connector_id: "mysql_test", sql: "UPDATE user SET status = 1 WHERE id = 1001" })""",
            hitl = true,
            riskLevel = "high")
    public ToolCallResult connector_db_execute(
            CopilotToolContext ctx,
            @ToolParam(name = "connector_id", value = "连接器编码（来自 connector_list）")
            String connectorId,
            @ToolParam(name = "sql", value = "要执行的单条写 SQL（INSERT / UPDATE / DELETE）")
            String sql,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true)
            String purpose) {
        String toolName = "connector_db_execute";
        long start = System.currentTimeMillis();
        Map<String, Object> args = argsOf(connectorId, "sql", sql);

        IConnectorService.Resolved resolved = null;
        try {
            resolved = resolveForUse(connectorId, ctx);
            JdbcConnectorAdapter adapter = requireJdbcAdapter(resolved);
            JdbcConnectorAdapter.ExecuteResult result =
                    adapter.execute(resolved.code(), resolved.config(), sql);
            String summary = "受影响 " + result.affectedRows() + " 行，耗时 "
                    + result.costMs() + " ms";
            audit(resolved, toolName, args, EXECUTE_ARG_WHITELIST,
                    IConnectorExecutionService.Outcome.ok(summary, result.affectedRows(), null, result.costMs()), ctx);
            // The reply uses the leading word of the submitted SQL, so "update user set status = 1
            // where id = 1001" affecting 1 row in 12 ms reads "UPDATE 完成，受影响 1 行（耗时 12 ms）。"
            // followed by the hint.
            return ToolCallResult.success(sqlVerb(sql) + " 完成，受影响 "
                    + result.affectedRows() + " 行（耗时 " + result.costMs() + " ms）。"
                    + "如需核对结果，可用 connector_db_query 以相同条件查询确认。");
        } catch (Exception e) {
            return fail(resolved, toolName, args, EXECUTE_ARG_WHITELIST, e, start, ctx);
        }
    }

    /** 取 SQL 的首个关键字（转大写），用于生成回复文案。 */
    private String sqlVerb(String sql) {
        // A null SQL falls back to the generic label instead of failing while the reply text is
        // built.
        if (sql == null) {
            return "写操作";
        }
        // The limit of 2 splits off only the first word and keeps the rest intact; trimming first
        // stops leading spaces from producing an empty first token.
        String[] tokens = sql.trim().split("\\s+", 2);
        // An empty or all-whitespace string trims to "", which splits into a single empty token,
        // so it also gets the generic label.
        return tokens.length == 0 || tokens[0].isEmpty() ? "写操作" : tokens[0].toUpperCase();
    }
}
