/*
 * Exposes three SSH-backed copilot tools: one runs a single command, one runs a multi-line script
 * through an interpreter, and one reads a remote text file. Each follows the same path. It builds
 * an argument map for auditing, resolves the connector from the id and context, requires an SSH
 * adapter, calls the adapter, then records an outcome through audit and returns the text as a
 * success. Any exception goes to fail with the same map, whitelist and start time, so errors are
 * recorded next to successes. The script tool keeps the script body out of its audit map and
 * records only a short SHA-256 prefix and a byte count.
 */
package com.telletro.infra.harness.connector.tool;

import com.telletro.infra.harness.connector.adapter.SshConnectorAdapter;
import com.telletro.infra.harness.connector.enums.ConnectorType;
import com.telletro.infra.harness.connector.enums.ExecutionStatus;
import com.telletro.infra.harness.connector.service.IConnectorExecutionService;
import com.telletro.infra.harness.connector.service.IConnectorService;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

/**
 * SSH 工具三件套：
 *  - connector_ssh_exec        执行一条命令（写操作，HITL）
 *  - connector_ssh_run_script  执行一段多行脚本（写操作，HITL，临时文件中转）
 *  - connector_ssh_read_file   读远程文本文件（只读，免确认）
 */
@CopilotToolProvider(category = "connector", categoryLabel = "外部系统连接", trust = "external")
public class CopilotConnectorSshToolProvider extends CopilotConnectorToolBase {

    /**
     * The keys here match the keys given to argsOf in connector_ssh_exec, and the array is handed
     * to both audit and fail with that map.
     */
    private static final String[] EXEC_ARG_WHITELIST = {"connector_id", "command", "timeout_ms"};
    /**
     * The keys match those built in connector_ssh_read_file; they are passed to both audit and
     * fail.
     */
    private static final String[] READ_ARG_WHITELIST = {"connector_id", "path", "lines"};
    /** run_script 审计只记摘要：脚本正文不落 args_summary，靠 script_bytes + script_sha 指纹排查关联 */
    private static final String[] RUN_SCRIPT_ARG_WHITELIST =
            {"connector_id", "interpreter", "args", "timeout_ms", "script_sha", "script_bytes"};

