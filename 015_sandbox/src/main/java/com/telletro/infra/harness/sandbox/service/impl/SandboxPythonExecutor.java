/*
 * Runs a submitted Python snippet inside the chat session's sandbox and reports that sandbox's
 * Python environment. executePythonCode validates the id and the code, and hands any attached
 * files to SandboxFileWriter. It then writes the code as a timestamp-named script under the
 * session's script folder and runs it with python3 through SandboxSessionHolder. Its stdout,
 * stderr and error are mapped into SandboxExecuteResult. getSandboxEnvInfo runs python3 --version
 * and pip3 list against the same reused sandbox. Both methods translate failures into
 * CustomSandboxException, with SANDBOX_007 for execution and SANDBOX_006 for environment info.
 */
package com.telletro.infra.harness.sandbox.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.opensandbox.sandbox.Sandbox;
import com.alibaba.opensandbox.sandbox.domain.exceptions.SandboxException;
import com.alibaba.opensandbox.sandbox.domain.models.execd.executions.Execution;
import com.alibaba.opensandbox.sandbox.domain.models.execd.executions.OutputMessage;
import com.alibaba.opensandbox.sandbox.domain.models.execd.filesystem.WriteEntry;
import com.telletro.infra.harness.sandbox.dto.FileUploadResult;
import com.telletro.infra.harness.sandbox.dto.SandboxEnvInfo;
import com.telletro.infra.harness.sandbox.dto.SandboxExecuteResult;
import com.telletro.infra.harness.sandbox.exception.CustomSandboxException;
import com.telletro.infra.harness.sandbox.utils.SandboxConnectionUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * 沙箱Python执行器
 * <p>
 * 专门负责在沙箱中执行 Python 代码，
 * 并处理代码写入、命令执行、结果收集、环境信息获取等操作。
 * 路径校验由 SandboxSessionGuard 统一执行，会话管理由 SandboxSessionHolder 统一委托，
 * 文件上传由 SandboxFileWriter 统一委托。
 * </p>
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "telletro.sandbox.enabled", havingValue = "true", matchIfMissing = false)
public class SandboxPythonExecutor {

    /**
     * Provides the reused per-session sandbox and the command runner used for both the script and
     * the environment probes.
     */
    @Autowired
    private SandboxSessionHolder sessionHolder;

    @Autowired
    private SandboxSessionGuard sessionGuard;

    /**
     * Reused for attached files, so those uploads follow the same name stripping and path checks
     * as direct uploads.
     */
    @Autowired
    private SandboxFileWriter fileWriter;

    /**
     * Source of the sandbox image name reported by getSandboxEnvInfo.
     */
    @Autowired
    private SandboxConnectionUtils sandboxConnectionUtils;

    /** 沙箱超时分钟 */
    @Value("${telletro.sandbox.timeout:5}")
    private Integer sandboxTimeout;

