/*
 * Builds a Markdown listing of the connectors the current user may use in this session, grouped by
 * connector type, so the agent can pick a connector_id before calling a type-specific tool. The
 * user is resolved first and the optional type argument is validated. Connectors are then fetched
 * through connectorService and narrowed to the session scope with filterAllowed, and filtered by
 * type if one was asked for. Each recognised type gets a table under its tool hint, and rows whose
 * type is not recognised are listed separately. The helpers dash, oneLine and statusLabel clean
 * each cell so no value can break the table layout.
 */
package com.telletro.infra.harness.connector.tool;

import com.telletro.infra.harness.connector.dto.ConnectorDto;
import com.telletro.infra.harness.connector.enums.ConnectorType;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 外部系统连接器 —— 「引导工具」提供者（导航入口）。
 *
 * <p>列出当前用户可用的连接器（connector_id + 类型 + 目标 + 状态 + 说明），
 * 并按类型附上该类连接器的可用工具提示，供 agent 后续调用按类型的连接器工具。
 * 只读取连接器元数据，凭据不会出现在输出中。
 */
@CopilotToolProvider(
        category      = "connector",
        categoryLabel = "外部系统连接",
        categoryDesc  = "外部系统连接器（SSH / 数据库 / 邮箱 / GitLab / K8s / 对象存储）。"
                + "适用：需要在用户的远程服务器、数据库或第三方平台账号上读写时。"
                + "先用 connector_list 拿 connector_id，再调对应类型的工具")
public class CopilotConnectorGuideToolProvider extends CopilotConnectorToolBase {

    /** 列出连接器：最多输出的连接器数量。 */
    private static final int MAX_LIST_SIZE = 50;

    // ─────────────────────────────────────────────────────────────────────
    //  连接器列表（导航入口）
    // ─────────────────────────────────────────────────────────────────────

