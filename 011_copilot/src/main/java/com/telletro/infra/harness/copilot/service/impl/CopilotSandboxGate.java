/*
 * Supports the sandbox side of a copilot task. It builds the user-facing "preparing environment"
 * status text and detail lines from the task request and the preloaded skills.
 * autoPublishUnpublishedFiles sends sandbox files that were never published as file-artifact
 * events, checking them against the published paths kept by the tool registrar, and removes the
 * registrar's task context at the end. releaseSandboxSessionQuietly ends the sandbox session
 * without letting an error escape.
 */
package com.telletro.infra.harness.copilot.service.impl;

import com.telletro.infra.common.facade.response.R;
import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;
import com.telletro.infra.harness.copilot.dto.CopilotCreateTaskDto;
import com.telletro.infra.harness.copilot.engine.bean.CopilotEmitContext;
import com.telletro.infra.harness.sandbox.service.SandboxService;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 沙箱门禁与产物清理组件。
 *
 * 职责：
 *  - 拼装"环境准备中"文案与明细；
 *  - 自动发布未主动发布的沙箱产物文件；
 *  - 静默释放沙箱会话（异常吞掉）。
 */
@Slf4j
@Component
public class CopilotSandboxGate {

    /**
     * Required: supplies the paths already published during the task and owns the per-task context
     * removed after auto-publishing.
     */
    @Autowired private CopilotToolRegistrar agentToolRegistrar;
    /**
     * Optional beans that may be null; every method using them checks for null first and skips its
     * work.
     */
    @Autowired(required = false) private SandboxService sandboxService;
    @Autowired(required = false) private CloudStorageConsumer cloudStorageConsumer;

    /** 自动发布文件时排除的目录/文件前缀（只排除真正不应发给用户的内部文件） */
    private static final List<String> AUTO_PUBLISH_EXCLUDE_PREFIXES = List.of(
            "datalake/", "materials/", "__pycache__/", ".tmp", ".pyc", ".pyo"
    );

    /**
     * 拼装"环境准备中"的状态文案 —— 告知用户系统在准备什么（技能个数、素材文件个数）。
     */
    public String buildEnvPrepareMessage(CopilotCreateTaskDto dto) {
        List<String> parts = new ArrayList<>();
        // dto must not be null; null lists count as zero, so two skills and no materials give
        // "正在准备云电脑环境（加载 2 个技能）...".
        int skillNames = countOf(dto.getSkillNames());
        if (skillNames > 0) {
            parts.add("加载 " + skillNames + " 个技能");
        }
        int materialFiles = countOf(dto.getMaterialFiles());
        if (materialFiles > 0) {
            parts.add("上传 " + materialFiles + " 个素材文件");
        }
        if (parts.isEmpty()) {
            return "正在准备云电脑环境...";
        }
        return "正在准备云电脑环境（" + String.join("、", parts) + "）...";
    }

    /**
     * 环境准备的结构化明细。
     *
     * <p>返回已格式化的明细行：已加载技能个数与名字（最多列 5 个）、素材文件个数；
     * 两者都没有时返回一条"无附加技能与素材文件"。</p>
     */
    public List<String> buildEnvPrepareDetails(CopilotCreateTaskDto dto,
                                                  CopilotSandboxPreloader.SkillContext skillContext) {
        List<String> details = new ArrayList<>();
        // Counts skills actually loaded into the sandbox, unlike the status message, which counts
        // the names requested in the dto.
        if (skillContext != null && skillContext.loadedSkills != null && !skillContext.loadedSkills.isEmpty()) {
            int count = skillContext.loadedSkills.size();
            String names = skillContext.loadedSkills.stream()
                    .map(s -> s.skillName)
                    .limit(5)
                    .collect(java.util.stream.Collectors.joining("、"));
            // The count stays the true total while names are capped at five, so seven skills list
            // five names followed by " 等".
            details.add("技能 " + count + " 个：" + names + (count > 5 ? " 等" : ""));
        }
        int materialFiles = countOf(dto.getMaterialFiles());
        if (materialFiles > 0) {
            details.add("素材文件 " + materialFiles + " 个");
        }
        if (details.isEmpty()) {
            details.add("无附加技能与素材文件");
        }
        return details;
    }

    private static int countOf(List<?> list) {
        return list == null ? 0 : list.size();
    }

