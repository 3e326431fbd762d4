/*
 * Keeps oversized tool output out of the LLM context. Short results pass through unchanged. Long
 * ones are written to a file in the task's sandbox directory and replaced by a summary that points
 * at that file. When no sandbox service is available, or the write throws, the caller gets the
 * first SAVE_THRESHOLD characters instead, with a note saying why.
 */
package com.telletro.infra.harness.copilot.tools.common;

import com.telletro.infra.harness.sandbox.service.SandboxService;
import com.telletro.infra.harness.toolkit.ToolCallResult;

import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

/**
 * 工具大结果处理辅助（无状态，故为静态方法）。
 *
 * <p>将超过 {@link #SAVE_THRESHOLD} 的结果落盘到 Agent 沙箱文件并返回摘要，避免一次性喂给 LLM；
 * 未启用沙箱或落盘失败时降级为直接截断返回预览。</p>
 */
@Slf4j
public final class CopilotLargeResults {

    /** 结果超过此长度（字符）时落盘到沙箱文件。 */
    public static final int SAVE_THRESHOLD = 20_000;

    /**
     * No instances are needed because every member is static.
     */
    private CopilotLargeResults() {
    }

    /**
     * 处理工具返回的（可能很大的）文本结果。
     *
     * @param sandboxService 沙箱服务，可能为 null（未启用时）
     * @param result         原始结果文本
     * @param taskId         任务 ID（沙箱按会话隔离）
     * @param fileNamePrefix 落盘文件名前缀，如 {@code shell_result}
     * @param logTag         日志标签，如 {@code "BashTool"}
     * @return 原样结果，或落盘后的摘要 / 截断预览
     */
    public static ToolCallResult handle(SandboxService sandboxService, String result,
                                        String taskId, String fileNamePrefix, String logTag) {
        // A result of exactly 20,000 characters is still returned whole; only longer ones are
        // diverted.
        if (result.length() <= SAVE_THRESHOLD) {
            return ToolCallResult.success(result);
        }
        if (sandboxService == null) {
            log.debug("[{}] sandboxService 未启用，大结果截断返回: taskId={}", logTag, taskId);
            // The preview keeps the first 20,000 characters, followed by a note that no sandbox
            // was available.
            return ToolCallResult.success(result.substring(0, SAVE_THRESHOLD)
                    + "\n\n... [结果过长，已截断为 " + SAVE_THRESHOLD + " 字符，沙箱未启用无法落盘]");
        }
        try {
            String sessionDir = sandboxService.getSessionSandboxDir(taskId);
            // The millisecond suffix keeps successive saves with the same prefix in a session
            // apart, e.g. shell_result_<millis>.txt.
            String fileName = fileNamePrefix + "_" + System.currentTimeMillis() + ".txt";
            String sandboxPath = sessionDir + "/" + fileName;
            sandboxService.writeFileToSandbox(taskId, sandboxPath, result.getBytes(StandardCharsets.UTF_8));
            // The summary reports the bare file name, not the full sandboxPath, along with the
            // original character count.
            String summary = String.format(
                    "查询结果较大（%d 字符），已保存到沙箱文件。\n" +
                    "文件路径: %s\n" +
                    "请使用 read_file 工具查看文件内容。",
                    result.length(), fileName);
            return ToolCallResult.success(summary);
        } catch (Exception e) {
            log.warn("[{}] 大结果写入沙箱失败，返回截断内容: taskId={}", logTag, taskId, e);
            // Any failure while saving falls back to the same truncated preview, with the
            // exception message added to the note.
            return ToolCallResult.success(result.substring(0, SAVE_THRESHOLD)
                    + "\n\n... [结果过长，已截断为 " + SAVE_THRESHOLD + " 字符，写入沙箱文件失败: " + e.getMessage() + "]");
        }
    }
}
