/*
 * Turns an image reference into something a multimodal chat model can read, then returns the
 * model's text answer as a tool result. analyze_image first picks a model provider: the
 * vision-model setting, or else the agent default. It then resolves the reference through
 * resolveImageUrl into either an http(s) URL or a data:base64 URL, and sends one OpenAI-style
 * message holding text plus the image through llmClient. Expected failures return as
 * ToolCallResult.failure with a readable reason: blank input, no provider, incomplete config, an
 * unresolvable image or an empty reply. All injected services are optional; supports reports the
 * tool usable only when the four it cannot run without are present.
 */
package com.telletro.infra.harness.copilot.tools.vision;

import com.telletro.infra.common.facade.response.R;
import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;
import com.telletro.infra.harness.copilot.llm.CopilotLlmMessage;
import com.telletro.infra.harness.copilot.llm.CopilotLlmStreamClient;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.llm.entity.DefaultConfigEntity;
import com.telletro.infra.harness.llm.entity.LlmModelProviderEntity;
import com.telletro.infra.harness.llm.entity.VisionModelConfigEntity;
import com.telletro.infra.harness.llm.sampling.ChatParams;
import com.telletro.infra.harness.llm.service.IDefaultConfigService;
import com.telletro.infra.harness.llm.service.IVisionModelConfigService;
import com.telletro.infra.harness.llm.utils.ModelConfigUtils;
import com.telletro.infra.harness.sandbox.service.SandboxService;
import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.CopilotToolSupport;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 图像理解域工具 Provider：分析会话中用户上传的图片（OCR / 内容识别），串联「对话图片附件」
 * 与「已配置的多模态视觉模型」两端。
 *
 * <p><b>图片引用三选一</b>：</p>
 * <ol>
 *   <li>harness 一方存储 storageId 数字（素材库上传返回，经 {@link CloudStorageConsumer} 取预览 URL / 字节）</li>
 *   <li>http(s) 图片直链（直接喂多模态模型）</li>
 *   <li>沙箱内文件绝对路径（先由 {@code fetch_oss_file} / 连接器把图片下载到会话工作目录，再以沙箱路径喂模型）</li>
 * </ol>
 *
 * <p>平台侧对象 ID（如 24 位十六进制串）须经连接器/沙箱下载为沙箱内文件或换成直链后再调用。</p>
 *
 * <p>仅文本模型（未配置视觉模型）时给出明确引导，不崩溃。</p>
 */
@Slf4j
@CopilotToolProvider(
        category = "vision",
        categoryLabel = "图像理解域",
        trust = "external",
        categoryDesc = "视觉识别：读取会话中用户上传的图片（支持存储 ID / http 直链 / 沙箱路径），"
                + "调用视觉大模型做 OCR 文字提取与图片内容理解。"
                + "适用：用户让「读一下这张图/截图里的文字」「识别图片内容」")
public class CopilotVisionToolProvider implements CopilotToolSupport {

    /** 默认 OCR prompt（可被 instruction 覆盖） */
    private static final String DEFAULT_PROMPT =
            "识别并输出图片中的全部文字内容，尽量保留原有排版与结构；若图片无文字，请简要描述图片内容。";

    /**
     * Read first by resolveVisionProvider, which calls it without a null check; supports()
     * requires it, so the tool is hidden when it is absent.
     */
    @Autowired(required = false)
    private IVisionModelConfigService visionModelConfigService;

    /**
     * Only consulted on the fallback path and not required by supports(), so resolveVisionProvider
     * checks it for null and yields no provider when it is missing.
     */
    @Autowired(required = false)
    private IDefaultConfigService defaultConfigService;

    /**
     * Maps a model id plus org id to a provider entity, and supplies the sampling parameters for
     * the chat call.
     */
    @Autowired(required = false)
    private ModelConfigUtils modelConfigUtils;

    /**
     * Used only for purely numeric storage IDs, first for a preview URL and then for raw bytes.
     */
    @Autowired(required = false)
    private CloudStorageConsumer cloudStorageConsumer;

    /**
     * Sends the single chat request that produces the tool's answer.
     */
    @Autowired(required = false)
    private CopilotLlmStreamClient llmClient;

    /** 仅用于读取沙箱内文件字节（把沙箱图片转 data:base64 喂给模型） */
    @Autowired(required = false)
    private SandboxService sandboxService;

    @Override
    public boolean supports(Object context) {
        // sandboxService and defaultConfigService are deliberately left out: without them sandbox
        // paths fail with a message and the default-model fallback yields nothing, but the tool
        // still runs.
        return visionModelConfigService != null
                && modelConfigUtils != null
                && cloudStorageConsumer != null
                && llmClient != null;
    }

