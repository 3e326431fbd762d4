/*
 * Serves per-chat-session HTTP endpoints for inspecting sandbox output: listing and reading files,
 * command history, status, single-file and ZIP downloads, and releasing the session. Every handler
 * first hands the chat session id to the access guard, then calls sandboxUnavailable, which
 * returns neutral results whenever no SandboxService bean was injected. File operations go through
 * SandboxService. Command history and counts come from the persisted record service when it
 * reports ready, and from the SandboxCommandStore cache otherwise. Liveness comes from the
 * optional session manager. Sandbox failures are logged and returned as error AjaxResults or as
 * 500 responses with a text body, and a CopilotTaskDeniedException from a handler becomes a 403
 * through handleDenied.
 */
package com.telletro.infra.harness.copilot.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.harness.copilot.persist.CopilotCommandRecordService;
import com.telletro.infra.harness.copilot.service.ICopilotTaskService;
import com.telletro.infra.harness.copilot.tools.sandbox.SandboxFileSupport;
import com.telletro.infra.harness.sandbox.exception.CustomSandboxException;
import com.telletro.infra.harness.sandbox.service.SandboxService;
import com.telletro.infra.harness.sandbox.utils.SandboxCommandStore;
import com.telletro.infra.harness.sandbox.utils.SandboxSessionManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Agent 沙箱执行结果监控接口。
 * （查看命令历史/文件列表/沙箱状态/下载）
 *
 * <p>沙箱为可选能力：开启后注入 {@link SandboxService}；
 * 未开启时接口降级为"空结果，不报错"。
 *
 * <p>每个接口先经 {@link CopilotTaskAccessGuard#requireTask(String)} 鉴权。
 */
@Slf4j
@Api(tags = "沙箱监控")
@RestController
@RequestMapping("/api/copilot/sandbox")
public class CopilotSandboxController {

    // 文件读取字符上限（防止超大文件撑爆前端）
    private static final int READ_FILE_MAX_CHARS = 100_000;

    // 沙箱能力可选（telletro.sandbox.enabled 未开启时 Bean 不存在，此处为 null）
    @Autowired(required = false)
    private SandboxService sandboxService;

    /**
     * Required, unlike sandboxService, so the command-history fallback works even when the sandbox
     * is switched off.
     */
    @Autowired
    private SandboxCommandStore commandStore;

    /**
     * Optional and may be null; getStatus reports 0 active sessions and not alive in that case
     * instead of failing.
     */
    @Autowired(required = false)
    private SandboxSessionManager sessionManager;

    @Autowired
    private ICopilotTaskService agentTaskService;

    @Autowired
    private CopilotCommandRecordService commandRecordService;

    @Autowired
    private CopilotTaskAccessGuard accessGuard;

    // ================================================================
    // 接口 1：获取沙箱文件列表
    // ================================================================
    @ApiOperation("获取沙箱文件列表")
    @GetMapping("/{chatSessionId}/files")
    public AjaxResult listFiles(@PathVariable String chatSessionId) {
        // The guard runs before the availability check, so a caller who is denied gets the denial
        // even when the sandbox is off.
        accessGuard.requireTask(chatSessionId);
        // With no sandbox the client gets an empty list, which looks the same as a session that
        // has no files yet.
        if (sandboxUnavailable("listFiles", chatSessionId)) {
            return AjaxResult.success(List.of());
        }
        try {
            // A null second argument is passed, so the sandbox service decides which directory to
            // list.
            List<Map<String, Object>> files = sandboxService.getSandboxFileDetails(chatSessionId, null);
            return AjaxResult.success(files);
        } catch (CustomSandboxException e) {
            // 目录不存在 / 会话初始化期间目录尚未建立 → 返回空列表
            String msg = e.getMessage() != null ? e.getMessage() : "";
            // A missing directory is recognised only by these substrings in the message, so a
            // message worded differently falls through to the error response.
            if (msg.contains("no such file") || msg.contains("not exist") || msg.contains("not found")) {
                return AjaxResult.success(List.of());
            }
            log.warn("[SandboxMonitor] 获取文件列表失败: sessionId={}", chatSessionId, e);
            return AjaxResult.error("获取文件列表失败: " + msg);
        } catch (Exception e) {
            // Same substring test for exceptions outside CustomSandboxException, so a missing
            // directory reported through another exception type also gives an empty list.
            String msg = e.getMessage() != null ? e.getMessage() : "";
            if (msg.contains("no such file") || msg.contains("not exist") || msg.contains("not found")) {
                return AjaxResult.success(List.of());
            }
            log.warn("[SandboxMonitor] 获取文件列表失败: sessionId={}", chatSessionId, e);
            return AjaxResult.error("获取文件列表失败: " + msg);
        }
    }

    // ================================================================
    // 接口 2：读取沙箱文件内容（防止超大文件，最多 100000 字符）
    // ================================================================
    @ApiOperation("读取沙箱文件内容")
    @GetMapping("/{chatSessionId}/file")
    public AjaxResult readFile(@PathVariable String chatSessionId,
                               @RequestParam String path,
                               @RequestParam(defaultValue = "UTF-8") String encoding) {
        accessGuard.requireTask(chatSessionId);
        // The fallback keeps the same four keys as a real read, so the front end can render it
        // without a special case.
        if (sandboxUnavailable("readFile", chatSessionId)) {
            Map<String, Object> result = new HashMap<>();
            result.put("path", path);
            result.put("content", "");
            result.put("truncated", false);
            result.put("charLimit", READ_FILE_MAX_CHARS);
            return AjaxResult.success(result);
        }
        try {
            // The encoding request parameter is passed through unchanged and defaults to UTF-8.
            String content = sandboxService.readFileFromSandbox(chatSessionId, path, encoding);

            // 超长截断
            boolean truncated = content.length() > READ_FILE_MAX_CHARS;
            // Example: a 150,000-character file keeps its first 100,000 characters plus the marker
            // and reports truncated=true; a file of exactly 100,000 characters is returned whole.
            if (truncated) {
                content = content.substring(0, READ_FILE_MAX_CHARS) + "\n... [文件过长，已截断]";
            }

            // charLimit is always included so the client can show the limit next to a truncated
            // file.
            Map<String, Object> result = new HashMap<>();
            result.put("path", path);
            result.put("content", content);
            result.put("truncated", truncated);
            result.put("charLimit", READ_FILE_MAX_CHARS);
            return AjaxResult.success(result);
        } catch (CustomSandboxException e) {
            log.warn("[SandboxMonitor] 读取文件失败: sessionId={}, path={}", chatSessionId, path, e);
            return AjaxResult.error("读取文件失败: " + e.getMessage());
        } catch (Exception e) {
            log.warn("[SandboxMonitor] 读取文件失败: sessionId={}, path={}", chatSessionId, path, e);
            return AjaxResult.error("读取文件失败: " + e.getMessage());
        }
    }

    // ================================================================
    // 接口 3：获取命令执行历史
    // ================================================================
    @ApiOperation("获取命令执行历史")
    @GetMapping("/{chatSessionId}/commands")
    public AjaxResult getCommands(@PathVariable String chatSessionId) {
        // History is not gated on sandboxUnavailable, so recorded commands stay visible even when
        // the sandbox is off.
        accessGuard.requireTask(chatSessionId);
        // 优先从持久化记录读取，降级到命令缓存
        if (commandRecordService.isReady()) {
            // When the record service is ready the cache is never consulted, so commands that
            // exist only in the cache are not returned.
            return AjaxResult.success(commandRecordService.list(chatSessionId));
        }
        // Fallback when persistence is not ready; the list elements are
        // SandboxCommandStore.CommandRecord rather than persisted records, so the JSON shape can
        // differ between the two paths.
        List<SandboxCommandStore.CommandRecord> commands = commandStore.getCommands(chatSessionId);
        return AjaxResult.success(commands);
    }

    // ================================================================
    // 接口 4：获取沙箱状态（是否存活等）
    // ================================================================
    @ApiOperation("获取沙箱状态")
    @GetMapping("/{chatSessionId}/status")
    public AjaxResult getStatus(@PathVariable String chatSessionId) {
        // Status works without SandboxService; only the session-manager fields depend on an
        // optional bean.
        accessGuard.requireTask(chatSessionId);
        Map<String, Object> status = new HashMap<>();
        status.put("chatSessionId", chatSessionId);
        // 优先从持久化记录读取命令数量，降级到命令缓存
        long commandCount = commandRecordService.isReady()
                ? commandRecordService.count(chatSessionId)
                : commandStore.getCommandCount(chatSessionId);
        status.put("commandCount", commandCount);
        // activeSessions counts every session the manager holds, not just this chat's.
        status.put("activeSessions", sessionManager != null ? sessionManager.getActiveSessionCount() : 0);
        // The null check comes first, so alive is false rather than an error when there is no
        // session manager.
        status.put("alive", sessionManager != null && sessionManager.hasActiveSession(chatSessionId));
        return AjaxResult.success(status);
    }

    // ================================================================
    // 接口 5：下载沙箱内单个文件
    // ================================================================
    @SneakyThrows
    @ApiOperation("下载沙箱文件")
    @GetMapping("/{chatSessionId}/file/download")
    public ResponseEntity<byte[]> downloadFile(@PathVariable String chatSessionId,
                                               @RequestParam String path) {
        accessGuard.requireTask(chatSessionId);
        // The blank-path check comes after this, so with the sandbox off even an empty path gets
        // 404 rather than 400.
        if (sandboxUnavailable("downloadFile", chatSessionId)) {
            return ResponseEntity.notFound().build();
        }
        // A path made only of whitespace is rejected here with 400 and a UTF-8 text body before
        // the sandbox is called.
        if (path == null || path.trim().isEmpty()) {
            return ResponseEntity.badRequest()
                    .body("文件路径不能为空".getBytes(StandardCharsets.UTF_8));
        }

        try {
            // Only CustomSandboxException is caught below; any other exception, checked ones
            // included, escapes through @SneakyThrows to the framework.
            byte[] fileContent = sandboxService.downloadFileFromSandbox(chatSessionId, path);

            // 从路径中提取纯文件名
            String fileName = Paths.get(path).getFileName().toString();

            // 下载响应头：支持中文文件名（UTF-8 编码）
            String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8)
                    .replace("+", "%20");

            // URLEncoder encodes a space as '+', which the replace above turns into %20; for
            // example "my report.txt" becomes my%20report.txt, sent as both the plain filename and
            // the UTF-8 filename* value.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            "attachment; filename=\"" + encodedFileName + "\"; filename*=UTF-8''" + encodedFileName)
                    .header(HttpHeaders.CONTENT_TYPE, SandboxFileSupport.guessMimeType(fileName))
                    .header(HttpHeaders.CONTENT_LENGTH, String.valueOf(fileContent.length))
                    .body(fileContent);

        } catch (CustomSandboxException e) {
            // The error body is plain UTF-8 text, not an AjaxResult, because this endpoint returns
            // raw bytes.
            log.error("[SandboxMonitor] 下载文件失败: sessionId={}, path={}", chatSessionId, path, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(("下载失败：" + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ================================================================
    // 接口 6：下载全部沙箱文件（打包为 ZIP）
    // ================================================================
    @SneakyThrows
    @ApiOperation("下载全部沙箱文件（ZIP）")
    @GetMapping("/{chatSessionId}/files/download-all")
    public ResponseEntity<byte[]> downloadAllFiles(@PathVariable String chatSessionId) {
        accessGuard.requireTask(chatSessionId);
        if (sandboxUnavailable("downloadAllFiles", chatSessionId)) {
            return ResponseEntity.notFound().build();
        }

        try {
            // The ZIP is built fully in memory before the response is written, and unlike the
            // single-file download no Content-Length header is set.
            byte[] zipContent = sandboxService.downloadAllFilesAsZip(chatSessionId);
            // The name is the session id, "_files_", a 14-digit server-local timestamp to the
            // second, and ".zip"; the session id is inserted into the header as is, without
            // encoding.
            String zipFileName = chatSessionId + "_files_" +
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".zip";

            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + zipFileName + "\"")
                    .header(HttpHeaders.CONTENT_TYPE, "application/zip")
                    .body(zipContent);

        } catch (CustomSandboxException e) {
            log.error("[SandboxMonitor] 压缩下载失败: sessionId={}", chatSessionId, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(("压缩失败：" + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // IOException is caught separately so a failure to build the archive gets its own
            // message; other unchecked failures propagate.
            log.error("[SandboxMonitor] 创建 ZIP 包失败: sessionId={}", chatSessionId, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(("创建 ZIP 包失败：" + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ================================================================
    // 接口 7：释放沙箱会话
    // ================================================================
    @ApiOperation("释放沙箱会话")
    @DeleteMapping("/{chatSessionId}/session")
    public AjaxResult releaseSession(@PathVariable String chatSessionId) {
        accessGuard.requireTask(chatSessionId);
        // Releasing without a sandbox is reported as success, so clients can call this without
        // checking whether the sandbox is enabled.
        if (sandboxUnavailable("releaseSession", chatSessionId)) {
            return AjaxResult.success();
        }
        // 执行中的会话不释放
        agentTaskService.releaseSandboxSessionIfNotRunning(chatSessionId);
        // Success is returned whether or not the task service actually released the session.
        return AjaxResult.success();
    }

    // ================================================================
    // 鉴权拒绝：统一返回 403 + 业务文案
    // ================================================================

    @ExceptionHandler(CopilotTaskDeniedException.class)
    public ResponseEntity<AjaxResult> handleDenied(CopilotTaskDeniedException e) {
        // Applies only to handlers of this controller; the exception message becomes the
        // AjaxResult error text.
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .contentType(MediaType.APPLICATION_JSON)
                .body(AjaxResult.error(e.getMessage()));
    }

    /** 沙箱未启用时的统一降级判断 */
    private boolean sandboxUnavailable(String endpoint, String chatSessionId) {
        // The only signal used is whether the bean was injected; a present but broken service
        // still counts as available.
        if (sandboxService != null) {
            return false;
        }
        log.debug("[SandboxMonitor] 沙箱未开启（telletro.sandbox.enabled=false），{} 降级为空结果: sessionId={}", endpoint, chatSessionId);
        return true;
    }
}