    /**
     * 在沙箱中执行Python代码
     * <p>
     * 该方法执行以下操作：
     * 1. 获取或创建沙箱实例（同会话复用）
     * 2. 上传Python代码和相关文件到沙箱会话专属目录
     * 3. 执行Python代码并收集结果
     *
     * @param chatSessionId 会话ID，不能为null或空
     * @param pythonCode Python代码内容，不能为null或空
     * @param files 可选的上传文件数组
     * @return 包含执行结果的 SandboxExecuteResult 对象
     * @throws CustomSandboxException 执行失败时抛出
     * @throws IOException 文件读取失败时抛出
     */
    public SandboxExecuteResult executePythonCode(String chatSessionId, String pythonCode,
                                                  MultipartFile[] files)
            throws CustomSandboxException, IOException {
        // Timing starts before validation and upload, so executionTimeMillis covers uploading,
        // writing and running, not just the script itself.
        long startTime = System.currentTimeMillis();
        SandboxExecuteResult result = new SandboxExecuteResult();

        sessionGuard.validateSessionId(chatSessionId);

        // Only null and empty code are rejected; whitespace-only code passes and is written and
        // run.
        if (pythonCode == null || pythonCode.isEmpty()) {
            throw CustomSandboxException.of("SANDBOX_002", "INVALID_PARAM", "Python代码不能为空");
        }

        try {
            // 同会话复用已有沙箱
            Sandbox sandbox = sessionHolder.getOrCreateSession(chatSessionId);
            String sessionSandboxDir = sessionGuard.getSessionSandboxDir(chatSessionId);

            // 1. 如果有上传文件，先上传到会话目录
            if (files != null && files.length > 0) {
                // The upload's own status is stored as is, so a PARTIAL_SUCCESS upload does not
                // stop execution. An exception thrown by the upload is rewrapped by the generic
                // handler below as SANDBOX_007 with detail code EXECUTE_ERROR.
                FileUploadResult fileUploadResult = fileWriter.uploadFilesToSandbox(chatSessionId, files);
                result.setFileUploadResult(fileUploadResult);
            }

            // 2. 生成带时间戳的唯一Python文件名
            String pythonFileName = generateUniquePythonFileName(chatSessionId);
            // Scripts go under the session's script folder, for example <session dir>/script/
            // followed by 17 timestamp digits and .py. They are not deleted after running, so
            // earlier scripts remain in the session.
            String pythonFilePath = sessionSandboxDir + "/script/" + pythonFileName;

            // 3. 校验并写入Python代码文件
            String sanitizedPythonPath = sessionGuard.validateAndGetSanitizedPath(
                    chatSessionId, pythonFilePath);

            // The code is encoded as UTF-8, so non-ASCII source text reaches python3 unchanged.
            WriteEntry writeEntry = WriteEntry.builder()
                    .path(sanitizedPythonPath)
                    .data(pythonCode.getBytes(StandardCharsets.UTF_8))
                    .mode(SandboxFileWriter.FILE_MODE)
                    .build();
            sandbox.files().write(Collections.singletonList(writeEntry));
            log.debug("Python文件已写入沙箱会话目录：{}", sanitizedPythonPath);

            // 4. 执行Python文件
            String executeCommand = String.format("python3 %s", sanitizedPythonPath);
            log.info("执行Python命令：{}", executeCommand);
            // The command runs through SandboxSessionHolder rather than through the sandbox's
            // commands() directly, as do the environment probes below.
            Execution execution = sessionHolder.executeCommand(sandbox, chatSessionId, executeCommand);

            // 5. 收集执行结果
            List<String> stdout = execution.getLogs().getStdout().stream()
                    .map(OutputMessage::getText)
                    .collect(Collectors.toList());
            List<String> stderr = execution.getLogs().getStderr().stream()
                    .map(OutputMessage::getText)
                    .collect(Collectors.toList());

            result.setStdout(stdout);
            result.setStderr(stderr);
            result.setExecutionTimeMillis(System.currentTimeMillis() - startTime);
            result.setPythonFileName(pythonFileName);

            // 判断执行状态
            if (execution.getError() != null) {
                result.setStatus("FAILED");
                result.setExceptionMessage(execution.getError().getValue());
                // The traceback is serialized with fastjson into a JSON string.
                result.setExceptionTraceback(
                        JSONObject.toJSONString(execution.getError().getTraceback()));
            } else {
                result.setStatus("SUCCESS");
            }

            return result;
        } catch (SandboxException e) {
            log.error("沙箱执行异常[{}]：{}", e.getError().getCode(), e.getError().getMessage(), e);
            result.setStatus("FAILED");
            result.setExceptionMessage(e.getError().getMessage());
            result.setExceptionTraceback(e.getError().getCode() + ":" + e.getError().getMessage());
            result.setExecutionTimeMillis(System.currentTimeMillis() - startTime);
            // SDK errors keep their own code as the detail code under business code SANDBOX_007.
            throw CustomSandboxException.of("SANDBOX_007",
                    e.getError().getCode(),
                    "执行Python代码失败：" + e.getError().getMessage(), e);
        } catch (Exception e) {
            CustomSandboxException ex = CustomSandboxException.of("SANDBOX_007",
                    "EXECUTE_ERROR",
                    "执行Python代码失败：" + e.getMessage(), e);
            log.error("执行Python代码失败[{}]：{}", ex.getBusinessCode(), ex.getMessage(), ex);
            result.setStatus("FAILED");
            result.setExceptionMessage(ex.getMessage());
            result.setExceptionTraceback(ex.getBusinessCode() + ":" + ex.getError().getMessage());
            result.setExecutionTimeMillis(System.currentTimeMillis() - startTime);
            throw ex;
        }
    }