    /**
     * analyze_image：读取会话中用户上传的图片并做 OCR / 图片内容理解。
     *
     * @param ctx         工具调用上下文
     * @param image       图片位置（三选一形态：harness 数字 storageId / http(s) 直链 / 沙箱内文件绝对路径）
     * @param instruction 可选识别要求（如「只提取表格数据」「翻译图中英文」），不填默认做全文字识别
     * @return 图片中的文字 / 内容描述
     */
    @CopilotTool(
            displayName = "分析图片",
            description = "识别会话中用户上传的图片附件内容（OCR 文字提取 / 图片内容理解）。\n"
                    + "第一个参数支持三种图片标识形态：① harness 数字 storageId（素材库上传返回的存储 ID）；"
                    + "② http(s) 图片直链；③ 沙箱内文件绝对路径（先用 fetch_oss_file / 连接器把图片下载到会话工作目录后传路径）。"
                    + "平台侧对象 ID（如 24 位十六进制串）不能直接传入，需先下载到沙箱或换成直链后再调用。\n"
                    + "可选传入 instruction 指定识别要求（如\"只提取表格数据\"\"翻译图中英文\"），不填默认做全文字 OCR。\n"
                    + "依赖：管理端「视觉识别模型」需选择一个支持多模态的模型；未配置时降级使用 Agent 默认模型。")
    public ToolCallResult analyze_image(CopilotToolContext ctx,
                                        @ToolParam(name = "image",
                                                value = "图片位置，三选一：① harness 数字 storageId（素材库上传返回的存储 ID）；"
                                                        + "② http(s) 图片直链；③ 沙箱内图片文件绝对路径。禁止传平台侧对象 ID"
                                                        + "（如 24 位十六进制串），需先下载到沙箱或换成直链。")
                                        String image,
                                        @ToolParam(value = "识别要求（可选，默认做全文字识别）", required = false)
                                        String instruction) {
        // Checked before any config lookup, so a blank call never touches model or storage
        // services.
        if (image == null || image.isBlank()) {
            return ToolCallResult.failure("image 不能为空");
        }

        // 解析视觉模型：优先「视觉识别模型」配置，未配置时降级 Agent 默认配置
        LlmModelProviderEntity provider = resolveVisionProvider(ctx != null ? ctx.getOrgId() : null);
        // Null means neither the vision-model setting nor the agent default produced a provider
        // usable for this org.
        if (provider == null) {
            // 仅文本模型：不崩溃，给明确引导
            return ToolCallResult.failure(
                    "未配置可用的视觉/多模态模型，请在「全局配置 → 视觉识别模型」或「Agent 默认配置」中选择支持多模态的模型");
        }

        String baseUrl = provider.getBaseUrl();
        String apiKey = provider.getApiKey();
        // 视觉模型 model：优先 modelName，缺失时用 modelAlias
        String model = (provider.getModelName() != null && !provider.getModelName().isBlank())
                ? provider.getModelName() : provider.getModelAlias();
        // Checked after the model fallback: a blank modelName with alias "m1" passes as "m1", but
        // if the alias is also null the call fails and names the provider.
        if (baseUrl == null || baseUrl.isBlank() || apiKey == null || apiKey.isBlank()
                || model == null || model.isBlank()) {
            return ToolCallResult.failure("视觉模型配置不完整（baseUrl / apiKey / model 缺失）: "
                    + provider.getProviderName());
        }

        // 解析图片位置 → 多模态 chat 可用的图片 URL（http/data:）。沙箱路径会下载后转 data:base64。
        String imageUrl;
        try {
            // Only VisionResolveException is turned into a failure here; its message is written to
            // tell the calling model how to correct the argument.
            imageUrl = resolveImageUrl(ctx, image);
        } catch (VisionResolveException e) {
            return ToolCallResult.failure(e.getMessage());
        }
        if (imageUrl == null || imageUrl.isBlank()) {
            return ToolCallResult.failure("获取图片失败，无法解析图片地址: " + image);
        }

        // A non-blank instruction replaces the default prompt entirely rather than being appended
        // to it.
        String prompt = (instruction != null && !instruction.isBlank()) ? instruction : DEFAULT_PROMPT;

        // OpenAI 兼容多模态消息：content 为 [{type:text},{type:image_url}] 数组
        List<Map<String, Object>> content = List.of(
                Map.of("type", "text", "text", prompt),
                Map.of("type", "image_url", "image_url", Map.of("url", imageUrl))
        );
        // The system message is fixed; the user message carries the content list with the prompt
        // first and the image second.
        List<CopilotLlmMessage> messages = List.of(
                CopilotLlmMessage.system("你是一个专业的图像文字识别与内容理解助手，请按用户要求准确输出图片中的文字或内容描述。"),
                CopilotLlmMessage.builder().role("user").content(content).build()
        );

        // modelConfigUtils is non-null whenever supports() passed; ChatParams.UNSET only covers a
        // direct call made without it.
        ChatParams chatParams = modelConfigUtils != null
                ? modelConfigUtils.chatParams(provider)
                : ChatParams.UNSET;

        try {
            // Only baseUrl, apiKey, model, messages, the temperature and chatParams are supplied;
            // the null arguments are left unset.
            CopilotLlmStreamClient.LlmResponse resp = llmClient.chat(
                    baseUrl, apiKey, model, messages, null,
                    chatParams.temperature(), null, chatParams, null, null);
            // A reply that is null or whitespace-only counts as failure, so the caller never gets
            // an empty success.
            if (resp == null || resp.text == null || resp.text.isBlank()) {
                return ToolCallResult.failure("视觉模型未返回有效内容");
            }
            log.info("[VisionTool] analyze_image 成功: image={}, model={}, len={}",
                    image, model, resp.text.length());
            // Leading and trailing whitespace of the model output is trimmed; the inner layout is
            // kept.
            return ToolCallResult.success(resp.text.trim());
        } catch (Exception e) {
            log.error("[VisionTool] analyze_image 失败: image={}, model={}", image, model, e);
            return ToolCallResult.failure("图片识别失败: " + e.getMessage());
        }
    }

