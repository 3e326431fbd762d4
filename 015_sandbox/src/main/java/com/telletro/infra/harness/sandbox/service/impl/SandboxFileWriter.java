/*
 * Puts content into a chat session's own sandbox directory in four ways: a batch upload of
 * multipart files, a single byte write, extraction of a zip archive, and clearing that directory.
 * Each public method checks the session id with SandboxSessionGuard and passes every target path
 * through the guard's validateAndGetSanitizedPath. It takes the sandbox from SandboxSessionHolder,
 * which reuses the one bound to the session or creates it. File bytes go through the SDK's
 * files().write, while directory creation and extraction run as shell commands. SDK errors are
 * rethrown as CustomSandboxException, carrying a SANDBOX_xxx business code and the SDK's own error
 * code.
 */
package com.telletro.infra.harness.sandbox.service.impl;

import com.alibaba.opensandbox.sandbox.Sandbox;
import com.alibaba.opensandbox.sandbox.domain.exceptions.SandboxException;
import com.alibaba.opensandbox.sandbox.domain.models.execd.executions.Execution;
import com.alibaba.opensandbox.sandbox.domain.models.execd.executions.RunCommandRequest;
import com.alibaba.opensandbox.sandbox.domain.models.execd.filesystem.WriteEntry;
import com.telletro.infra.harness.sandbox.dto.FileUploadResult;
import com.telletro.infra.harness.sandbox.exception.CustomSandboxException;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * 沙箱文件写入组件
 * <p>
 * 专门负责将文件写入沙箱。
 * 通过委托 SandboxSessionGuard 校验路径、SandboxSessionHolder 管理会话实例，
 * 保证文件只能进入沙箱会话自己的目录树。
 * </p>
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "telletro.sandbox.enabled", havingValue = "true", matchIfMissing = false)
public class SandboxFileWriter {

    /* 文件默认权限 */
    public static final int FILE_MODE = 644;

    @Autowired
    private SandboxSessionHolder sessionHolder;

    @Autowired
    private SandboxSessionGuard sessionGuard;

    /**
     * Used only to list the session directory after an upload, so the caller sees the resulting
     * tree.
     */
    @Autowired
    private SandboxFileReader fileReader;