    /**
     * 获取沙箱会话Python环境信息
     * <p>
     * 该方法执行以下操作：
     * 1. 获取或创建沙箱实例（同会话复用）
     * 2. 获取Python版本、已安装Python包等环境信息
     *
     * @param chatSessionId 会话ID，不能为null或空
     * @return SandboxEnvInfo 对象（包含Python版本、已安装Python包等信息）
     * @throws CustomSandboxException 获取环境信息失败时抛出
     */
    public SandboxEnvInfo getSandboxEnvInfo(String chatSessionId) throws CustomSandboxException {
        sessionGuard.validateSessionId(chatSessionId);

        try {
            Sandbox sandbox = sessionHolder.getOrCreateSession(chatSessionId);

            // 1. 获取Python版本（通过getLogs()获取输出）
            Execution pythonVersionExec = sessionHolder.executeCommand(
                    sandbox, chatSessionId, "python3 --version");
            // Only the first stdout line is used, trimmed. With no stdout, the version falls back
            // to 未知版本.
            String pythonVersion = pythonVersionExec.getLogs().getStdout().stream()
                    .map(log -> log.getText().trim())
                    .findFirst()
                    .orElse("未知版本");

            // 2. 获取已安装Python包列表（通过getLogs()获取输出）
            Execution pipListExec = sessionHolder.executeCommand(
                    sandbox, chatSessionId, "pip3 list --format=freeze");
            // Each non-blank stdout line is one package in pip's freeze form, name==version.
            List<String> installedPackages = pipListExec.getLogs().getStdout().stream()
                    .map(log -> log.getText().trim())
                    .filter(line -> !line.isEmpty())
                    .collect(Collectors.toList());

            // 3. 获取沙箱超时时间
            Duration SANDBOX_TIMEOUT = Duration.ofMinutes(sandboxTimeout);

            // 4. 构建环境信息对象
            return new SandboxEnvInfo(
                    pythonVersion,
                    installedPackages,
                    sandboxConnectionUtils.getSandboxImage(),
                    sandbox.getId().toString(),
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                    (int) SANDBOX_TIMEOUT.toMinutes()
            );
        } catch (SandboxException e) {
            throw CustomSandboxException.of("SANDBOX_006",
                    e.getError().getCode(),
                    "获取环境信息失败：" + e.getError().getMessage(), e);
        } catch (Exception e) {
            // Other failures get the fixed detail code GET_ENV_INFO_ERROR and are logged with the
            // session id before being thrown.
            CustomSandboxException ex = CustomSandboxException.of("SANDBOX_006",
                    "GET_ENV_INFO_ERROR",
                    "获取环境信息失败：" + e.getMessage(), e);
            log.error("获取沙箱环境信息失败[{}]，会话ID：{}", ex.getBusinessCode(), chatSessionId, ex);
            throw ex;
        }
    }

    /**
     * 生成带时间戳的Python文件名
     * <p>
     * 格式：yyyyMMddHHmmssSSS.py（毫秒级时间戳）
     *
     * @param chatSessionId 会话ID，用于校验
     * @return 生成的Python文件名（含.py后缀）
     * @throws CustomSandboxException 会话ID校验失败时抛出
     */
    private String generateUniquePythonFileName(String chatSessionId)
            throws CustomSandboxException {
        // Repeats the id check already done by the caller. The name is the current local time to
        // the millisecond, 17 digits plus .py, so scripts sort by creation time.
        sessionGuard.validateSessionId(chatSessionId);

        // 1. 生成毫秒级时间戳
        String timestamp = LocalDateTime.now()
               .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));

        // 2. 组合文件名
        return String.format("%s.py", timestamp);
    }

}