    @CopilotTool(
            displayName   = "列出可用连接器",
            parallelSafe  = "true",
            description   = """
                    列出当前用户可用的外部连接器（connector_id / 名称 / 类型 / 目标地址摘要 / 连通状态 / 用途说明），
                    并按类型附上该类连接器的可用工具与读写分级。
                    要操作 SSH、数据库、邮箱、GitLab、Kubernetes、对象存储等外部系统时，先调本工具拿到 connector_id，
                    再把 connector_id 传给下表面板里对应类型的工具。
                    凭据由服务端按 connector_id 注入，任何连接器工具的参数里都不接受账号、密码、token。""")
    public ToolCallResult connector_list(CopilotToolContext ctx,
                                         @ToolParam(name = "connector_type",
                                                    value = "只列该类型的连接器（可选，不传则列全部）",
                                                    required = false,
                                                    enumValues = {"ssh", "mysql", "postgresql", "email",
                                                                  "gitlab", "k8s", "oss"}) String connectorType) {
        // Without a user id no lookup is attempted, so the tool fails early instead of listing
        // another scope.
        Long userId = resolveUserId(ctx);
        if (userId == null) {
            return ToolCallResult.failure("无法确定当前用户，连接器工具不可用");
        }

        ConnectorType wanted = ConnectorType.of(connectorType);
        // The failure fires only when a non-blank value was passed and ConnectorType.of found no
        // match; a null or blank argument means list every type.
        if (connectorType != null && !connectorType.isBlank() && wanted == null) {
            // 传了类型但对不上已实现的任何一种 → 明确告诉 agent 选错了，别静默返回全部让它误信结果
            return ToolCallResult.failure("connector_type 无效：" + connectorType
                    + "，可选值：" + ConnectorType.allCodes());
        }

        List<ConnectorDto> connectors;
        try {
            // Any exception from the lookup or the scope filter becomes a failure result carrying
            // the message, so it is not propagated to the caller.
            connectors = filterAllowed(connectorService.listAccessible(userId, ctx.getOrgId(), true), ctx);
        } catch (Exception e) {
            return ToolCallResult.failure("connector_list 失败：" + messageOf(e));
        }

        Set<String> scope = allowedConnectorIds(ctx);
        // An empty scope selects the generic "nothing enabled" hint. A non-empty scope means the
        // session picked connectors but all of them were filtered out, so the reply names those
        // ids.
        if (connectors.isEmpty()) {
            return ToolCallResult.success(scope.isEmpty()
                    ? "当前没有启用中的连接器。需要先在「基础设施 - 连接器」管理页新建并启用。"
                    : "本次会话选定的连接器（" + String.join(", ", scope)
                    + "）当前都不可用：可能已被停用或删除。"
                    + "请让用户在输入框的连接器选择器里重新调整，不要改用范围外的实例。");
        }

        // 指定了 connector_type 时只保留该类型的连接器
        if (wanted != null) {
            List<ConnectorDto> filtered = new java.util.ArrayList<>();
            for (ConnectorDto c : connectors) {
                // Codes are compared case-insensitively, so a stored "SSH" row still matches a
                // request for ssh.
                if (wanted.getCode().equalsIgnoreCase(c.getConnectorType())) filtered.add(c);
            }
            connectors = filtered;
            if (connectors.isEmpty()) {
                return ToolCallResult.success("没有启用中的 " + wanted.getLabel() + " 类型连接器。"
                        + "当前可用的其它类型见不传 connector_type 时的 connector_list 结果。");
            }
        }

        // 按类型分组，类型无法识别的单独列出
        Map<ConnectorType, List<ConnectorDto>> grouped = new LinkedHashMap<>();
        List<ConnectorDto> unknown = new java.util.ArrayList<>();
        for (ConnectorDto c : connectors) {
            ConnectorType t = ConnectorType.of(c.getConnectorType());
            if (t == null) { unknown.add(c); continue; }
            grouped.computeIfAbsent(t, k -> new java.util.ArrayList<>()).add(c);
        }

        // The count in the header is the full filtered total, including unrecognised rows and rows
        // cut off by MAX_LIST_SIZE.
        StringBuilder sb = new StringBuilder(scope.isEmpty()
                ? "可用连接器（共 " + connectors.size() + " 个）：\n"
                : "本次会话限定使用的连接器（共 " + connectors.size() + " 个，由用户在输入框选定）：\n");
        // listed counts rows across all groups. With 40 ssh and 20 mysql connectors, all 40 ssh
        // rows print, then 10 mysql rows, and the 11th mysql row raises listed to 51, which adds
        // the truncation note and ends the inner loop.
        int listed = 0;
        for (var entry : grouped.entrySet()) {
            // This check stops before a later group's header is printed. If the earlier groups
            // filled exactly 50 rows, the truncation note is added here before the remaining groups are dropped.
            if (listed >= MAX_LIST_SIZE) {
                if (listed == MAX_LIST_SIZE) {
                    sb.append("\n（已列出前 ").append(MAX_LIST_SIZE).append(" 个，如需定位具体实例请传 connector_type 过滤）\n");
                }
                break;
            }
            ConnectorType t = entry.getKey();
            List<ConnectorDto> items = entry.getValue();
            sb.append("\n### ").append(t.getLabel()).append("（").append(items.size()).append(" 个）\n");
            sb.append("可用工具：").append(t.getToolHint()).append("\n\n");
            sb.append("| connector_id | 名称 | 目标 | 状态 | 说明 |\n");
            sb.append("|--------------|------|------|------|------|\n");
            for (ConnectorDto c : items) {
                // The pre-increment counts the row before printing it, so the row that would be
                // number 51 is replaced by the note.
                if (++listed > MAX_LIST_SIZE) {
                    sb.append("\n（已列出前 ").append(MAX_LIST_SIZE).append(" 个，如需定位具体实例请传 connector_type 过滤）\n");
                    break;
                }
                sb.append("| ").append(dash(c.getConnectorCode())).append(" | ")
                        .append(oneLine(c.getConnectorName())).append(" | ")
                        .append(dash(c.getHostSummary())).append(" | ")
                        .append(statusLabel(c.getStatus())).append(" | ")
                        .append(oneLine(c.getDescription())).append(" |\n");
            }
        }
        // Unrecognised rows are not counted against MAX_LIST_SIZE and are always listed in full.
        if (!unknown.isEmpty()) {
            sb.append("\n### 类型未识别（").append(unknown.size()).append(" 个）\n");
            sb.append("这些行的 connector_type 不在已实现类型内，工具无法调用，请在管理页核对配置：");
            for (ConnectorDto c : unknown) {
                sb.append("\n- ").append(dash(c.getConnectorCode())).append("（")
                        .append(dash(c.getConnectorType())).append("）");
            }
        }
        sb.append("\n下一步：把上表的 connector_id 原样传给对应工具（如 connector_ssh_exec、connector_db_query）。");
        sb.append("标注「高危需确认」的工具会先向用户推送确认卡，用户确认后才会真正执行。");
        return ToolCallResult.success(sb.toString());
    }

    /**
     * Blank or null becomes "-". Any other value goes through oneLine, so the connector_id and
     * target cells are also escaped.
     */
    private String dash(String s) { return s == null || s.isBlank() ? "-" : oneLine(s); }

    /** 压成单行并转义竖线，避免破坏 Markdown 表格。 */
    private String oneLine(String s) {
        if (s == null || s.isBlank()) return "-";
        // Runs of whitespace, including newlines, collapse to one space before pipes are escaped,
        // so "a\n|b" becomes "a \|b".
        return s.replaceAll("\\s+", " ").trim().replace("|", "\\|");
    }

    private String statusLabel(String s) {
        if (s == null || s.isBlank()) return "未测试";
        // Trimming and lower-casing let " Online " map to 在线. Any status other than online or
        // offline is shown as 未测试.
        return switch (s.trim().toLowerCase()) {
            case "online"  -> "在线";
            case "offline" -> "离线";
            default        -> "未测试";
        };
    }
}
