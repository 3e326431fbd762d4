/*
 * Exposes sandbox operations as tool calls for a language model. Each public tool method uses the
 * context's task id as the sandbox session id, validates its arguments and calls SandboxService.
 * Errors are returned as a ToolCallResult failure rather than thrown. File reads, writes,
 * profiling and Python runs are bracketed by beginCommand and then finishCommand or
 * finishCommandError, which write to both the command record service and the optional command
 * store. Several tools build Python scripts and run them inside the sandbox, passing paths or URLs
 * as Base64 literals. Published artifacts are remembered per context under two keys created lazily
 * with computeIfAbsent.
 */
package com.telletro.infra.harness.copilot.tools.sandbox;

import com.telletro.infra.common.facade.response.R;
import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;
import com.telletro.infra.harness.copilot.engine.bean.CopilotEmitContext;
import com.telletro.infra.harness.copilot.persist.CopilotCommandRecordService;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.sandbox.dto.SandboxEnvInfo;
import com.telletro.infra.harness.sandbox.dto.SandboxExecuteResult;
import com.telletro.infra.harness.sandbox.service.SandboxService;
import com.telletro.infra.harness.sandbox.utils.SandboxCommandStore;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.CopilotToolSupport;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;
import com.telletro.infra.harness.toolkit.common.ToolkitFileNameNormalizer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 云电脑沙箱工具 Provider — 让 LLM 直接通过 Tool Call 使用沙箱能力
 *
 * <p>沙箱内置工具（无需用户配置）：</p>
 * <ul>
 *   <li>{@link #read_file} — 读取沙箱文件</li>
 *   <li>{@link #profile_sandbox_file} — 剖析沙箱文件概要</li>
 *   <li>{@link #write_file} — 写入沙箱文件</li>
 *   <li>{@link #list_directory} — 列出工作目录</li>
 *   <li>{@link #fetch_oss_file} — 拉取 OSS 文件到沙箱</li>
 *   <li>{@link #publish_file_artifact} — 发布文件产物供用户下载</li>
 *   <li>{@link #execute_python_code} — 执行 Python 代码</li>
 *   <li>{@link #list_sandbox_files} — 列出会话文件</li>
 *   <li>{@link #download_sandbox_file} — 下载沙箱文件</li>
 *   <li>{@link #get_sandbox_env_info} — 查询沙箱环境</li>
 *   <li>{@link #search_files} — 在沙箱内搜索文件内容（类 grep）</li>
 * </ul>
 */
@Slf4j
@CopilotToolProvider(
        category = "sandbox",
        categoryLabel = "云电脑沙箱",
        categoryDesc = "沙箱文件读写、Python 代码执行、OSS 拉取与文件产物发布。适用：数据分析、生成图表/报告、处理用户上传文件",
        trust = "external")
public class CopilotSandboxToolProvider implements CopilotToolSupport {

    /**
     * Optional bean. supports() returns false when it is absent, so the tool methods call it
     * without a null check.
     */
    @Autowired(required = false)
    private SandboxService sandboxService;

    /**
     * Optional storage client. fetch_oss_file and publish_file_artifact fail early without it, and
     * download_sandbox_file falls back to returning Base64 instead.
     */
    @Autowired(required = false)
    private CloudStorageConsumer cloudStorageConsumer;

    /**
     * Optional history store. recordCommand and recordCommandError return immediately when it is
     * null.
     */
    @Autowired(required = false)
    private SandboxCommandStore commandStore;

    /**
     * Injected as required, yet beginCommand and finishCommand still null-check it, so a missing
     * service yields a null command id rather than an exception.
     */
    @Autowired
    private CopilotCommandRecordService commandRecordService;

    /**
     * Registration gate: the provider is offered only when a SandboxService bean was injected. The
     * cast throws ClassCastException for a non-null argument of another type.
     */
    @Override
    public boolean supports(Object context) {
        CopilotToolContext ctx = (CopilotToolContext) context;
        // 仅当沙箱服务可用时注册
        return sandboxService != null;
    }

    /**
     * 获取本会话已发布文件路径集合
     */
    private static Set<String> publishedPaths(CopilotToolContext ctx) {
        // Lazily creates a concurrent key set under "publishedPaths". Later calls on the same
        // context get the same set back, so paths accumulate for the whole session.
        return ctx.computeIfAbsent("publishedPaths", ConcurrentHashMap::newKeySet);
    }

    /**
     * 获取本会话已发布产物元数据（filePath -> {fileName, fileSize, mimeType, storageId}）
     */
    private static Map<String, Object> publishedArtifacts(CopilotToolContext ctx) {
        // Same lazy pattern for artifact metadata keyed by sandbox path. Publishing the same path
        // twice replaces the earlier entry with the newer storageId.
        return ctx.computeIfAbsent("publishedArtifacts", ConcurrentHashMap::new);
    }

    @CopilotTool(
            displayName = "读取沙箱文件",
            description = "读取沙箱工作区内指定文本文件的内容。路径为沙箱内会话工作目录下的绝对路径（以 list_directory 返回的路径为准）。" +
                    "适用于读取 .txt / .csv / .py / .json 等文本文件，最大返回 50000 字符。" +
                    "注意：文件被截断说明其内容不适合进入对话上下文；若目的是了解数据结构或入库，请改用 profile_sandbox_file 剖析、load_sandbox_file_to_table 装载，禁止反复读取全文。"
    )
    public ToolCallResult read_file(
            CopilotToolContext ctx,
            @ToolParam("沙箱内文件绝对路径（以 list_directory 返回的路径为准，位于会话工作目录内）") String path,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {

        // The task id doubles as the sandbox session id for every call this method makes.
        String sessionId = ctx.getTaskId();

        // Blank paths are rejected before a command record is opened, so validation failures leave
        // no history entry.
        if (path == null || path.isBlank()) {
            return ToolCallResult.failure("path 不能为空");
        }

        // Start time shared by both finish helpers, which subtract it from the current time to get
        // the duration they store.
        long startTime = System.currentTimeMillis();
        // cmdId is null when no record service exists; both finish helpers then skip the record
        // update but still write the command store.
        Long cmdId = beginCommand(sessionId, "file_read", path);
        try {
            // Any sandbox or decoding error from this call goes to the catch block and is recorded
            // as a failed command.
            String content = sandboxService.readFileFromSandbox(sessionId, path, "UTF-8");
            // 截断过长内容
            if (content.length() > 20000) {
                // Keeps the first 20000 characters and appends the full length. For example, a
                // 35000-character file returns 20000 characters plus a note saying 35000. The note
                // points the model to profiling or loading instead of rereading.
                content = content.substring(0, 20000)
                        + "\n... [文件过长，已截断，共 " + content.length() + " 字符。" +
                        "截断内容不可用于数据统计或入库；请改用 profile_sandbox_file 剖析，或用 load_sandbox_file_to_table 直接装载]";
            }
            // A null result makes finishCommand store status SUCCESS in the record service and
            // "success" in the command store.
            finishCommand(cmdId, sessionId, "file_read", path, null, startTime);
            return ToolCallResult.success(content);
        } catch (Exception e) {
            // The command is closed as failed before logging, so the record exists even if
            // building the failure text throws.
            finishCommandError(cmdId, sessionId, "file_read", path, e, startTime);
            log.error("[SandboxTool] read_file 失败: sessionId={}, path={}", sessionId, path, e);
            return ToolCallResult.failure("读取文件失败: " + e.getMessage());
        }
    }

    @CopilotTool(
            displayName = "预览文件概要",
            description = "剖析沙箱内的行式/结构化文件（CSV/TSV/JSONL 或可按行解析的日志），在沙箱内统计并只回传摘要：" +
                    "文件大小、总行数、首行表头、分隔符推断（含列数）、前 5 行样例。" +
                    "设计 ODS 表结构、决定解析方案或准备入库前，应先用本工具了解数据规模与结构；禁止用 read_file 读取大文件全文。"
    )
    public ToolCallResult profile_sandbox_file(
            CopilotToolContext ctx,
            @ToolParam("沙箱内文件绝对路径（以 list_directory 返回的路径为准，位于会话工作目录内）") String filePath,
            @ToolParam(value = "已知分隔符（可选，如 , 或 \\t；不传则自动推断；JSONL 忽略此项）", required = false) String delimiter,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {

        // Session id for the profiling run and its command record.
        String sessionId = ctx.getTaskId();

        // Checked before beginCommand, so an empty path creates no record.
        if (filePath == null || filePath.isBlank()) {
            return ToolCallResult.failure("filePath 不能为空");
        }

        long startTime = System.currentTimeMillis();
        Long cmdId = beginCommand(sessionId, "file_profile", filePath);
        try {
            // 用 base64 传递路径，规避引号/中文转义问题
            String pathBase64 = Base64.getEncoder().encodeToString(filePath.getBytes(StandardCharsets.UTF_8));
            // Python text for the delimiter choice. A supplied delimiter has single quotes
            // backslash-escaped so it stays inside the Python string literal. A blank or null
            // delimiter becomes None, which triggers inference.
            String delimClause = (delimiter != null && !delimiter.isBlank())
                    ? "known = '" + delimiter.replace("'", "\\'") + "'\n"
                    : "known = None\n";
            // The script streams the file line by line, keeping only the header (cut to 500 chars)
            // and up to five samples (each cut to 200). It prints KEY=value lines prefixed
            // PROFILE_ and ends with PROFILE_DONE. It counts tab, comma, pipe and semicolon in the
            // header and picks the highest count; ties keep the earlier candidate. Columns are
            // reported as count plus one, so "a,b,c" gives COMMA 列数=3. A header starting with "{"
            // is reported as JSONL. A missing file prints PROFILE_ERROR and exits 1.
            String pyScript = "import os, base64\n" +
                    "path = base64.b64decode('" + pathBase64 + "').decode('utf-8')\n" +
                    "if not os.path.exists(path):\n" +
                    "    print('PROFILE_ERROR=文件不存在: ' + path)\n" +
                    "    raise SystemExit(1)\n" +
                    "size = os.path.getsize(path)\n" +
                    "total = 0\n" +
                    "header = ''\n" +
                    "samples = []\n" +
                    "with open(path, encoding='utf-8', errors='replace') as f:\n" +
                    "    for line in f:\n" +
                    "        total += 1\n" +
                    "        line = line.rstrip('\\r\\n')\n" +
                    "        if total == 1:\n" +
                    "            header = line\n" +
                    "        elif len(samples) < 5:\n" +
                    "            samples.append(line[:200])\n" +
                    "print('PROFILE_FILE_SIZE=' + str(size))\n" +
                    "print('PROFILE_TOTAL_LINES=' + str(total))\n" +
                    "print('PROFILE_HEADER=' + header[:500])\n" +
                    "for i, s in enumerate(samples):\n" +
                    "    print('PROFILE_SAMPLE_' + str(i) + '=' + s)\n" +
                    "if header.startswith('{'):\n" +
                    "    print('PROFILE_FORMAT_HINT=JSONL')\n" +
                    "else:\n" +
                    "    " + delimClause +
                    "    if known:\n" +
                    "        print('PROFILE_DELIM=指定分隔符 列数=' + str(header.count(known) + 1))\n" +
                    "    else:\n" +
                    "        best = None\n" +
                    "        for d, name in [('\\t', 'TAB'), (',', 'COMMA'), ('|', 'PIPE'), (';', 'SEMICOLON')]:\n" +
                    "            n = header.count(d)\n" +
                    "            if n > 0 and (best is None or n > best[1]):\n" +
                    "                best = (name, n)\n" +
                    "        if best:\n" +
                    "            print('PROFILE_DELIM=' + best[0] + ' 列数=' + str(best[1] + 1))\n" +
                    "        else:\n" +
                    "            print('PROFILE_DELIM=UNKNOWN（未识别分隔符，可能是日志文本，需用脚本解析）')\n" +
                    "print('PROFILE_DONE')\n";

            // The result is recorded before its status is inspected, so a failed run still has its
            // stdout and stderr stored.
            SandboxExecuteResult result = sandboxService.executePythonCode(sessionId, pyScript, null);
            finishCommand(cmdId, sessionId, "file_profile", filePath, result, startTime);

            // Only a SUCCESS status with non-null stdout yields the joined PROFILE_ lines.
            // Anything else returns stderr as the failure text, or an empty string when stderr is
            // null.
            if ("SUCCESS".equals(result.getStatus()) && result.getStdout() != null) {
                return ToolCallResult.success("文件剖析结果：\n"
                        + String.join("\n", result.getStdout())
                        + "\n\n提示：后续入库请用 load_sandbox_file_to_table，不要将文件内容读回对话。");
            }
            String stderr = result.getStderr() != null ? String.join("\n", result.getStderr()) : "";
            return ToolCallResult.failure("剖析失败: " + stderr);
        } catch (Exception e) {
            // Reached only when the service call or script building throws, not when the script
            // itself exits non-zero.
            finishCommandError(cmdId, sessionId, "file_profile", filePath, e, startTime);
            log.error("[SandboxTool] profile_sandbox_file 失败: sessionId={}, path={}", sessionId, filePath, e);
            return ToolCallResult.failure("剖析文件失败: " + e.getMessage());
        }
    }

    /**
     * Marked trust "internal", while the provider annotation declares "external".
     */
    @CopilotTool(
            displayName = "写入沙箱文件",
            description = "将文本内容写入沙箱工作区内的文件（覆盖已有内容）。路径为沙箱内会话工作目录下的绝对路径。自动创建父目录。",
            trust = "internal"
    )
    public ToolCallResult write_file(
            CopilotToolContext ctx,
            @ToolParam("沙箱内文件路径") String path,
            @ToolParam("要写入的文本内容") String content,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {

        // Session id for the write and its command record.
        String sessionId = ctx.getTaskId();

        // Path is required but content is not.
        if (path == null || path.isBlank()) {
            return ToolCallResult.failure("path 不能为空");
        }

        long startTime = System.currentTimeMillis();
        Long cmdId = beginCommand(sessionId, "file_write", path);
        try {
            // A null content is written as an empty file rather than rejected. The text is always
            // encoded as UTF-8.
            byte[] bytes = (content != null ? content : "").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            sandboxService.writeFileToSandbox(sessionId, path, bytes);
            log.info("[SandboxTool] 文件已写入沙箱: sessionId={}, path={}", sessionId, path);
            // Null result again, so the history status is "success" and the record status SUCCESS.
            finishCommand(cmdId, sessionId, "file_write", path, null, startTime);
            return ToolCallResult.success("文件已写入沙箱: " + path);
        } catch (Exception e) {
            // The failure is recorded with the exception message truncated to 2000 characters.
            finishCommandError(cmdId, sessionId, "file_write", path, e, startTime);
            log.error("[SandboxTool] write_file 失败: sessionId={}, path={}", sessionId, path, e);
            return ToolCallResult.failure("写入文件失败: " + e.getMessage());
        }
    }

    @CopilotTool(
            displayName = "列出目录",
            description = "列出沙箱工作区内的文件列表。不传 path 时列出当前会话目录，传 path 时列出指定目录。"
    )
    public ToolCallResult list_directory(
            CopilotToolContext ctx,
            @ToolParam(value = "沙箱内目录路径（可选，默认为会话工作目录）", required = false) String path,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {

        // Session whose file list is returned.
        String sessionId = ctx.getTaskId();

        try {
            // A null or empty list is treated as an empty workspace, not an error.
            List<String> files = sandboxService.getSandboxFileList(sessionId, path);
            if (files == null || files.isEmpty()) {
                return ToolCallResult.success("工作区为空，暂无文件");
            }
            // One "- " line per entry, in the order the service returns them.
            StringBuilder sb = new StringBuilder("工作区文件列表：\n");
            for (String f : files) {
                sb.append("- ").append(f).append("\n");
            }
            return ToolCallResult.success(sb.toString());
        } catch (Exception e) {
            // 目录不存在时返回空提示而非错误
            String msg = e.getMessage() != null ? e.getMessage() : "";
            // Case-sensitive substring checks on the exception text. A message containing one of
            // these phrases becomes a successful empty-workspace answer. Any other error is logged
            // and returned as a failure. This tool writes no command record.
            if (msg.contains("no such file") || msg.contains("file not found") || msg.contains("not exist")) {
                return ToolCallResult.success("工作区为空，暂无文件（会话目录尚未创建）");
            }
            log.error("[SandboxTool] list_directory 失败: sessionId={}", sessionId, e);
            return ToolCallResult.failure("列出目录失败: " + e.getMessage());
        }
    }

    @CopilotTool(
            displayName = "拉取OSS文件",
            description = "从文件存储中拉取指定文件到沙箱工作区（按需下载，无预加载延迟）。传入文件的 storageId，文件会直接从 OSS 下载到沙箱内，返回沙箱内文件路径。" +
                    "需要处理用户上传的附件或 OSS 中存储的文件时调用此工具。"
    )
    public ToolCallResult fetch_oss_file(
            CopilotToolContext ctx,
            @ToolParam("文件的存储 ID（唯一标识）") String storageId,
            @ToolParam(value = "期望保存的文件名（可选，不提供则使用原始文件名）", required = false) String fileName,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {

        // Session whose sandbox directory receives the file.
        String sessionId = ctx.getTaskId();

        // Checked first because both the signed-URL path and the server relay need the storage
        // client.
        if (cloudStorageConsumer == null) {
            return ToolCallResult.failure("文件存储服务不可用，无法拉取文件");
        }

        // storageId is the only required input; the file name is optional.
        if (storageId == null || storageId.isBlank()) {
            return ToolCallResult.failure("storageId 不能为空");
        }

        try {
            // 获取文件预签名下载链接
            R<String> urlResult = cloudStorageConsumer.getPreviewUrl(storageId, 1);
            // A failed result, null data or a blank URL all send the request to the server relay.
            // The log guards against a null urlResult.
            if (!R.isSuccess(urlResult)
                    || urlResult.getData() == null || urlResult.getData().isBlank()) {
                // 降级：直接从服务端中转下载（不依赖 OSS 直连能力）
                log.warn("[SandboxTool] fetch_oss_file 无可用预签名链接，降级为服务端中转: storageId={}, msg={}",
                        storageId, urlResult != null ? urlResult.getMsg() : "null");
                // 推导文件名用于沙箱内路径
                String sandboxDir = sandboxService.getSessionSandboxDir(sessionId);
                // Without a signed URL no name can be taken from it, so the caller's name or else
                // the storageId itself is used. The name is normalized before being joined to the
                // session directory.
                String fallbackName = (fileName != null && !fileName.isBlank()) ? fileName : storageId;
                String normalizedFallback = ToolkitFileNameNormalizer.normalizeFileName(fallbackName);
                return fetchViaServerFallback(sessionId, storageId, sandboxDir + "/" + normalizedFallback, fallbackName);
            }

            // Signed URL; it is only Base64-encoded into the script below and never written to the
            // returned message.
            String signedUrl = urlResult.getData();

            // 推导沙箱内文件名
            String sandboxDir = sandboxService.getSessionSandboxDir(sessionId);
            // Caller's name wins; otherwise SandboxFileSupport derives it from the signed URL.
            String targetFileName = (fileName != null && !fileName.isBlank())
                    ? fileName
                    : SandboxFileSupport.extractFileNameFromUrl(signedUrl);
            String normalizedName = ToolkitFileNameNormalizer.normalizeFileName(targetFileName);
            // Target path is the session directory joined with "/" and the normalized name. The
            // same path is reused if the relay fallback runs.
            String sandboxPath = sandboxDir + "/" + normalizedName;

            // 通过沙箱内的 python urllib 下载文件
            String urlBase64 = Base64.getEncoder().encodeToString(signedUrl.getBytes(StandardCharsets.UTF_8));
            // The URL is embedded Base64-encoded so query-string characters cannot break the
            // Python literal. The path is embedded with single quotes escaped. The script creates
            // the parent directory, then prints DOWNLOAD_OK, or prints DOWNLOAD_FAILED and exits
            // 1.
            String pythonCode =
                    "import urllib.request, base64, os, sys\n" +
                            "url = base64.b64decode('" + urlBase64 + "').decode('utf-8')\n" +
                            "path = '" + sandboxPath.replace("'", "\\'") + "'\n" +
                            "os.makedirs(os.path.dirname(path), exist_ok=True)\n" +
                            "try:\n" +
                            "    urllib.request.urlretrieve(url, path)\n" +
                            "    print('DOWNLOAD_OK')\n" +
                            "except Exception as e:\n" +
                            "    print('DOWNLOAD_FAILED:', str(e))\n" +
                            "    sys.exit(1)\n";

            // Runs in the same session sandbox. No command record is opened for this tool.
            SandboxExecuteResult result = sandboxService.executePythonCode(sessionId, pythonCode, null);
            // Success is judged only by the status field, not by the DOWNLOAD_OK marker in stdout.
            if ("SUCCESS".equals(result.getStatus())) {
                String msg = String.format("文件已下载到沙箱。\nstorageId: %s\n沙箱内路径: %s", storageId, sandboxPath);
                return ToolCallResult.success(msg);
            }
            // 沙箱内下载失败：降级为服务端中转下载
            log.warn("[SandboxTool] fetch_oss_file wget 失败，降级为服务端中转: storageId={}", storageId);
            // A non-SUCCESS status retries through the server with the same target path. An
            // exception from the sandbox call skips this fallback and goes straight to the catch.
            return fetchViaServerFallback(sessionId, storageId, sandboxPath, targetFileName);

        } catch (Exception e) {
            // Only exceptions outside fetchViaServerFallback reach here; that helper returns its
            // own failure result.
            log.error("[SandboxTool] fetch_oss_file 失败: storageId={}", storageId, e);
            return ToolCallResult.failure("拉取文件到沙箱失败: " + e.getMessage());
        }
    }

    @CopilotTool(
            displayName = "发布文件产物",
            description = "将沙箱内生成的文件发布为用户可下载的产物。文件会上传到云存储并生成下载链接，前端会展示文件卡片供用户下载。" +
                    "当你在沙箱中生成了报告、图表、数据文件等需要交付给用户的产物时，务必调用此工具。" +
                    "禁止将二进制文件的 Base64 内容直接返回给用户。",
            trust = "internal"
    )
    public ToolCallResult publish_file_artifact(
            CopilotToolContext ctx,
            @ToolParam("沙箱内文件绝对路径（以 list_directory 返回的路径为准，位于会话工作目录内）") String filePath,
            @ToolParam(value = "展示给用户的文件名（可选，默认使用原始文件名）", required = false) String displayName,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {

        // Session to read the artifact from.
        String sessionId = ctx.getTaskId();
        // The emitter carries the file-card event to the front end.
        CopilotEmitContext emitter = ctx.getEmitter();

        // Both the storage client and the emitter are required, since the file must be uploaded
        // and also announced.
        if (cloudStorageConsumer == null || emitter == null) {
            return ToolCallResult.failure("文件发布服务不可用（云存储或事件通道未就绪）");
        }

        // Validated after the service check, so a missing service is reported even for a blank
        // path.
        if (filePath == null || filePath.isBlank()) {
            return ToolCallResult.failure("filePath 不能为空");
        }

        try {
            // 1. 从沙箱读取文件内容
            byte[] fileBytes = sandboxService.downloadFileFromSandbox(sessionId, filePath);

            // 2. 提取文件名
            String rawFileName = Paths.get(filePath).getFileName().toString();
            // The display name affects only what the user sees and the MIME guess. The temp file
            // suffix still uses the raw name.
            String finalName = (displayName != null && !displayName.isBlank()) ? displayName : rawFileName;

            // 3. 写入临时文件 → 上传到云存储
            File tempFile = File.createTempFile("artifact_", "_" + rawFileName);
            R<String> uploadResult;
            try {
                // upload takes a File, so the bytes are spilled to a local temp file.
                // try-with-resources closes the stream before the upload reads it.
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    fos.write(fileBytes);
                }

                // The returned data is the storageId used for the link lookup, the event and the
                // session metadata.
                uploadResult = cloudStorageConsumer.upload(tempFile);
            } finally {
                tempFile.delete();
            }
            // On failure the temp file is removed and the storage message is returned.
            if (!R.isSuccess(uploadResult) || uploadResult.getData() == null) {
                return ToolCallResult.failure("上传文件到云存储失败: " + uploadResult.getMsg());
            }

            String storageId = uploadResult.getData();

            // 4. 生成下载 URL
            R<String> urlResult = cloudStorageConsumer.getPreviewUrl(storageId, 168);
            // A failed link lookup does not abort publishing. The URL becomes an empty string,
            // while the event and metadata still carry the storageId.
            String downloadUrl = R.isSuccess(urlResult).booleanValue() && urlResult.getData() != null
                    ? urlResult.getData() : "";

            // 5. 推断 MIME 类型
            String mimeType = SandboxFileSupport.guessMimeType(finalName);

            // 6. 推送文件产物事件
            emitter.emitFileArtifact(finalName, fileBytes.length, storageId, downloadUrl, mimeType);

            // 7. 记录为本会话的产物：路径去重 + 元数据复用
            publishedPaths(ctx).add(filePath);
            // Map.of rejects null values, so the MIME type falls back to application/octet-stream.
            // storageId and finalName are already non-null here. fileSize is stored as an Integer.
            publishedArtifacts(ctx).put(filePath, java.util.Map.of(
                    "storageId", storageId,
                    "fileName", finalName,
                    "fileSize", fileBytes.length,
                    "mimeType", mimeType != null ? mimeType : "application/octet-stream"
            ));

            log.info("[SandboxTool] publish_file_artifact 成功: file={}, storageId={}, size={}",
                    finalName, storageId, fileBytes.length);

            // The returned text includes the download link so the model can cite it; the link is
            // empty when the lookup failed.
            String msg = String.format("文件已发布给用户。\n文件名: %s\n大小: %d 字节\n下载链接: %s",
                    finalName, fileBytes.length, downloadUrl);
            return ToolCallResult.success(msg);

        } catch (Exception e) {
            log.error("[SandboxTool] publish_file_artifact 失败: filePath={}", filePath, e);
            return ToolCallResult.failure("发布文件产物失败: " + e.getMessage());
        }
    }

    @CopilotTool(
            displayName = "执行Python代码",
            description = "在远程沙箱中执行 Python 代码，返回 stdout/stderr 和执行结果。" +
                    "代码中引用沙箱内会话工作目录下的文件绝对路径（以 list_directory 返回的路径为准），禁止引用本地路径。" +
                    "代码必须输出结构化 JSON 结果到 stdout。"
    )
    public ToolCallResult execute_python_code(
            CopilotToolContext ctx,
            @ToolParam("要执行的 Python 代码") String pythonCode,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {

        // Session whose sandbox runs the code.
        String sessionId = ctx.getTaskId();

        // Blank code is rejected before a record is opened.
        if (pythonCode == null || pythonCode.isBlank()) {
            return ToolCallResult.failure("pythonCode 不能为空");
        }

        long startTime = System.currentTimeMillis();
        // The whole code string serves as the command text; beginCommand keeps only the first 2000
        // characters.
        Long cmdId = beginCommand(sessionId, "python_code", pythonCode);
        try {
            // Recorded with the full result, so a script error still appears with its stderr in
            // history.
            SandboxExecuteResult result = sandboxService.executePythonCode(sessionId, pythonCode, null);
            finishCommand(cmdId, sessionId, "python_code", pythonCode, result, startTime);
            // Returns success whenever the service call returns, even if the script failed inside
            // the sandbox. The formatted result carries that outcome to the model.
            return ToolCallResult.success(SandboxFileSupport.formatExecuteResult(result));
        } catch (Exception e) {
            finishCommandError(cmdId, sessionId, "python_code", pythonCode, e, startTime);
            log.error("[SandboxTool] execute_python_code 失败: sessionId={}", sessionId, e);
            return ToolCallResult.failure("沙箱执行失败: " + e.getMessage());
        }
    }

    @CopilotTool(
            displayName = "列出会话文件",
            description = "列出沙箱内当前会话目录下的所有文件，返回文件绝对路径列表。"
    )
    public ToolCallResult list_sandbox_files(CopilotToolContext ctx) {
        // Session whose files are listed.
        String sessionId = ctx.getTaskId();

        try {
            // Same listing call as list_directory. Here, though, any exception is a failure, with
            // no special case for a missing directory.
            List<String> files = sandboxService.getSandboxFileList(sessionId, null);
            if (files == null || files.isEmpty()) {
                return ToolCallResult.success("沙箱内当前没有文件");
            }

            StringBuilder sb = new StringBuilder("沙箱内文件列表：\n");
            for (String f : files) {
                sb.append("- ").append(f).append("\n");
            }
            return ToolCallResult.success(sb.toString());
        } catch (Exception e) {
            log.error("[SandboxTool] list_sandbox_files 失败: sessionId={}", sessionId, e);
            return ToolCallResult.failure("获取沙箱文件列表失败: " + e.getMessage());
        }
    }

    @CopilotTool(
            displayName = "下载沙箱文件",
            description = "获取沙箱内指定文件的内容。文本文件（.txt/.csv/.json/.py/.md 等）直接返回文件内容；" +
                    "二进制文件（.xlsx/.pdf/.png/.zip 等）会引导使用 publish_file_artifact 发布给用户下载。"
    )
    public ToolCallResult download_sandbox_file(
            CopilotToolContext ctx,
            @ToolParam("沙箱内文件绝对路径（以 list_directory 返回的路径为准，位于会话工作目录内）") String filePath,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {

        String sessionId = ctx.getTaskId();
        CopilotEmitContext emitter = ctx.getEmitter();

        if (filePath == null || filePath.isBlank()) {
            return ToolCallResult.failure("filePath 不能为空");
        }

        try {
            // Lowercased so the extension check is case-insensitive. The lowercased name also
            // appears in the messages below.
            String fileName = Paths.get(filePath).getFileName().toString().toLowerCase();
            boolean isTextFile = SandboxFileSupport.isTextFileExtension(fileName);

            // ==================== 文本文件 → 直接返回内容 ====================
            if (isTextFile) {
                // Text files are read as UTF-8 and capped at 50000 characters, a higher cap than
                // read_file's 20000.
                String content = sandboxService.readFileFromSandbox(sessionId, filePath, "UTF-8");
                if (content.length() > 50000) {
                    content = content.substring(0, 50000) + "\n... [文件过长，已截断，共 " + content.length() + " 字符]";
                }
                return ToolCallResult.success("文件内容：\n" + content);
            }

            // ==================== 二进制文件 → 提示使用 publish_file_artifact ====================
            byte[] fileBytes = sandboxService.downloadFileFromSandbox(sessionId, filePath);

            // The bytes are fetched even on this path, since the reply reports their length. The
            // reply guides the model to publish rather than returning the content.
            if (emitter != null && cloudStorageConsumer != null) {
                return ToolCallResult.success(String.format(
                        "文件 %s 为二进制文件（大小 %d 字节），" +
                                "请使用 publish_file_artifact 工具将其发布给用户下载。",
                        fileName, fileBytes.length));
            }

            // 降级：返回 Base64
            String base64 = java.util.Base64.getEncoder().encodeToString(fileBytes);
            // Without storage or an emitter, the full Base64 text is returned with no cap. It
            // grows by about four thirds: 3000 bytes become 4000 characters.
            return ToolCallResult.success(String.format(
                    "文件: %s\n大小: %d 字节\nBase64 内容:\n%s", fileName, fileBytes.length, base64));

        } catch (Exception e) {
            log.error("[SandboxTool] download_sandbox_file 失败: filePath={}", filePath, e);
            return ToolCallResult.failure("下载沙箱文件失败: " + e.getMessage());
        }
    }

    @CopilotTool(
            displayName = "查询沙箱环境",
            description = "获取沙箱环境信息，包括 Python 版本、已安装的库列表、沙箱镜像等。"
    )
    public ToolCallResult get_sandbox_env_info(CopilotToolContext ctx) {
        // Session whose sandbox environment is described.
        String sessionId = ctx.getTaskId();

        try {
            // Each field is appended as returned, so a null field prints as "null".
            SandboxEnvInfo envInfo = sandboxService.getSandboxEnvInfo(sessionId);
            StringBuilder sb = new StringBuilder("沙箱环境信息：\n");
            sb.append("Python 版本: ").append(envInfo.getPythonVersion()).append("\n");
            sb.append("沙箱 ID: ").append(envInfo.getSandboxId()).append("\n");
            sb.append("镜像: ").append(envInfo.getSandboxImageVersion()).append("\n");
            sb.append("超时(分钟): ").append(envInfo.getTimeoutMinutes()).append("\n");

            // The package section is omitted entirely when the list is null or empty.
            if (envInfo.getInstalledPackages() != null && !envInfo.getInstalledPackages().isEmpty()) {
                sb.append("已安装库（").append(envInfo.getInstalledPackages().size()).append("个）:\n");
                // 只列出前 30 个库
                int limit = Math.min(envInfo.getInstalledPackages().size(), 30);
                for (int i = 0; i < limit; i++) {
                    sb.append("  - ").append(envInfo.getInstalledPackages().get(i)).append("\n");
                }
                if (envInfo.getInstalledPackages().size() > 30) {
                    sb.append("  ... 及其他 ").append(envInfo.getInstalledPackages().size() - 30).append(" 个库\n");
                }
            }

            return ToolCallResult.success(sb.toString());
        } catch (Exception e) {
            log.error("[SandboxTool] get_sandbox_env_info 失败: sessionId={}", sessionId, e);
            return ToolCallResult.failure("获取沙箱环境信息失败: " + e.getMessage());
        }
    }

    @CopilotTool(
            displayName = "搜索沙箱文件",
            description = "在沙箱内搜索文件内容，支持关键字或正则表达式，类似 grep。返回匹配的文件路径、行号和匹配内容。" +
                    "可通过 fileExtension 过滤文件类型，通过 ignoreCase 控制大小写敏感。"
    )
    public ToolCallResult search_files(
            CopilotToolContext ctx,
            @ToolParam("搜索关键字或正则表达式") String pattern,
            @ToolParam(value = "搜索目录（可选，默认为会话工作目录）", required = false) String directory,
            @ToolParam(value = "文件后缀过滤（可选，如 .csv .py .json .txt）", required = false) String fileExtension,
            @ToolParam(value = "是否忽略大小写（可选，默认 true）", required = false) Boolean ignoreCase,
            @ToolParam(value = "最大返回匹配行数（可选，默认 100，上限 500）", required = false) Integer maxResults,
            @ToolParam(value = "本次调用的目的（必填，面向用户展示的一句话）：说清这一步要解决什么问题或拿什么结论。不要复述参数、不要写「执行查询」这类同义反复，不超过 40 字。", required = true) String purpose) {

        // Session whose sandbox runs the search script.
        String sessionId = ctx.getTaskId();

        if (pattern == null || pattern.isBlank()) {
            return ToolCallResult.failure("pattern 不能为空");
        }

        // A null ignoreCase means case-insensitive.
        boolean caseInsensitive = ignoreCase == null || ignoreCase;
        // Defaults to 100. Only the upper bound of 500 is enforced, so 800 becomes 500.
        int max = maxResults != null ? maxResults : 100;
        if (max > 500) max = 500;

        // Built before the try block, so an exception from the builder propagates to the caller
        // instead of becoming a failure result.
        String pyScript = SandboxFileSupport.buildSearchScript(pattern, directory, fileExtension, caseInsensitive, max, sessionId);

        try {
            SandboxExecuteResult result = sandboxService.executePythonCode(sessionId, pyScript, null);
            // Any stdout wins over stderr. Output is joined and capped at 50000 characters.
            if (result.getStdout() != null && !result.getStdout().isEmpty()) {
                String output = String.join("\n", result.getStdout());
                if (output.length() > 50000) {
                    output = output.substring(0, 50000) + "\n... [搜索结果过长，已截断，共 " + output.length() + " 字符]";
                }
                return ToolCallResult.success(output);
            }
            // stderr is reported only when stdout is empty.
            if (result.getStderr() != null && !result.getStderr().isEmpty()) {
                return ToolCallResult.failure("搜索执行出错:\n" + String.join("\n", result.getStderr()));
            }
            // Neither stream has content, which is read as no matches.
            return ToolCallResult.success("未找到匹配内容");
        } catch (Exception e) {
            log.error("[SandboxTool] search_files 失败: pattern={}", pattern, e);
            return ToolCallResult.failure("文件搜索失败: " + e.getMessage());
        }
    }

    // ==================== 内部方法 ====================

    /**
     * OSS 直链拉取失败时的服务端中转降级方案。
     * <p>
     * 从文件存储中将文件下载到服务端内存，然后写入沙箱。
     * 适用场景：无可用预签名链接、沙箱内下载失败。
     *
     * @param sessionId   会话 ID
     * @param storageId   文件存储 ID
     * @param sandboxPath 沙箱内目标文件路径
     * @param fileName    文件名
     * @return ToolCallResult.success 如果成功，否则 failure
     */
    private ToolCallResult fetchViaServerFallback(String sessionId, String storageId,
                                                   String sandboxPath, String fileName) {
        try {
            // The whole file is held in server memory before being written to the sandbox.
            byte[] fileBytes = cloudStorageConsumer.download(storageId, null);
            // Null or zero-length content is treated as a failure, so an empty stored file is
            // never written.
            if (fileBytes == null || fileBytes.length == 0) {
                return ToolCallResult.failure("从 OSS 下载的文件内容为空: storageId=" + storageId);
            }
            // Writes to the same target path the direct download would have used.
            sandboxService.writeFileToSandbox(sessionId, sandboxPath, fileBytes);
            String msg = String.format("文件已通过服务端中转下载到沙箱。\nstorageId: %s\n沙箱内路径: %s\n大小: %d 字节",
                    storageId, sandboxPath, fileBytes.length);
            return ToolCallResult.success(msg);
        } catch (Exception ex) {
            // Both routes have now failed. The message tells the model that retrying the same tool
            // is unlikely to help.
            log.error("[SandboxTool] fetch_oss_file 服务端降级也失败: storageId={}", storageId, ex);
            return ToolCallResult.failure("拉取文件失败（OSS 直传和服务端中转均失败）: " + ex.getMessage());
        }
    }

    // ==================== 命令记录 ====================

    private Long beginCommand(String sessionId, String type, String command) {
        // Returns null when no record service exists; callers pass that id on to the finish
        // helpers.
        if (commandRecordService == null) return null;
        // The command text is cut to 2000 characters before being stored.
        return commandRecordService.begin(sessionId, type, SandboxFileSupport.truncate(command, 2000));
    }

    private void finishCommand(Long cmdId, String sessionId, String type, String command,
                               SandboxExecuteResult result, long startTime) {
        // The record is completed only when an id was issued. The command store is written
        // regardless.
        if (commandRecordService != null && cmdId != null) {
            // stdout is limited to 5000 characters and stderr to 2000, in both the record and the
            // history.
            String stdout = result != null && result.getStdout() != null
                    ? SandboxFileSupport.truncate(String.join("\n", result.getStdout()), 5000) : null;
            String stderr = result != null && result.getStderr() != null
                    ? SandboxFileSupport.truncate(String.join("\n", result.getStderr()), 2000) : null;
            // With no result, as for file reads and writes, the status defaults to SUCCESS.
            String status = result != null && result.getStatus() != null ? result.getStatus() : "SUCCESS";
            commandRecordService.completeSuccess(cmdId, stdout, stderr, status,
                    System.currentTimeMillis() - startTime);
        }
        // 同时写入命令历史
        recordCommand(sessionId, type, command, result, startTime);
    }

    /**
     * Error counterpart of finishCommand: it stores the exception message instead of stdout and
     * stderr.
     */
    private void finishCommandError(Long cmdId, String sessionId, String type, String command,
                                    Exception e, long startTime) {
        // completeFailed receives the truncated message and the elapsed time.
        if (commandRecordService != null && cmdId != null) {
            commandRecordService.completeFailed(cmdId,
                    SandboxFileSupport.truncate(e.getMessage(), 2000),
                    System.currentTimeMillis() - startTime);
        }
        // History is written even when no record id exists.
        recordCommandError(sessionId, type, command, e, startTime);
    }

    /**
     * 记录成功的命令执行到命令历史。
     */
    private void recordCommand(String sessionId, String type, String command,
                               SandboxExecuteResult result, long startTime) {
        // A missing store makes history a no-op.
        if (commandStore == null) {
            return;
        }
        try {
            // Common fields are set first. The timestamp marks when the command finished, not when
            // it started.
            SandboxCommandStore.CommandRecord.CommandRecordBuilder builder =
                    SandboxCommandStore.CommandRecord.builder()
                            .type(type)
                            .command(SandboxFileSupport.truncate(command, 2000))
                            .durationMs(System.currentTimeMillis() - startTime)
                            .timestamp(Instant.now());
            // With a result, the sandbox's own stdout, stderr and status are kept.
            if (result != null) {
                builder.stdout(result.getStdout() != null ? SandboxFileSupport.truncate(String.join("\n", result.getStdout()), 5000) : null)
                        .stderr(result.getStderr() != null ? SandboxFileSupport.truncate(String.join("\n", result.getStderr()), 2000) : null)
                        .status(result.getStatus());
            } else {
                // Without a result the status is lowercase "success", while the record service
                // received "SUCCESS" for the same call.
                builder.status("success");
            }
            // Records are grouped by session id.
            commandStore.record(sessionId, builder.build());
        } catch (Exception e) {
            // Any failure while recording is logged at debug and swallowed, so history never
            // changes a tool's result.
            log.debug("[SandboxTool] 命令记录失败（不影响执行）", e);
        }
    }

    /**
     * 记录失败的命令执行到命令历史。
     */
    private void recordCommandError(String sessionId, String type, String command,
                                    Exception e, long startTime) {
        // A missing store makes error history a no-op.
        if (commandStore == null) {
            return;
        }
        try {
            // Failed entries carry the exception message as stderr and the fixed status "failed",
            // with no stdout.
            commandStore.record(sessionId,
                    SandboxCommandStore.CommandRecord.builder()
                            .type(type)
                            .command(SandboxFileSupport.truncate(command, 2000))
                            .stderr(SandboxFileSupport.truncate(e.getMessage(), 2000))
                            .status("failed")
                            .durationMs(System.currentTimeMillis() - startTime)
                            .timestamp(Instant.now())
                            .build());
        } catch (Exception ex) {
            // Swallowed like in recordCommand, so a history failure cannot mask the original
            // error.
            log.debug("[SandboxTool] 命令记录失败（不影响执行）", ex);
        }
    }
}