    /**
     * 上传文件到沙箱
     * <p>
     * 校验所有待上传文件路径必须落在会话目录下，防止越权写入。
     * 上传过程中会自动获取或创建会话。
     * </p>
     *
     * @param chatSessionId 会话ID
     * @param files 上传的文件数组，为null或空时直接返回成功结果
     * @return 文件上传结果对象
     * @throws CustomSandboxException 文件上传失败时抛出
     * @throws IOException 文件读取失败时抛出
     */
    public FileUploadResult uploadFilesToSandbox(String chatSessionId, MultipartFile[] files)
            throws CustomSandboxException, IOException {
        long startTime = System.currentTimeMillis();
        FileUploadResult result = new FileUploadResult();
        List<String> uploadedPaths = new ArrayList<>();
        List<String> failedFiles = new ArrayList<>();

        // The session id is checked before the empty-input shortcut, so an invalid id fails even
        // when no files are sent.
        sessionGuard.validateSessionId(chatSessionId);

        // No files counts as success: nothing is written, the time is reported as 0, and the
        // current directory listing is still returned.
        if (files == null || files.length == 0) {
            result.setUploadStatus("SUCCESS");
            result.setUploadedFilePaths(Collections.emptyList());
            result.setFailedFiles(Collections.emptyList());
            result.setFileDirectoryList(fileReader.getSandboxFileList(chatSessionId, null));
            result.setUploadTimeMillis(0L);
            return result;
        }

        try {
            // 同会话复用已有沙箱
            Sandbox sandbox = sessionHolder.getOrCreateSession(chatSessionId);
            String sessionSandboxDir = sessionGuard.getSessionSandboxDir(chatSessionId);

            // 构建文件写入条目列表（批量上传）
            List<WriteEntry> writeEntries = new ArrayList<>();
            // Each file is handled in its own try block, so an unreadable or rejected file is
            // recorded in failedFiles and the loop moves on to the next.
            for (MultipartFile file : files) {
                try {
                    if (file.isEmpty()) {
                        failedFiles.add(file.getOriginalFilename() + " - 文件为空");
                        continue;
                    }

                    // 校验文件名，防止目录遍历攻击
                    String fileName = file.getOriginalFilename();
                    if (fileName == null || fileName.isEmpty()) {
                        failedFiles.add("未知文件 - 文件名为空");
                        continue;
                    }

                    // 使用 Paths.get().getFileName() 防止目录遍历攻击
                    String sanitizedFileName = Paths.get(fileName).getFileName().toString();
                    // Two uploads sharing a base name, such as a/x.txt and b/x.txt, map to the
                    // same target path; only the first is queued and the later one is marked as
                    // failed. If the guard throws on this path, the per-file catch marks only this
                    // file as failed.
                    String sandboxFilePath = sessionSandboxDir + "/" + sanitizedFileName;

                    // 二次校验：确保文件路径在会话目录内
                    String finalFilePath = sessionGuard.validateAndGetSanitizedPath(
                            chatSessionId, sandboxFilePath);
                    if (uploadedPaths.contains(finalFilePath)) {
                        failedFiles.add(fileName + " - 同名文件已存在");
                        continue;
                    }

                    // getBytes loads the whole file into memory, and its IOException is caught per
                    // file. The path is added to uploadedPaths as soon as the entry is queued,
                    // before anything is written.
                    WriteEntry entry = WriteEntry.builder()
                            .path(finalFilePath)
                            .data(file.getBytes())
                            .mode(FILE_MODE)
                            .build();
                    writeEntries.add(entry);
                    uploadedPaths.add(finalFilePath);
                } catch (Exception e) {
                    String errorMsg = (file.getOriginalFilename() != null ? file.getOriginalFilename() : "未知文件")
                            + " - " + e.getMessage();
                    failedFiles.add(errorMsg);
                    log.error("上传文件失败：{}", errorMsg, e);
                }
            }

            // 批量写入文件到沙箱
            if (!writeEntries.isEmpty()) {
                // All queued entries go out in a single SDK call. A SandboxException here fails
                // the whole upload with SANDBOX_003, even though every file passed its own checks.
                sandbox.files().write(writeEntries);
            }

            // 获取沙箱文件目录列表
            List<String> fileList = fileReader.getSandboxFileList(chatSessionId, null);

            // 构建上传结果
            String uploadStatus = failedFiles.isEmpty() ? "SUCCESS" : "PARTIAL_SUCCESS";
            // Any failed file gives PARTIAL_SUCCESS, even when none succeeded. For example, two
            // empty files produce an empty write list, two failedFiles entries and the status
            // PARTIAL_SUCCESS.
            result.setUploadStatus(uploadStatus);
            result.setUploadedFilePaths(uploadedPaths);
            result.setFailedFiles(failedFiles);
            result.setFileDirectoryList(fileList);
            result.setUploadTimeMillis(System.currentTimeMillis() - startTime);

            return result;
        } catch (SandboxException e) {
            log.error("沙箱文件上传异常[{}]：{}", e.getError().getCode(), e.getError().getMessage(), e);
            result.setUploadStatus("FAILED");
            result.setUploadedFilePaths(uploadedPaths);
            result.setFailedFiles(Collections.singletonList(e.getError().getMessage()));
            result.setUploadTimeMillis(System.currentTimeMillis() - startTime);
            throw CustomSandboxException.of("SANDBOX_003",
                    e.getError().getCode(),
                    "文件上传失败：" + e.getError().getMessage(), e);
        } catch (Exception e) {
            // Any other exception raised outside the per-file loop is wrapped with the fixed
            // detail code UPLOAD_ERROR and the original message.
            CustomSandboxException ex = CustomSandboxException.of("SANDBOX_003",
                    "UPLOAD_ERROR",
                    "文件上传失败：" + e.getMessage(), e);
            log.error("文件上传失败[{}]：{}", ex.getBusinessCode(), ex.getMessage(), ex);
            result.setUploadStatus("FAILED");
            result.setUploadedFilePaths(uploadedPaths);
            result.setFailedFiles(Collections.singletonList(ex.getMessage()));
            result.setUploadTimeMillis(System.currentTimeMillis() - startTime);
            throw ex;
        }
    }