    // ─────────────────────────────────────────────
    // 视觉模型解析：优先「视觉识别模型」配置，未配置降级「Agent 默认配置」
    // ─────────────────────────────────────────────

    private LlmModelProviderEntity resolveVisionProvider(Long orgId) {
        // 1) 全局视觉识别模型配置
        try {
            // Any exception in this step is logged and falls through to the default config instead
            // of aborting the tool.
            VisionModelConfigEntity config = visionModelConfigService.getConfig();
            if (config != null && config.getSelectedModelId() != null && !config.getSelectedModelId().isBlank()) {
                LlmModelProviderEntity provider =
                        modelConfigUtils.resolveProvider(config.getSelectedModelId(), orgId);
                // A null result means the selected model is not usable for this org, so control
                // drops to step 2 after the warning.
                if (provider != null) {
                    return provider;
                }
                log.warn("[VisionTool] 视觉模型非本组织可用，降级 Agent 默认模型: modelId={}, orgId={}",
                        config.getSelectedModelId(), orgId);
            }
        } catch (Exception e) {
            log.warn("[VisionTool] 读取视觉模型配置失败，尝试降级默认配置: {}", e.getMessage());
        }
        // 2) 降级：Agent 默认配置
        try {
            // Without this service there is no fallback, and analyze_image reports that no model
            // is configured.
            if (defaultConfigService == null) {
                return null;
            }
            DefaultConfigEntity def = defaultConfigService.getDefaultConfig();
            if (def == null || def.getModelId() == null || def.getModelId().isBlank()) {
                return null;
            }
            log.warn("[VisionTool] 未配置视觉识别模型，降级使用 Agent 默认模型: modelId={}", def.getModelId());
            // May still return null when the default model is not usable for this org;
            // analyze_image treats that the same as no config.
            return modelConfigUtils.resolveProvider(def.getModelId(), orgId);
        } catch (Exception e) {
            log.warn("[VisionTool] 读取 Agent 默认配置失败: {}", e.getMessage());
            return null;
        }
    }

    // ─────────────────────────────────────────────
    // 图片位置 → 多模态可用 URL 解析（仅三种合法形态，失败明确报错）
    // ─────────────────────────────────────────────

    /**
     * 把图片位置解析为多模态可用 URL。三选一形态：
     * ① 沙箱绝对路径（{@code /} 开头）→ 读沙箱文件字节转 data:base64
     * ② harness 数字 storageId → 经 cloudStorageConsumer 取预览 URL / 字节
     * ③ http(s) 直链 → 直接用
     *
     * @throws VisionResolveException 不属于三种合法形态（平台侧对象 ID 等）或来源取不到
     */
    private String resolveImageUrl(CopilotToolContext ctx, String ref) {
        ref = ref.trim();
        if (isHttpUrl(ref)) {
            return ref;
        }
        if (isSandboxPath(ref)) {
            return fromSandboxPath(ctx, ref);
        }
        if (isNumericId(ref)) {
            return fromStorageId(ref);
        }
        throw new VisionResolveException("无法识别的图片标识: " + ref
                + "。analyze_image 仅支持三种形态：harness 数字 storageId、http(s) 图片直链、"
                + "沙箱内文件绝对路径；平台侧对象 ID（如 24 位十六进制）请先用连接器/沙箱把图片下载到会话工作目录，再以路径或直链传入。");
    }