    @CopilotTool(
            displayName = "执行SSH命令",
            description = "在指定的 SSH 连接器目标服务器上执行一条 shell 命令，返回退出码与合并后的输出。\n"
                    + "属于高危写操作：调用前会向用户推送确认卡，展示完整命令，用户确认后才真正执行。\n"
                    + "命令请用一条完成（多步可写 && 串联）；破坏性命令（rm / kill / 覆盖配置等）会被安全策略直接拒绝，\n"
                    + "需要这类操作时请向用户说明并由其在服务器上手执行。\n"
                    + "读文件请改用 connector_ssh_read_file，不必为看一行日志起一条命令。\n\n"
                    + "示例：connector_ssh_exec({ connector_id: \"web_prod\", command: \"df -h\" })",
            hitl = true,
            riskLevel = "high"
    )
    public ToolCallResult connector_ssh_exec(
            CopilotToolContext ctx,
            @ToolParam(name = "connector_id", value = "连接器编码（来自 connector_list）") String connectorId,
            @ToolParam(name = "command", value = "要执行的 shell 命令") String command,
            @ToolParam(name = "timeout_ms", value = "本次执行超时毫秒（可选，默认取连接器配置）", required = false) Integer timeoutMs,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。",
                    required = true) String purpose) {
        // The same name goes to audit and to fail, so success and error records for one call carry
        // one tool name.
        final String toolName = "connector_ssh_exec";
        // This is taken before resolution, but the audit on success uses the adapter's costMs;
        // startTs only reaches fail here.
        final long startTs = System.currentTimeMillis();
        // The map is built outside the try so the catch block can reuse it; timeoutMs may be null.
        final Map<String, Object> args = argsOf(connectorId, "command", command, "timeout_ms", timeoutMs);
        // r stays null if resolveForUse throws, and fail then receives null.
        IConnectorService.Resolved r = null;
        try {
            r = resolveForUse(connectorId, ctx);
            SshConnectorAdapter adapter = requireAdapter(r, ConnectorType.SSH, SshConnectorAdapter.class);
            // The timeout is forwarded as given, null included.
            SshConnectorAdapter.Exec exec = adapter.exec(r.code(), r.config(), command, timeoutMs);

            // A null or blank output becomes a placeholder, so bytesOf(output) measures the
            // placeholder and not zero; for example an empty output is reported as "(无输出)".
            String output = exec.output() == null || exec.output().isBlank() ? "(无输出)" : exec.output();
            // 状态元信息置顶：退出码/耗时/截断命中都是执行结果的一部分，AI 排障时先看这行
            String meta = "退出码 " + exec.exitCode() + "，耗时 " + exec.costMs() + " ms"
                    + (exec.truncated() ? "（输出超出上限已截断，需要更多内容请改用 head/tail 或重定向到文件后读取）" : "");
            // With exit code 0, 120 ms and no truncation, the text is "退出码 0，耗时 120 ms" followed
            // by a newline and the output.
            String text = meta + "\n" + output;

            // Only exit code zero counts as ok; any other code is audited as FAILED with the code
            // in the reason.
            boolean ok = exec.exitCode() == 0;
            // The audited summary is meta, not the output itself; the output is recorded only by
            // its byte count.
            IConnectorExecutionService.Outcome outcome = ok
                    ? IConnectorExecutionService.Outcome.ok(meta, null, bytesOf(output), exec.costMs())
                    : new IConnectorExecutionService.Outcome(ExecutionStatus.FAILED, meta, null,
                            bytesOf(output), exec.costMs(), "命令退出码 " + exec.exitCode());
            audit(r, toolName, args, EXEC_ARG_WHITELIST, outcome, ctx);
            // This is returned even for a non-zero exit, so the caller still gets the full output;
            // only the audit record shows FAILED.
            return ToolCallResult.success(text);
        } catch (Exception e) {
            // This catches failures from resolution, the adapter type check, or the exec call
            // alike.
            return fail(r, toolName, args, EXEC_ARG_WHITELIST, e, startTs, ctx);
        }
    }

    @CopilotTool(
            displayName = "执行SSH脚本",
            description = "在 SSH 目标服务器上执行一段多行脚本（bash / sh / python / python3）：服务端把脚本落到\n"
                    + "目标机登录用户家目录的隐藏临时文件、用指定解释器执行、结束后自动删除，无需自己处理引号转义。\n"
                    + "适合「多步骤、含循环/判断、单条 connector_ssh_exec 不好表达」的操作；只需跑一条命令时仍用 connector_ssh_exec。\n"
                    + "属于高危写操作：调用前推送确认卡展示完整脚本，用户确认后才执行；破坏性内容（rm -rf / 等）仍被安全策略拒绝。\n"
                    + "脚本参数请用 args 数组按位置传入（脚本内用 $1 $2 取），不要把值拼进脚本正文；非零退出码仍会返回完整输出供排障。\n\n"
                    + "示例：connector_ssh_run_script({ connector_id: \"web_prod\", script: \"#!/bin/bash\\ndate\\ndf -h\\n\" })\n"
                    + "     带参数：connector_ssh_run_script({ connector_id: \"web_prod\", script: \"echo hi $1\\n\", args: [\"world\"] })",
            hitl = true,
            riskLevel = "high"
    )
    public ToolCallResult connector_ssh_run_script(
            CopilotToolContext ctx,
            @ToolParam(name = "connector_id", value = "连接器编码（来自 connector_list）") String connectorId,
            @ToolParam(name = "script", value = "脚本正文（多行，原样落盘执行，无需转义）") String script,
            @ToolParam(name = "interpreter", value = "解释器（可选，默认 bash）", required = false,
                    enumValues = {"bash", "sh", "python", "python3"}) String interpreter,
            @ToolParam(name = "args", value = "传给脚本的位置参数列表（可选，脚本内用 $1 $2 取）", required = false) List<String> args,
            @ToolParam(name = "timeout_ms", value = "本次执行超时毫秒（可选，默认取连接器配置）", required = false) Integer timeoutMs,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。",
                    required = true) String purpose) {
        // The name is shared by audit and fail, as in connector_ssh_exec.
        final String toolName = "connector_ssh_run_script";
        final long startTs = System.currentTimeMillis();
        // 审计只记指纹：脚本正文可能含密码/密钥，args_summary 不落正文
        final Map<String, Object> auditArgs = argsOf(connectorId, "interpreter", interpreter,
                "args", args, "timeout_ms", timeoutMs,
                "script_sha", sha12(script), "script_bytes", bytesOf(script));
        // r is null when resolution fails, so fail gets no resolved connector.
        IConnectorService.Resolved r = null;
        try {
            r = resolveForUse(connectorId, ctx);
            SshConnectorAdapter adapter = requireAdapter(r, ConnectorType.SSH, SshConnectorAdapter.class);
            // Script, interpreter, args and timeout are forwarded unchanged; a null interpreter or
            // args list is left to the adapter.
            SshConnectorAdapter.Exec exec = adapter.runScript(r.code(), r.config(), script, interpreter, args, timeoutMs);

            // This uses the same placeholder rule as connector_ssh_exec, so the byte count covers
            // "(无输出)" when the script prints nothing.
            String output = exec.output() == null || exec.output().isBlank() ? "(无输出)" : exec.output();
            // The truncation hint points to connector_ssh_read_file rather than head/tail, because
            // the script itself can redirect output to a file.
            String meta = "退出码 " + exec.exitCode() + "，耗时 " + exec.costMs() + " ms"
                    + (exec.truncated() ? "（输出超出上限已截断，需要更多内容请在脚本里重定向到文件后用 connector_ssh_read_file 读取）" : "");
            String text = meta + "\n" + output;

            // Non-zero exits are audited as FAILED with a "脚本退出码" reason but still returned as
            // success with the full output.
            boolean ok = exec.exitCode() == 0;
            IConnectorExecutionService.Outcome outcome = ok
                    ? IConnectorExecutionService.Outcome.ok(meta, null, bytesOf(output), exec.costMs())
                    : new IConnectorExecutionService.Outcome(ExecutionStatus.FAILED, meta, null,
                            bytesOf(output), exec.costMs(), "脚本退出码 " + exec.exitCode());
            // Only auditArgs reaches the audit, so the script body never appears in the record.
            audit(r, toolName, auditArgs, RUN_SCRIPT_ARG_WHITELIST, outcome, ctx);
            return ToolCallResult.success(text);
        } catch (Exception e) {
            // fail also receives auditArgs, so the body stays out of error records too.
            return fail(r, toolName, auditArgs, RUN_SCRIPT_ARG_WHITELIST, e, startTs, ctx);
        }
    }

    /** 脚本正文的 12 位 sha256 指纹，用于审计关联同一脚本的多次执行（不泄露正文） */
    private String sha12(String script) {
        // A null or blank script yields "-", the same value as a hashing error, so two such calls
        // share one fingerprint.
        if (script == null || script.isBlank()) {
            return "-";
        }
        // MessageDigest.getInstance throws a checked exception for unknown algorithms, which is
        // caught below.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(script.getBytes(StandardCharsets.UTF_8));
            // Each digest byte adds two lowercase hex characters.
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The high nibble comes first, then the low one; for byte 0xA3, (b >> 4) & 0xF is
                // 10, giving 'a', and b & 0xF is 3, giving '3', so "a3" is appended.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
                // After six bytes the builder holds exactly 12 characters and the loop stops, so
                // the rest of the 32-byte digest is never converted.
                if (hex.length() >= 12) {
                    break;
                }
            }
            // Math.min only matters if the loop ended before 12 characters; with a SHA-256 digest
            // the result is always 12 characters.
            return hex.substring(0, Math.min(12, hex.length()));
        } catch (Exception ignored) {
            // Any error falls back to "-" so the audit map is still built.
            return "-";
        }
    }

    /**
     * No hitl flag is set here, unlike the two write tools.
     */
    @CopilotTool(
            displayName = "读取SSH远端文件",
            description = "读取 SSH 目标服务器上的文本文件，默认取前若干行（行数上限由服务端配置，默认 500）。\n"
                    + "lines 传负数表示取末尾 N 行，适合看日志最新内容；传正数取前 N 行，适合看配置开头。\n"
                    + "path 必须是绝对路径或 ~ 开头的家目录相对路径。本工具只读不写，也不列目录：\n"
                    + "需要 ls / grep / find 时改用 connector_ssh_exec（会走确认卡）。\n"
                    + "超大文件取末尾会被拒绝，请用 connector_ssh_exec 执行 tail -n N <path>。\n\n"
                    + "示例：connector_ssh_read_file({ connector_id: \"web_prod\", path: \"/etc/hosts\" })\n"
                    + "     connector_ssh_read_file({ connector_id: \"web_prod\", path: \"~/app.log\", lines: -200 })"
    )
    public ToolCallResult connector_ssh_read_file(
            CopilotToolContext ctx,
            @ToolParam(name = "connector_id", value = "连接器编码（来自 connector_list）") String connectorId,
            @ToolParam(name = "path", value = "远程文件路径（绝对路径或 ~ 开头）") String path,
            @ToolParam(name = "lines", value = "读取行数：正数取前 N 行，负数取末尾 N 行，不传按服务端默认", required = false) Integer lines,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。",
                    required = true) String purpose) {
        // The name is shared by audit and fail for this read.
        final String toolName = "connector_ssh_read_file";
        final long startTs = System.currentTimeMillis();
        // A null lines value is kept in the map and forwarded as is.
        final Map<String, Object> args = argsOf(connectorId, "path", path, "lines", lines);
        IConnectorService.Resolved r = null;
        try {
            r = resolveForUse(connectorId, ctx);
            SshConnectorAdapter adapter = requireAdapter(r, ConnectorType.SSH, SshConnectorAdapter.class);
            // The adapter returns the display text directly; no exit code or truncation flag is
            // added here.
            String text = adapter.readFile(r.code(), r.config(), path, lines);
            // Cost here is wall time from startTs, so it includes resolution and the adapter
            // check, unlike the exec tools, which audit the adapter's costMs.
            audit(r, toolName, args, READ_ARG_WHITELIST,
                    IConnectorExecutionService.Outcome.ok(summaryOf(text), null, bytesOf(text),
                            System.currentTimeMillis() - startTs), ctx);
            return ToolCallResult.success(text);
        } catch (Exception e) {
            // Errors from path handling in readFile end here as well, audited with the same path
            // and lines.
            return fail(r, toolName, args, READ_ARG_WHITELIST, e, startTs, ctx);
        }
    }
}