    /**
     * 将文件内容写入沙箱指定路径
     * <p>
     * 将二进制内容写入沙箱，同时会确保父目录存在。
     * 路径校验由 SandboxSessionGuard 统一执行，防止越权写入。
     * </p>
     *
     * @param chatSessionId 会话ID
     * @param sandboxPath   沙箱中的目标文件路径（需在会话目录下）
     * @param content       文件二进制内容（不能为null）
     * @throws CustomSandboxException 写入失败时抛出
     */
    public void writeFileToSandbox(String chatSessionId, String sandboxPath, byte[] content)
            throws CustomSandboxException {
        // Both the session id and the path are checked before a sandbox is obtained, so a
        // rejection from either happens before any session is created.
        sessionGuard.validateSessionId(chatSessionId);
        String sanitizedPath = sessionGuard.validateAndGetSanitizedPath(chatSessionId, sandboxPath);

        try {
            Sandbox sandbox = sessionHolder.getOrCreateSession(chatSessionId);

            // 确保文件所在的父目录存在
            String parentDir = sanitizedPath.substring(0, sanitizedPath.lastIndexOf('/'));
            if (!parentDir.isEmpty()) {
                sandbox.commands().run(RunCommandRequest.builder()
                        .command("mkdir -p " + parentDir)
                        .build());
            }

            // 通过沙箱 SDK 写入文件内容
            sandbox.files().write(List.of(WriteEntry.builder()
                    .path(sanitizedPath)
                    .data(content)
                    .mode(FILE_MODE)
                    .build()));

            log.info("文件已写入沙箱: sessionId={}, path={}, size={}",
                    chatSessionId, sanitizedPath, content.length);
        } catch (SandboxException e) {
            throw CustomSandboxException.of("SANDBOX_009",
                    e.getError().getCode(),
                    "写入沙箱文件失败：" + e.getError().getMessage(), e);
        }
    }

