/*
 * Gives connector-backed copilot tools a shared base: it decides whether the tool group is
 * offered, resolves the caller and the requested connector code, checks both against the session
 * whitelist held in the context attribute connectorIds, and hands out the typed adapter for the
 * connector type. Subclasses call resolveForUse, then requireAdapter or requireJdbcAdapter, and
 * run the adapter. On success they call audit; on error they call fail, which records a rejected
 * or failed outcome and builds the failure text. The second half moves bytes between connector
 * tools and the per-task sandbox directory, normalizing every path and refusing any that lands
 * outside that directory.
 */
package com.telletro.infra.harness.connector.tool;

import com.telletro.infra.harness.connector.access.ConnectorAccessException;
import com.telletro.infra.harness.connector.access.ConnectorPolicyException;
import com.telletro.infra.harness.connector.adapter.ConnectorAdapter;
import com.telletro.infra.harness.connector.adapter.ConnectorAdapterRegistry;
import com.telletro.infra.harness.connector.adapter.JdbcConnectorAdapter;
import com.telletro.infra.harness.connector.dto.ConnectorDto;
import com.telletro.infra.harness.connector.enums.ConnectorType;
import com.telletro.infra.harness.connector.service.IConnectorExecutionService;
import com.telletro.infra.harness.connector.service.IConnectorService;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.sandbox.service.SandboxService;
import com.telletro.infra.harness.toolkit.CopilotToolSupport;
import com.telletro.infra.harness.toolkit.ToolCallResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 连接器工具基类：解析当前用户、强制白名单、跑适配器调用并写执行流水。
 * <p>
 * 约定：工具通过 {@code args.connector_id} 指定连接器；本类统一做用户与会话选定范围的校验，
 * 连接器的归属校验由 {@link IConnectorService#resolveForUse} 完成，不满足时抛 {@link ConnectorAccessException}，
 * 子类在工具层把异常转成 {@link ToolCallResult#failure(String)} 返回给 LLM。
 * </p>
 * <p>
 * 沙箱相关工具还能通过 {@link #requireWorkspace} / {@link #saveToWorkspace} /
 * {@link #loadFromWorkspace} 把连接器产物（拉取的文件、查询结果）与沙箱工作目录互通。
 * </p>
 */
@Slf4j
public abstract class CopilotConnectorToolBase implements CopilotToolSupport {

    /** 工具入参里指定目标连接器（连接器编码）的统一参数名。 */
    protected static final String ARG_CONNECTOR_ID = "connector_id";

    /** 沙箱文件名长度上限。 */
    private static final int NAME_MAX = 80;

    /** 文件名非法字符（控制字符 + 路径分隔符 + Windows 保留字符），按下划线替换。 */
    private static final Pattern ILLEGAL_NAME_CHARS =
            Pattern.compile("[\\p{Cntrl}<>:\"/\\\\|?*]");

    /**
     * All four services are optional injections. Without connectorService or adapterRegistry,
     * supports returns false. Without executionService, audit does nothing. Without
     * sandboxService, the workspace helpers report the workspace as unavailable.
     */
    @Autowired(required = false)
    protected IConnectorService connectorService;

    @Autowired(required = false)
    protected IConnectorExecutionService executionService;

    @Autowired(required = false)
    protected ConnectorAdapterRegistry adapterRegistry;

    @Autowired(required = false)
    protected SandboxService sandboxService;

    /** 执行流水里记录的调用来源。 */
    private static final String SOURCE_TOOL = "chat";

    @Override
    public boolean supports(Object context) {
        // 仅当当前用户可见（且在会话选定范围内）的连接器列表非空时才注册连接器工具
        if (connectorService == null || adapterRegistry == null) {
            return false;
        }
        if (!(context instanceof CopilotToolContext ctx)) {
            // ConnectorTool 仅能消费 CopilotToolContext
            return false;
        }
        // A context without a positive user or operator id never gets the tools.
        Long userId = resolveUserId(ctx);
        if (userId == null) {
            return false;
        }
        try {
            List<ConnectorDto> visible = connectorService.listAccessible(
                    userId, ctx.getOrgId(), true);
            // The same whitelist that resolveForUse enforces later is applied here, so a session
            // whose selected codes match none of the visible connectors gets no connector tools at
            // all.
            List<ConnectorDto> allowed = filterAllowed(visible, ctx);
            return !allowed.isEmpty();
        } catch (Exception e) {
            // Any lookup error only hides the group for this call; it does not make tool
            // registration itself fail.
            log.warn("[ConnectorTool] 注册前查询可用连接器失败，本次不注册分组, userId={}", userId, e);
            return false;
        }
    }

    /**
     * 解析当前用户 id：优先 ctx#userId（须为正整数），否则回退到 ctx#operatorId。
     */
    protected Long resolveUserId(CopilotToolContext ctx) {
        String raw = ctx.getUserId();
        if (raw != null && !raw.isBlank()) {
            try {
                // Parsing trims first. A value such as "0" or "-3" parses but is not positive, so
                // it falls through to operatorId just as "abc" does; if operatorId is also missing
                // or non-positive, the result is null.
                long v = Long.parseLong(raw.trim());
                if (v > 0) return v;
            } catch (NumberFormatException ignored) {
                // 用户标识不是数字时回退到 operatorId
                if (log.isDebugEnabled()) {
                    log.debug("[ConnectorTool] userId 非数字，回退 operatorId: userId={}", raw);
                }
            }
        }
        Long operator = ctx.getOperatorId();
        return operator != null && operator > 0 ? operator : null;
    }

    /** 客户端在 ctx.attributes.connectorIds 里申报的允许编码集合。 */
    protected Set<String> allowedConnectorIds(CopilotToolContext ctx) {
        Object v = ctx == null ? null : ctx.getAttribute("connectorIds");
        // Only a List value counts. Any other attribute type, or an empty list, means there is no
        // whitelist, which callers treat as unrestricted.
        if (!(v instanceof List<?> list) || list.isEmpty()) {
            return Set.of();
        }
        Set<String> ids = new LinkedHashSet<>();
        for (Object o : list) {
            // Entries are compared by their trimmed toString, so [" c1 ", "", null, "c1"] yields
            // the single code c1, kept in insertion order for error messages.
            if (o != null && !o.toString().isBlank()) {
                ids.add(o.toString().trim());
            }
        }
        return ids;
    }

    protected List<ConnectorDto> filterAllowed(List<ConnectorDto> connectors, CopilotToolContext ctx) {
        if (connectors == null || connectors.isEmpty()) {
            // Returns the given list itself, not a copy, when it is empty; the same happens below
            // when no whitelist exists.
            return connectors == null ? List.of() : connectors;
        }
        Set<String> whitelist = allowedConnectorIds(ctx);
        if (whitelist.isEmpty()) {
            // 未声明允许范围 = 不限制
            return connectors;
        }
        List<ConnectorDto> out = new ArrayList<>();
        for (ConnectorDto c : connectors) {
            // Null entries are dropped, and a connector passes only when its code exactly equals a
            // whitelisted code.
            if (c == null) continue;
            if (whitelist.contains(c.getConnectorCode())) out.add(c);
        }
        return out;
    }

    /**
     * 解析 args 里的 {@code connector_id}（连接器编码）+ 当前用户，校验后返回解析结果。
     * 校验不通过时抛 {@link ConnectorAccessException}；工具实现应把这里的异常透出（统一转成 failure）。
     */
    protected IConnectorService.Resolved resolveForUse(String connectorId, CopilotToolContext ctx) {
        // Checks run in a fixed order (user, argument presence, session whitelist, then the
        // service's ownership check), so each failure reports the earliest missing piece.
        Long userId = resolveUserId(ctx);
        if (userId == null) {
            throw new ConnectorAccessException("无法确定当前用户，连接器工具不可用");
        }
        if (connectorId == null || connectorId.isBlank()) {
            throw new ConnectorAccessException("缺少参数 " + ARG_CONNECTOR_ID + "，请先用 connector_list 获取连接器编码");
        }
        String code = connectorId.trim();
        Set<String> whitelist = allowedConnectorIds(ctx);
        if (!whitelist.isEmpty() && !whitelist.contains(code)) {
            // 把真实的选定范围原样告诉模型，并要求以 connector_list 结果为准、不要换用其它连接器
            throw new ConnectorAccessException("连接器 " + code
                    + " 不在本次会话选定的连接器范围内，可用范围："
                    + String.join(", ", whitelist)
                    + "（以 connector_list 结果为准）。若确实需要这个连接器，请让用户在输入框的连接器选择器里加上它，"
                    + "不要改用其它实例替代");
        }
        // The trimmed code, user id and org id go to the service, which performs the ownership
        // check.
        return connectorService.resolveForUse(code, userId, ctx.getOrgId());
    }

    /**
     * 校验连接器类型与期望类型一致，并确认注册的适配器实现是期望的适配器类。
     */
    protected <T> T requireAdapter(IConnectorService.Resolved resolved, ConnectorType expected, Class<T> adapterType) {
        // The type check comes first so the message can name both the actual and the wanted type
        // and steer the model to the right kind of connector.
        if (resolved.type() != expected) {
            throw new ConnectorAccessException(
                    "连接器 " + resolved.code() + " 的类型是 " + resolved.type().getCode()
                            + "，不是 " + expected.getCode() + "；请改用 " + expected.getCode() + " 类型的连接器");
        }
        ConnectorAdapter adapter = adapterRegistry.require(expected);
        // The registry lookup is keyed by type only, so this instance check is what keeps the cast
        // below from failing.
        if (!adapterType.isInstance(adapter)) {
            throw new ConnectorAccessException("连接器类型 " + expected.getCode() + " 的适配器实现不符合预期");
        }
        return adapterType.cast(adapter);
    }

    /** JDBC 工具的快捷入口：要求类型为数据库类型且适配器是 {@link JdbcConnectorAdapter}。 */
    protected JdbcConnectorAdapter requireJdbcAdapter(IConnectorService.Resolved resolved) {
        // Any type whose isJdbc is true passes; the adapter registered for that exact type must
        // then be a JdbcConnectorAdapter.
        if (!resolved.type().isJdbc()) {
            throw new ConnectorAccessException(
                    "连接器 " + resolved.code() + " 的类型是 " + resolved.type().getCode()
                            + "，不是数据库类型（mysql / postgresql）");
        }
        ConnectorAdapter adapter = adapterRegistry.require(resolved.type());
        if (adapter instanceof JdbcConnectorAdapter jdbc) {
            return jdbc;
        }
        throw new ConnectorAccessException("数据库适配器实现异常：" + adapter.getClass().getName());
    }

    /** 把连接器编码与成对给出的键值（跳过值为 null 的项）组装成记流水用的入参表。 */
    protected Map<String, Object> argsOf(String connectorId, Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (connectorId != null) map.put(ARG_CONNECTOR_ID, connectorId);
        // Pairs are read two at a time and an odd trailing key is ignored. For example,
        // argsOf("c1", "sql", "select 1", "limit", null, "x") gives {connector_id=c1, sql=select
        // 1}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) map.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        return map;
    }

    protected void audit(IConnectorService.Resolved resolved, String toolName,
                         Map<String, Object> argsReceived, String[] whitelist,
                         IConnectorExecutionService.Outcome outcome, CopilotToolContext ctx) {
        // Recording is best effort. With no execution service nothing is written, and any
        // exception from record is only logged, so it never changes the tool's result.
        if (executionService == null) return;
        try {
            // The audit context uses the same user resolution as the access checks, plus the task
            // id, with the source fixed to SOURCE_TOOL.
            executionService.record(
                    resolved == null ? null : resolved.connector(),
                    toolName,
                    argsReceived,
                    whitelist,
                    outcome,
                    new IConnectorExecutionService.AuditContext(
                            resolveUserId(ctx),
                            ctx.getTaskId(),
                            SOURCE_TOOL));
        } catch (Exception e) {
            log.warn("[ConnectorTool] 执行流水写入失败, tool={}", toolName, e);
        }
    }

    /** 出错时按异常类型记一条拒绝或失败流水，并把异常转成 failure。 */
    protected ToolCallResult fail(IConnectorService.Resolved resolved, String toolName,
                                  Map<String, Object> argsReceived, String[] whitelist,
                                  Throwable ex, long startTs, CopilotToolContext ctx) {
        String msg = messageOf(ex);
        // startTs must be a System.currentTimeMillis value taken when the tool began, so that
        // elapsed is the wall time up to the failure.
        long elapsed = System.currentTimeMillis() - startTs;
        // Only ConnectorPolicyException counts as a rejection. Every other throwable, including
        // ConnectorAccessException, is recorded as a failure.
        boolean policyBlocked = ex instanceof ConnectorPolicyException;
        IConnectorExecutionService.Outcome outcome = policyBlocked
                ? IConnectorExecutionService.Outcome.rejected(msg, elapsed)
                : IConnectorExecutionService.Outcome.failed(msg, elapsed);
        audit(resolved, toolName, argsReceived, whitelist, outcome, ctx);
        // 安全策略拒绝在文案里标明「未执行」
        String text = policyBlocked ? toolName + " 未执行（被安全策略拒绝）：" + msg
                : toolName + " 失败：" + msg;
        return ToolCallResult.failure(text);
    }

    protected String messageOf(Throwable ex) {
        // A null or blank message falls back to the simple class name, so a bare
        // NullPointerException yields "NullPointerException" rather than an empty reason.
        if (ex.getMessage() != null && !ex.getMessage().isBlank()) return ex.getMessage();
        return ex.getClass().getSimpleName();
    }

    /** 字符串的字节数（按 UTF-8 计）。 */
    protected long bytesOf(String s) {
        // Counts encoded bytes, not chars: "ab中" is 3 chars but 5 bytes.
        return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
    }

    /** 截取一段用于流水 summary 的文本（最多 500 字符）。 */
    protected String summaryOf(String s) {
        if (s == null || s.isBlank()) return null;
        // 折叠连续空白/换行为单空格，方便阅读
        String trimmed = s.replaceAll("\\s+", " ").trim();
        // The cut happens after whitespace is collapsed, so the result is at most 503 characters
        // including the ellipsis. Blank input gives null rather than an empty string.
        return trimmed.length() <= 500 ? trimmed : trimmed.substring(0, 500) + "...";
    }

    /* ============================================================
     * 沙箱工作目录互通 - 让连接器产物（拉取文件 / 查询结果等）能落到本次会话沙箱。
     * 工作目录由 {@link SandboxService#getSessionSandboxDir(String)} 提供。
     * ============================================================ */

    /** 是否具备沙箱文件能力：SandboxService 注入 + 当前任务存在（taskId 是工作目录定位依据）。 */
    protected boolean workspaceAvailable(CopilotToolContext ctx) {
        // taskId identifies the sandbox directory and keys every read and write, so a blank task
        // id makes the workspace unavailable even when the service is present.
        return sandboxService != null
                && ctx != null
                && ctx.getTaskId() != null
                && !ctx.getTaskId().isBlank();
    }

    /**
     * 解析当前任务的沙箱工作目录路径。
     * 缺任务/未注入 SandboxService 一律报「不可用」。
     *
     * @param ctx     工具上下文
     * @param purpose 描述不可用时的工具用途（如"保存文件到工作目录"）
     */
    protected String requireWorkspace(CopilotToolContext ctx, String purpose) {
        if (!workspaceAvailable(ctx)) {
            throw new ConnectorAccessException(
                    "当前会话没有可用的沙箱工作目录，无法" + purpose
                            + "；请改用内联返回的工具，或在开启沙箱的会话里重试");
        }
        return sandboxService.getSessionSandboxDir(ctx.getTaskId());
    }

    /**
     * 把字节流写入沙箱工作目录下的某个子路径，并返回落地路径。
     * <ul>
     *   <li>subdir 用于逻辑分隔来源</li>
     *   <li>文件名非法字符 / 控制字符 / 路径分隔符一律被替换为下划线</li>
     * </ul>
     *
     * @return 落地后的路径
     */
    protected String saveToWorkspace(CopilotToolContext ctx, String subdir, String filename, byte[] content) {
        String baseDir = requireWorkspace(ctx, "保存" + (subdir == null ? "文件" : subdir) + "内容");
        // subdir is only trimmed, not cleaned like the filename. The containment check below is
        // what rejects a subdir such as "../other" that climbs out of the base.
        String dirSafe = subdir == null || subdir.isBlank() ? "" : subdir.trim() + "/";
        String nameSafe = safeFilename(filename, "file");
        // The returned path is the normalized form, which is also the path passed to the sandbox
        // write.
        String target = resolveInsideWorkspace(baseDir, baseDir + "/" + dirSafe + nameSafe);
        if (target == null) {
            throw new ConnectorAccessException("保存路径不在工作目录内：" + dirSafe + nameSafe);
        }
        // Null content writes a zero-byte file instead of failing.
        byte[] data = content == null ? new byte[0] : content;
        sandboxService.writeFileToSandbox(ctx.getTaskId(), target, data);
        return target;
    }

    /**
     * 从沙箱工作目录读取一个文件（绝对路径或相对工作目录路径）的字节内容。
     *
     * @param path       绝对路径（以 / 开头）或相对工作目录（如 "data/foo.csv" / "./x.bin"）
     * @param allowEmpty 是否允许零字节
     */
    protected byte[] loadFromWorkspace(CopilotToolContext ctx, String path, boolean allowEmpty) {
        String baseDir = requireWorkspace(ctx, "读取工作目录文件");
        String raw = path == null ? "" : path.trim().replace('\\', '/');
        if (raw.isEmpty()) {
            throw new ConnectorAccessException("文件路径为空");
        }
        // Absolute paths are used as given; relative ones are joined to the base after one leading
        // "./" is stripped. Both must normalize to a path inside the base. For example,
        // "data/../../etc/x" with base /sb/t1 becomes /sb/etc/x and is rejected.
        String absolute = resolveInsideWorkspace(baseDir, raw.startsWith("/")
                ? raw
                : baseDir + "/" + (raw.startsWith("./") ? raw.substring(2) : raw));
        if (absolute == null) {
            throw new ConnectorAccessException("文件路径不在工作目录内：" + raw);
        }
        byte[] data = sandboxService.downloadFileFromSandbox(ctx.getTaskId(), absolute);
        // A null download is always an error; a zero-length one is an error unless allowEmpty is
        // set.
        if (data == null || (data.length == 0 && !allowEmpty)) {
            throw new ConnectorAccessException(
                    "文件内容为空或不存在，请确认路径在工作目录内且文件不为 0 字节：" + absolute);
        }
        return data == null ? new byte[0] : data;
    }

    /** 规整路径并确认其位于工作目录之内；不在其内时返回 null。 */
    private static String resolveInsideWorkspace(String baseDir, String path) {
        String base = normalizePath(baseDir == null ? "" : baseDir.replace('\\', '/'));
        String target = normalizePath(path.replace('\\', '/'));
        // Null from normalizePath means a relative path climbed above its starting point, and that
        // fails containment.
        if (base == null || target == null) return null;
        if (target.equals(base)) return target;
        // Comparing against the base plus a trailing slash keeps a sibling such as /sb/t10/f from
        // matching base /sb/t1.
        String prefix = base.isEmpty() || base.endsWith("/") ? base : base + "/";
        // With an empty base, only relative targets can pass, and then every relative target does.
        if (base.isEmpty() && target.startsWith("/")) return null;
        return target.startsWith(prefix) ? target : null;
    }

    /** 按 "/" 规整路径：去掉空段与 "."，回退 ".."；越过相对路径起点时返回 null。 */
    private static String normalizePath(String path) {
        boolean absolute = path.startsWith("/");
        Deque<String> parts = new ArrayDeque<>();
        for (String seg : path.split("/")) {
            if (seg.isEmpty() || ".".equals(seg)) continue;
            // In an absolute path, a ".." at the root is dropped, so "/../x" becomes "/x". In a
            // relative path the same case returns null, so "../x" gives null while "a/./b/../c"
            // gives "a/c".
            if ("..".equals(seg)) {
                if (!parts.isEmpty()) {
                    parts.removeLast();
                } else if (!absolute) {
                    return null;
                }
                continue;
            }
            parts.addLast(seg);
        }
        String joined = String.join("/", parts);
        return absolute ? "/" + joined : joined;
    }

    /**
     * 把远程侧传来的文件名规整成安全的形式：
     * <ul>
     *   <li>去掉所有路径前缀</li>
     *   <li>把 Windows 非法字符 + 控制字符 + 路径分隔符统一替换为下划线</li>
     *   <li>超过 NAME_MAX 时截断主名，保留最后一段扩展名</li>
     * </ul>
     *
     * @param raw      原始文件名
     * @param fallback 清洗后为空时用的兜底文件名
     */
    protected String safeFilename(String raw, String fallback) {
        String rawName = raw == null ? "" : raw.trim();
        // 取路径最后一段，兼容 POSIX/Windows 两种分隔
        int lastSlash = Math.max(rawName.lastIndexOf('/'), rawName.lastIndexOf('\\'));
        // Only the last path segment survives, so "dir\sub/report.csv" becomes "report.csv" before
        // character cleanup.
        if (lastSlash >= 0) rawName = rawName.substring(lastSlash + 1);
        // 替换非法字符
        rawName = ILLEGAL_NAME_CHARS.matcher(rawName).replaceAll("_").trim();
        // 防空 / 防纯点
        if (rawName.isEmpty() || rawName.chars().allMatch(ch -> ch == '.')) {
            rawName = fallback;
        }
        if (rawName.length() <= NAME_MAX) return rawName;
        // 超长 → 保留扩展名（仅当扩展名 ≤12 字符时），主名截断
        int dot = rawName.lastIndexOf('.');
        // dot > 0 keeps a name with only a leading dot from being treated as all extension. For a
        // 100-char name ending in ".csv", ext is ".csv" and the result is the first 76 chars plus
        // ".csv", exactly NAME_MAX. An extension longer than 12 chars is cut along with the rest
        // of the name.
        String ext = (dot > 0 && rawName.length() - dot <= 12) ? rawName.substring(dot) : "";
        String truncated = rawName.substring(0, NAME_MAX - ext.length()) + ext;
        log.debug("[ConnectorTool] 文件名超长已截断, length={}, truncated={}", rawName.length(), truncated);
        return truncated;
    }
}