    /**
     * harness 数字 storageId → 优先复用素材库取预览 URL，未命中则下载字节转 data:base64。
     */
    private String fromStorageId(String storageId) {
        // 优先：通过 cloudStorageConsumer 从 harness 存储服务拿预览 URL
        try {
            // A preview URL is preferred so the image bytes need not be inlined into the request;
            // a failed or blank result falls through to the download.
            R<String> urlResult = cloudStorageConsumer.getPreviewUrl(storageId, 1);
            if (R.isSuccess(urlResult) && urlResult.getData() != null && !urlResult.getData().isBlank()) {
                return urlResult.getData();
            }
        } catch (Exception e) {
            log.warn("[VisionTool] 获取预览 URL 失败，降级 Base64: storageId={}, err={}", storageId, e.getMessage());
        }
        // 兜底：下载字节转 Base64 data URL
        try {
            // Reached only when no usable preview URL came back.
            byte[] bytes = cloudStorageConsumer.download(storageId, null);
            if (bytes != null && bytes.length > 0) {
                return "data:" + guessImageMime(bytes) + ";base64,"
                        + Base64.getEncoder().encodeToString(bytes);
            }
        } catch (Exception e) {
            log.error("[VisionTool] 下载图片失败: storageId={}", storageId, e);
            // Any download exception is rewrapped so the caller sees a storage-specific message
            // rather than the raw error.
            throw new VisionResolveException("harness 存储中取不到该图片（记录不存在或已被清理）: storageId=" + storageId);
        }
        // Reached when the download returned null or zero bytes without throwing.
        throw new VisionResolveException("harness 存储返回空内容: storageId=" + storageId);
    }

    /**
     * 沙箱内绝对路径 → 读沙箱文件字节转 data:base64（失败明确报错）。
     */
    private String fromSandboxPath(CopilotToolContext ctx, String path) {
        // The task id identifies which sandbox to read from, so a missing context or task id fails
        // before any I/O.
        if (sandboxService == null || ctx == null || ctx.getTaskId() == null || ctx.getTaskId().isBlank()) {
            throw new VisionResolveException("沙箱通道不可用，无法读取沙箱内图片路径: " + path);
        }
        try {
            byte[] bytes = sandboxService.downloadFileFromSandbox(ctx.getTaskId(), path);
            if (bytes == null || bytes.length <= 0) {
                throw new VisionResolveException("沙箱内文件为空或不存在: " + path);
            }
            return "data:" + guessImageMime(bytes) + ";base64,"
                    + Base64.getEncoder().encodeToString(bytes);
        } catch (VisionResolveException e) {
            // Rethrown unchanged so the empty-file message is not rewrapped by the generic handler
            // below.
            throw e;
        } catch (Exception e) {
            log.error("[VisionTool] 读取沙箱图片失败: path={}", path, e);
            throw new VisionResolveException("读取沙箱图片失败: " + path + "，" + e.getMessage());
        }
    }

    private static boolean isHttpUrl(String ref) {
        String r = ref.toLowerCase();
        return r.startsWith("http://") || r.startsWith("https://");
    }

    private static boolean isSandboxPath(String ref) {
        // Any leading slash counts, with no check of the extension, so a non-image file is still
        // read and sent.
        return ref.startsWith("/");
    }

    /**
     * Guards the empty string so it is not reported as numeric; the loop then rejects any
     * non-digit character.
     */
    private static boolean isNumericId(String ref) {
        if (ref.isEmpty()) {
            return false;
        }
        for (int i = 0; i < ref.length(); i++) {
            // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
            if (!Character.isDigit(ref.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** 图片位置解析/取回失败（明确告知 LLM，便于修正调用，而非静默崩溃） */
    private static class VisionResolveException extends RuntimeException {
        /**
         * Unchecked, so it passes up through resolveImageUrl without a throws clause until
         * analyze_image catches it.
         */
        VisionResolveException(String message) {
            super(message);
        }
    }

    /**
     * 由字节头推断图片 MIME，用于拼 data:base64 URL。默认 png。
     */
    private String guessImageMime(byte[] bytes) {
        // Each length guard stops short arrays from indexing out of range; a 2-byte array skips
        // the JPEG, GIF and WebP tests. Any header that matches nothing, PNG included, falls back
        // to image/png.
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8
                && (bytes[2] & 0xFF) == 0xFF) {
            return "image/jpeg";
        }
        if (bytes.length >= 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            return "image/gif";
        }
        if (bytes.length >= 2 && bytes[0] == 'B' && bytes[1] == 'M') {
            return "image/bmp";
        }
        // Matches a RIFF container with WEBP at offset 8; bytes 4 to 7 are not inspected.
        if (bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F'
                && bytes[3] == 'F' && bytes[8] == 'W' && bytes[9] == 'E'
                && bytes[10] == 'B' && bytes[11] == 'P') {
            return "image/webp";
        }
        return "image/png";
    }
}