    /**
     * 将 zip 文件内容解压到沙箱目标目录
     * <p>
     * 压缩包在沙箱内直接解压到 targetDir。
     * </p>
     *
     * @param chatSessionId 会话ID
     * @param zipBytes      zip 文件二进制内容
     * @param targetDir     沙箱中的目标目录路径（不能为 null 或空）
     * @throws CustomSandboxException 解压失败时抛出
     */
    public void extractZipIntoSandbox(String chatSessionId, byte[] zipBytes, String targetDir)
            throws CustomSandboxException {
        sessionGuard.validateSessionId(chatSessionId);

        // A null or empty archive returns before the target is checked or a sandbox is obtained,
        // so nothing happens and no error is raised.
        if (zipBytes == null || zipBytes.length == 0) {
            log.debug("extractZipIntoSandbox 跳过：zip 字节为空, sessionId={}", chatSessionId);
            return;
        }

        if (targetDir == null || targetDir.isEmpty()) {
            throw CustomSandboxException.of("SANDBOX_009",
                    "INVALID_PARAM", "解压目标目录不能为空");
        }

        String safeTargetDir = sessionGuard.validateAndGetSanitizedPath(chatSessionId, targetDir);

        try {
            Sandbox sandbox = sessionHolder.getOrCreateSession(chatSessionId);
            String sessionSandboxDir = sessionGuard.getSessionSandboxDir(chatSessionId);

            // The random UUID gives every call its own temporary archive under .skill_tmp, so
            // concurrent extractions in one session do not overwrite each other's zip.
            String tempZipPath = sessionSandboxDir + "/.skill_tmp/"
                    + UUID.randomUUID() + ".zip";
            String safeZipPath = sessionGuard.validateAndGetSanitizedPath(chatSessionId, tempZipPath);
            String zipParentDir = safeZipPath.substring(0, safeZipPath.lastIndexOf('/'));

            // One mkdir creates both the temporary folder and the target up front, so the zip has
            // a parent directory and the extraction has a destination.
            sandbox.commands().run(RunCommandRequest.builder()
                    .command("mkdir -p " + zipParentDir + " " + safeTargetDir)
                    .build());

            sandbox.files().write(List.of(WriteEntry.builder()
                    .path(safeZipPath)
                    .data(zipBytes)
                    .mode(FILE_MODE)
                    .build()));

            // Python's built-in zipfile module does the extraction, so no unzip binary is needed
            // in the image. Because of &&, the temporary zip is removed only when extraction exits
            // with status 0; otherwise it is left under .skill_tmp and the call fails.
            String extractCommand = "python3 -m zipfile -e " + safeZipPath + " " + safeTargetDir
                    + " && rm -f " + safeZipPath;
            Execution extraction = sandbox.commands().run(RunCommandRequest.builder()
                    .command(extractCommand)
                    .build());
            if (extraction.getError() != null) {
                throw CustomSandboxException.of("SANDBOX_009",
                        "EXTRACT_ERROR", "解压命令失败：" + extraction.getError().getTraceback());
            }

            log.info("Skill zip 已解压到沙箱: sessionId={}, targetDir={}, zipSize={}",
                    chatSessionId, safeTargetDir, zipBytes.length);
        } catch (SandboxException e) {
            throw CustomSandboxException.of("SANDBOX_009",
                    e.getError().getCode(),
                    "解压 zip 到沙箱失败：" + e.getError().getMessage(), e);
        }
    }

    /**
     * 清理沙箱中的会话目录下的文件
     * <p>
     * 仅创建/获取会话后清空其专属目录，不销毁沙箱。
     * </p>
     *
     * @param chatSessionId 会话ID
     * @return 清理成功返回true
     * @throws CustomSandboxException 清理失败时抛出
     */
    public boolean cleanSandboxFiles(String chatSessionId) throws CustomSandboxException {
        // Cleaning a session that has no sandbox yet creates one first, because getOrCreateSession
        // is used rather than a plain lookup.
        sessionGuard.validateSessionId(chatSessionId);

        try {
            // ⚠️ cleanSandboxFiles 只清理会话目录下的文件，不销毁沙箱
            Sandbox sandbox = sessionHolder.getOrCreateSession(chatSessionId);
            String sessionSandboxDir = sessionGuard.getSessionSandboxDir(chatSessionId);
            String cleanCommand = String.format("rm -rf %s/* %s/.[!.]* %s/..?*",
                    sessionSandboxDir, sessionSandboxDir, sessionSandboxDir);
            sessionHolder.executeCommand(sandbox, chatSessionId, cleanCommand);

            log.info("会话{}的文件已清理，沙箱目录：{}", chatSessionId, sessionSandboxDir);
            // Every normal path returns true. Failures are reported by throwing SANDBOX_005, never
            // by returning false.
            return true;
        } catch (SandboxException e) {
            throw CustomSandboxException.of("SANDBOX_005",
                    e.getError().getCode(),
                    "清理文件失败：" + e.getError().getMessage(), e);
        } catch (Exception e) {
            CustomSandboxException ex = CustomSandboxException.of("SANDBOX_005",
                    "CLEAN_FILES_ERROR",
                    "清理文件失败：" + e.getMessage(), e);
            log.error("清理沙箱文件失败[{}]，会话ID：{}", ex.getBusinessCode(), chatSessionId, ex);
            throw ex;
        }
    }

}