    /**
     * 自动发布沙箱目录中尚未发布的产物文件（兜底机制），
     * 只排除真正不应该发给用户的内部文件；结束后清理任务上下文。
     */
    private void autoPublishUnpublishedFiles(String taskId, CopilotEmitContext emitter) {
        if (cloudStorageConsumer == null || sandboxService == null) {
            log.debug("[SelfAgent] cloudStorageConsumer 或 sandboxService 不可用，跳过自动发布: taskId={}", taskId);
            return;
        }

        // The finally block removes the registrar's task context even when listing or publishing
        // throws, so the published-path set is read before that removal.
        try {
            // 1. 列出沙箱中的所有文件
            List<String> allFiles = sandboxService.getSandboxFileList(taskId, null);
            if (allFiles == null || allFiles.isEmpty()) {
                return;
            }

            Set<String> published = agentToolRegistrar.getPublishedPaths(taskId);
            String sessionDir = sandboxService.getSessionSandboxDir(taskId);
            int autoPublished = 0;

            for (String filePath : allFiles) {
                // 获取相对路径（去掉会话目录前缀）
                String relativePath = filePath;
                // Strips the session directory prefix so that the exclusion rules see paths
                // relative to the session directory.
                if (relativePath.startsWith(sessionDir + "/")) {
                    relativePath = relativePath.substring(sessionDir.length() + 1);
                }

                // 排除内部目录和文件（只排除真正不应发给用户的文件）
                final String relPathForExclude = relativePath;
                // Each exclusion entry matches either at the start or at the end of the relative
                // path: "datalake/a.csv" is caught by the start, "lib/x.pyc" by the end.
                boolean excluded = AUTO_PUBLISH_EXCLUDE_PREFIXES.stream()
                        .anyMatch(prefix -> relPathForExclude.startsWith(prefix)
                                || relPathForExclude.endsWith(prefix.replaceFirst("\\.$", "")));
                if (excluded) {
                    continue;
                }

                // 已经发布过的跳过
                if (published.contains(filePath)) {
                    continue;
                }

                // 下载文件并自动发布
                try {
                    byte[] fileBytes = sandboxService.downloadFileFromSandbox(taskId, filePath);
                    // Missing or empty downloads are skipped silently, so no zero-byte artifact is
                    // ever emitted.
                    if (fileBytes == null || fileBytes.length == 0) {
                        continue;
                    }

                    String fileName = Paths.get(filePath).getFileName().toString();

                    // 写入临时文件后上传到云存储
                    java.io.File tempFile = java.io.File.createTempFile("auto_artifact_", "_" + fileName);
                    R<String> uploadResult;
                    // The temp file is deleted whether the write and upload succeed, fail or throw.
                    try {
                        // The bytes are written to a temp file because the upload call takes a File;
                        // the name keeps the original file name as a suffix.
                        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tempFile)) {
                            fos.write(fileBytes);
                        }
                        uploadResult = cloudStorageConsumer.upload(tempFile);
                    } finally {
                        tempFile.delete();
                    }
                    if (R.isSuccess(uploadResult) && uploadResult.getData() != null) {
                        String storageId = uploadResult.getData();

                        // 获取预览地址
                        R<String> urlResult = cloudStorageConsumer.getPreviewUrl(storageId, 168);
                        String downloadUrl = "";
                        if (R.isSuccess(urlResult) && urlResult.getData() != null) {
                            downloadUrl = urlResult.getData();
                        }

                        // 推送文件产物事件
                        String mimeType = java.nio.file.Files.probeContentType(
                                java.nio.file.Paths.get(fileName));
                        // A content type that cannot be guessed from the file name falls back to
                        // the generic binary type.
                        if (mimeType == null) {
                            mimeType = "application/octet-stream";
                        }

                        emitter.emitFileArtifact(fileName, fileBytes.length,
                                storageId, downloadUrl, mimeType);
                        autoPublished++;
                    }
                } catch (Exception e) {
                    // A failure on one file is logged and the loop goes on with the rest.
                    log.warn("[SelfAgent] 自动发布文件失败: file={}, error={}", filePath, e.getMessage());
                }
            }

            if (autoPublished > 0) {
                log.info("[SelfAgent] 自动发布 {} 个沙箱文件产物: taskId={}", autoPublished, taskId);
            }
        } catch (Exception e) {
            log.warn("[SelfAgent] 自动发布文件产物异常（不影响任务结果）: taskId={}", taskId, e);
        } finally {
            // 清理任务上下文
            agentToolRegistrar.removeTaskContext(taskId);
        }
    }

    /**
     * 静默释放沙箱会话，异常只记录日志。
     * 沙箱服务不可用时跳过。
     */
    public void releaseSandboxSessionQuietly(String taskId) {
        // Without a sandbox service there is no session to release, so the call does nothing.
        if (sandboxService == null) {
            return;
        }
        try {
            sandboxService.releaseSession(taskId);
        } catch (Exception e) {
            log.warn("[SelfAgent] 释放沙箱会话失败: taskId={}", taskId, e);
        }
    }
}
