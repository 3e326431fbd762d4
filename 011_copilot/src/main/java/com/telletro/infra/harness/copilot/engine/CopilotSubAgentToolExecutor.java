/*
 * Runs a delegated task in a sub-agent. executeSubagentTool builds a filtered tool registry and
 * copies attached workspace files into the session sandbox when it can, appending a whitelist of
 * their sandbox paths to the task text. It then hands everything to CopilotSubAgentRunner and
 * turns the result into a ToolCallResult. Start and end events go out on the same
 * CopilotEmitContext that the sub-agent's tools receive. executeMetaTool is a separate entry point
 * that routes meta-tool calls through ToolRoutingSupport, using category descriptions taken from
 * the registry's context or from the scanner.
 */
package com.telletro.infra.harness.copilot.engine;

import cn.hutool.core.util.IdUtil;

import com.telletro.infra.harness.copilot.dto.CopilotAttachedFileDto;
import com.telletro.infra.harness.copilot.engine.bean.CopilotEmitContext;
import com.telletro.infra.harness.copilot.engine.bean.CopilotReActConfig;
import com.telletro.infra.harness.copilot.subagent.CopilotSubAgentRunner;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.sandbox.dto.FileUploadResult;
import com.telletro.infra.harness.sandbox.service.SandboxService;
import com.telletro.infra.harness.toolkit.CopilotToolScanner;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolRegistry;
import com.telletro.infra.harness.toolkit.ToolRoutingSupport;
import com.telletro.infra.harness.toolkit.common.ToolkitByteArrayMultipartFile;
import com.telletro.infra.harness.toolkit.common.ToolkitFileNameNormalizer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class CopilotSubAgentToolExecutor {

    private static final Logger log = LoggerFactory.getLogger(CopilotSubAgentToolExecutor.class);

    @Autowired
    private CopilotSubAgentRunner subAgentRunner;

    @Autowired
    private CopilotToolScanner toolScanner;

    /**
     * Optional: with no SandboxService bean, file pre-upload is skipped and the sub-agent receives
     * the bare task.
     */
    @Autowired(required = false)
    private SandboxService sandboxService;

    /**
     * Only the exact name "assign_to_subagent" is handled here, as isSubagentTool shows.
     */
    private static final Set<String> SUBAGENT_TOOLS = Set.of("assign_to_subagent");

    public boolean isSubagentTool(String toolName) {
        return SUBAGENT_TOOLS.contains(toolName);
    }

    /**
     * Excludes tools with no definition or with a human-in-the-loop handler. Any "sandbox"
     * category tool is admitted even when it is not parallel-safe, and every other tool only when
     * its definition is parallel-safe. For example, a non-parallel-safe tool passes in category
     * "sandbox" but is dropped in any other category.
     */
    public static boolean availableToSubAgent(CopilotToolScanner.ScannedTool tool) {
        if (tool == null || tool.definition() == null) {
            return false;
        }
        if (tool.handler() != null && tool.handler().isHitl()) {
            return false;
        }
        if ("sandbox".equals(tool.definition().getCategory())) {
            return true;
        }
        return tool.definition().isParallelSafe();
    }

    /**
     * Builds a fresh registry on each call. If scanning or registration throws, the error is
     * logged and the registry is returned as it stands, possibly empty, so the sub-agent still
     * runs.
     */
    ToolRegistry buildSubAgentTools(CopilotReActConfig config, CopilotEmitContext emitter) {
        ToolRegistry subAgentTools = new ToolRegistry();
        try {
            CopilotToolContext subCtx = subAgentContext(config, emitter);
            // Registers tools under the "copilot" scope using the availability filter above and a
            // category filter that accepts every category.
            toolScanner.registerWhere(
                    "copilot",
                    subAgentTools,
                    subCtx,
                    CopilotToolContext.class,
                    CopilotSubAgentToolExecutor::availableToSubAgent,
                    category -> true);
            log.debug("[ReAct] 子代理可用工具 {} 个: taskId={}", subAgentTools.activeCount(), config.getTaskId());
        } catch (Exception e) {
            log.warn("[ReAct] 子代理工具注册失败（沙箱可能不可用）: taskId={}", config.getTaskId(), e);
        }
        return subAgentTools;
    }

    /**
     * Gives sub-agent tools the parent task's id, work directory, organisation, operator and user,
     * so they act for the same task; the last constructor argument is null.
     */
    static CopilotToolContext subAgentContext(CopilotReActConfig config, CopilotEmitContext emitter) {
        return new CopilotToolContext(
                config.getTaskId(),
                config.getWorkDir(),
                config.getOrgId(),
                config.getOperatorId(),
                config.getUserId(),
                emitter,
                null);
    }

    public ToolCallResult executeSubagentTool(
            CopilotReActConfig config,
            String toolName,
            String toolCallId,
            Map<String, Object> args,
            CopilotEmitContext emitter) {
        return executeSubagentTool(config, toolName, toolCallId, args, emitter, null);
    }

    public ToolCallResult executeSubagentTool(
            CopilotReActConfig config,
            String toolName,
            String toolCallId,
            Map<String, Object> args,
            CopilotEmitContext emitter,
            BooleanSupplier stopWaiting) {
        // The id is "subagent_" plus the first 8 characters of a dash-free UUID, which keeps it
        // short but does not guarantee uniqueness.
        String subagentId = "subagent_" + IdUtil.fastSimpleUUID().substring(0, 8);
        String task = CopilotReActArgSupport.str(args.get("task"));
        // A missing "subagentType" key falls back to "general"; a key that is present is used as
        // converted, even when its value is empty.
        String subagentType = args.containsKey("subagentType") ? CopilotReActArgSupport.str(args.get("subagentType")) : "general";

        // Emitted before tool building and file upload, so those steps already fall inside the
        // sub-agent's start/end pair of events.
        emitter.emitSubagentStart(subagentId, "子代理执行中...");

        ToolRegistry subAgentTools = buildSubAgentTools(config, emitter);

        // 预上传附件文件到沙箱，并把文件白名单提示追加到任务中
        String fileContextPrompt = preUploadFilesToSandbox(config);
        // A null prompt means nothing was uploaded, and the task text is left unchanged.
        if (fileContextPrompt != null) {
            task = task + "\n\n" + fileContextPrompt;
        }

        CopilotSubAgentRunner.SubAgentConfig subConfig = CopilotSubAgentRunner.SubAgentConfig.builder()
                .subagentId(subagentId)
                .taskId(config.getTaskId())
                .orgId(config.getOrgId())
                .operatorId(config.getOperatorId())
                .subagentType(subagentType)
                .task(task)
                .baseUrl(config.getBaseUrl())
                .apiKey(config.getApiKey())
                .model(config.getModel())
                .temperature(config.getTemperature())
                .chatParams(config.getChatParams())
                .build();

        // Blocks until the runner returns, passing the fixed value 120000L and the optional
        // stopWaiting signal; the sub-agent gets only the filtered registry built above.
        CopilotSubAgentRunner.SubAgentResult subResult = subAgentRunner.run(subConfig, subAgentTools, emitter, 120000L, stopWaiting);

        emitter.emitSubagentEnd(subagentId, subagentType, subResult.getOutput(), null, subResult.isSuccess());

        // The output text becomes either the success value or the failure message, so the caller
        // sees the sub-agent's output in both cases.
        return subResult.isSuccess()
                ? ToolCallResult.success(subResult.getOutput())
                : ToolCallResult.failure(subResult.getOutput());
    }

    public ToolCallResult executeMetaTool(ToolRegistry registry, String toolName, Map<String, Object> args) {
        return ToolRoutingSupport.executeMetaTool(registry, toolName, args, categoryDescriptionsOf(registry));
    }

    /**
     * 取注册表上下文中的分类说明；上下文中没有时降级到扫描器提供的分类说明。
     */
    private Map<String, String> categoryDescriptionsOf(ToolRegistry registry) {
        Object context = registry.getContext();
        if (context instanceof CopilotToolContext toolContext) {
            Object merged = toolContext.getAttribute("categoryDescriptions");
            // Only a non-empty map attribute replaces the scanner's descriptions. Keys and values
            // are converted to strings, and entries with a null key or value are dropped.
            if (merged instanceof Map<?, ?> entries && !entries.isEmpty()) {
                Map<String, String> descriptions = new LinkedHashMap<>();
                entries.forEach((key, value) -> {
                    if (key != null && value != null) {
                        descriptions.put(String.valueOf(key), String.valueOf(value));
                    }
                });
                return descriptions;
            }
        }
        return toolScanner.categoryDescriptions("copilot");
    }

    /**
     * Returns null when there are no attachments, no sandbox service, no usable file inside the
     * base directory, or when the upload fails. A problem with one file only skips that file.
     */
    private String preUploadFilesToSandbox(CopilotReActConfig config) {
        List<CopilotAttachedFileDto> attachedFiles = config.getAttachedFiles();
        if (attachedFiles == null || attachedFiles.isEmpty()) {
            return null;
        }
        if (sandboxService == null) {
            log.debug("[ReAct] 沙箱未启用，跳过文件预上传: chatSessionId={}", config.getTaskId());
            return null;
        }

        String chatSessionId = config.getTaskId();

        // Relative attachment paths resolve against the task's work directory. When that is null
        // or blank, they resolve against ".agent-workspace" under the user home.
        Path baseDir;
        if (config.getWorkDir() != null && !config.getWorkDir().isBlank()) {
            baseDir = Paths.get(config.getWorkDir()).toAbsolutePath().normalize();
        } else {
            baseDir = Paths.get(System.getProperty("user.home"), ".agent-workspace")
                    .toAbsolutePath().normalize();
        }

        List<ToolkitByteArrayMultipartFile> multipartFiles = new ArrayList<>();
        // Each pair holds the original and the normalized name, at the same index as its multipart
        // file, so the prompt can match them to the upload results.
        List<String[]> nameMapping = new ArrayList<>();
        for (CopilotAttachedFileDto file : attachedFiles) {
            try {
                String filePath = file.getPath();
                if (filePath == null || filePath.isBlank()) {
                    continue;
                }

                Path resolved = Paths.get(filePath).isAbsolute()
                        ? Paths.get(filePath).normalize()
                        : baseDir.resolve(filePath).normalize();

                // Normalization happens before this check, so ".." segments are already collapsed.
                // With base "/w/a", the path "../x" becomes "/w/x" and is skipped, and so is any
                // absolute path outside the base.
                if (!resolved.startsWith(baseDir)) {
                    log.warn("[ReAct] 预上传文件路径越界，跳过: {}", filePath);
                    continue;
                }

                if (Files.exists(resolved) && !Files.isDirectory(resolved)) {
                    String originalName = resolved.getFileName().toString();
                    String normalizedName = ToolkitFileNameNormalizer.normalizeFileName(originalName);
                    // Reads the whole file into memory; a null from probeContentType is passed on
                    // as the content type.
                    byte[] fileBytes = Files.readAllBytes(resolved);
                    String contentType = Files.probeContentType(resolved);
                    multipartFiles.add(new ToolkitByteArrayMultipartFile(
                            "file", normalizedName, contentType, fileBytes));
                    nameMapping.add(new String[]{originalName, normalizedName});
                } else {
                    log.warn("[ReAct] 预上传文件不存在或为目录，跳过: {}", resolved);
                }
            } catch (Exception e) {
                log.error("[ReAct] 预上传文件处理失败: {}", file.getPath(), e);
            }
        }

        if (multipartFiles.isEmpty()) {
            return null;
        }

        try {
            ToolkitByteArrayMultipartFile[] fileArray = multipartFiles.toArray(new ToolkitByteArrayMultipartFile[0]);
            FileUploadResult uploadResult = sandboxService.uploadFilesToSandbox(chatSessionId, (MultipartFile[]) fileArray);
            String sandboxDir = sandboxService.getSessionSandboxDir(chatSessionId);

            // 构建白名单提示：明确告知子代理文件路径和文件名（含重命名后的文件名）
            StringBuilder sb = new StringBuilder();
            sb.append("### 沙箱文件白名单（仅允许操作以下文件）\n");
            sb.append("白名单文件夹路径：").append(sandboxDir).append("/\n");
            sb.append("白名单文件列表（绝对路径，禁止修改文件名）：\n");
            List<String> uploadedPaths = uploadResult.getUploadedFilePaths();
            for (int i = 0; i < nameMapping.size(); i++) {
                String originalName = nameMapping.get(i)[0];
                // Uses the i-th path reported by the upload when there is one, otherwise
                // sandboxDir plus "/" plus the normalized name. This relies on the reported paths
                // being in the same order as the files sent.
                String sandboxPath = (uploadedPaths != null && i < uploadedPaths.size())
                        ? uploadedPaths.get(i)
                        : sandboxDir + "/" + nameMapping.get(i)[1];
                sb.append("- ").append(sandboxPath);
                // Adds the original name only when normalization changed it, linking the sandbox
                // file to the name the user gave.
                if (!originalName.equals(nameMapping.get(i)[1])) {
                    sb.append("（原始名：").append(originalName).append("）");
                }
                sb.append("\n");
            }

            log.info("[ReAct] 预上传 {} 个文件到沙箱: sessionId={}", multipartFiles.size(), chatSessionId);
            return sb.toString();
        } catch (Exception e) {
            log.error("[ReAct] 预上传文件到沙箱失败: sessionId={}", chatSessionId, e);
            return null;
        }
    }
}
