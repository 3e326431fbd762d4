/*
 * Turns text into speech and returns a time-limited link. execute settles the voice, then posts a
 * JSON request with a bearer token. It treats the successful response body as MP3 bytes and writes
 * them to a temp file. It uploads that file through CloudStorageConsumer and asks for a preview
 * URL valid for LINK_EXPIRE_HOURS. Every stage can end the call with a message string, and the
 * finally block deletes the temp file afterwards. testConnection sends a fixed short text and
 * reports trouble by throwing rather than returning text.
 */
package com.telletro.infra.harness.mcp.builtin;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.common.facade.response.R;
import com.telletro.infra.common.web.log.utils.SpringUtils;
import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;
import com.telletro.infra.harness.mcp.executor.BuiltinHandlerDef;
import com.telletro.infra.harness.mcp.executor.BuiltinParamDef;
import com.telletro.infra.harness.mcp.executor.BuiltinToolHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 内置处理器：文生语音。
 * <p>
 * 将文本转换为语音音频（TTS），支持多种音色选择，返回音频文件的访问链接（24小时有效）。
 * <p>
 * 工作流程：
 * <ol>
 *   <li>将文本数据推送至 DashScope TTS 接口</li>
 *   <li>接收音频字节数据，保存为临时文件</li>
 *   <li>上传到云存储</li>
 *   <li>返回上传成功的音频地址</li>
 * </ol>
 */
@Slf4j
@BuiltinHandlerDef(
        name = "文生语音",
        description = "将文本转换为语音音频（TTS），支持多种音色选择，返回音频文件的访问链接（24小时有效）。",
        params = {
                @BuiltinParamDef(
                        name = "apiKey",
                        label = "API 密钥",
                        description = "DashScope API Key",
                        required = true,
                        encrypted = true
                ),
                @BuiltinParamDef(
                        name = "endpoint",
                        label = "接口地址",
                        description = "TTS 服务 API 地址",
                        defaultValue = "https://dashscope.aliyuncs.com/api/v1/services/aigc/text2audio/generation"
                ),
                @BuiltinParamDef(
                        name = "model",
                        label = "模型",
                        description = "TTS 模型名称",
                        defaultValue = "cosyvoice-v1"
                ),
                @BuiltinParamDef(
                        name = "voice",
                        label = "默认音色",
                        description = "默认使用的音色，如：longxiaochun / longxiaoxia / longyue / longfei 等",
                        defaultValue = "longxiaochun"
                )
        },
        inputParams = {
                @BuiltinParamDef(
                        name = "text",
                        label = "文本内容",
                        description = "要转换为语音的文本内容",
                        required = true,
                        type = "string"
                ),
                @BuiltinParamDef(
                        name = "voice",
                        label = "音色",
                        description = "可选，指定音色（覆盖默认值），如：longxiaochun / longxiaoxia / longyue / longfei / longwan",
                        required = false,
                        type = "string"
                )
        }
)
public class TextToSpeechHandler implements BuiltinToolHandler {

    /** 预览链接有效时间（小时） */
    private static final int LINK_EXPIRE_HOURS = 24;

    @Override
    public String getName() {
        return "textToSpeech";
    }

    @Override
    public Object execute(Map<String, Object> arguments, Map<String, String> configParams) {
        String apiKey = configParams.get("apiKey");
        // These defaults mirror the annotation's defaultValue entries, so a config map missing any
        // of them still behaves as the defaults describe.
        String endpoint = configParams.getOrDefault("endpoint",
                "https://dashscope.aliyuncs.com/api/v1/services/aigc/text2audio/generation");
        String model = configParams.getOrDefault("model", "cosyvoice-v1");
        String defaultVoice = configParams.getOrDefault("voice", "longxiaochun");
        String text = getStringArg(arguments, "text", "");
        // The voice is chosen in order: a non-blank input voice, then the configured voice, then
        // "longxiaochun" when the config has no voice entry. For example, input "" with config
        // "longyue" sends "longyue".
        String voice = getStringArg(arguments, "voice", "");

        // 参数处理：优先使用传入的 voice，否则使用配置默认值
        if (StrUtil.isBlank(voice)) {
            voice = defaultVoice;
        }

        // The checks run after the voice is settled. The single-argument execute passes no config,
        // so it stops at this key check.
        if (StrUtil.isBlank(apiKey)) {
            return "语音合成失败：未配置 API 密钥，请在参数配置中填写 apiKey";
        }
        if (StrUtil.isBlank(text)) {
            return "语音合成失败：未提供文本内容";
        }

        log.info("语音合成: model={}, voice={}, text长度={}", model, voice, text.length());
        Path tempPath = null;
        try {
            // 1. 调用 TTS API，构造请求体
            JSONObject input = new JSONObject().set("text", text);
            JSONObject parameters = new JSONObject().set("voice", voice);
            JSONObject requestBody = new JSONObject()
                    .set("model", model)
                    .set("input", input)
                    .set("parameters", parameters);

            // The 60000 ms timeout is twice the one testConnection uses for the same endpoint.
            HttpResponse response = HttpRequest.post(endpoint)
                    .header("Authorization", "Bearer " + apiKey)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toString())
                    .timeout(60000)
                    .execute();

            // On a non-2xx status the body is read as text for the message. No file has been
            // created yet, so the finally block finds tempPath null.
            if (!response.isOk()) {
                String errorBody = response.body();
                log.error("TTS API 调用失败: HTTP {}, body={}", response.getStatus(), errorBody);
                return "语音合成失败: HTTP " + response.getStatus() + "，响应: " + errorBody;
            }

            // 2. 接收字节数据，保存为临时文件
            byte[] audioBytes = response.bodyBytes();
            if (audioBytes == null || audioBytes.length == 0) {
                return "语音合成失败：API 返回空音频数据";
            }

            // The .mp3 extension is fixed; nothing in the returned bytes is inspected to choose
            // it.
            tempPath = Files.createTempFile("tts_", ".mp3");
            // try-with-resources closes the stream before the upload, so the whole file is on disk
            // when the storage client reads it.
            try (FileOutputStream fos = new FileOutputStream(tempPath.toFile())) {
                fos.write(audioBytes);
            }
            File audioFile = tempPath.toFile();
            log.info("语音合成成功, 音频大小: {} bytes, 文件: {}", audioBytes.length, tempPath);

            // 3. 上传到云存储
            CloudStorageConsumer cloudStorage = SpringUtils.getBean(CloudStorageConsumer.class);
            // Every upload uses this same name; the rest of the method works only with the storage
            // id returned by upload.
            String fileName = "tts_audio.mp3";

            R<String> uploadResult = cloudStorage.upload(audioFile, fileName);

            // The upload's data is the storage id. A null result or a blank id counts as failure,
            // even though synthesis itself succeeded.
            if (uploadResult == null || StrUtil.isBlank(uploadResult.getData())) {
                return "语音合成失败：音频上传云存储返回为空";
            }

            String storageId = uploadResult.getData();
            log.info("音频上传成功, storageId={}", storageId);

            // 4. 生成时效链接（24小时）并返回
            R<String> previewResult = cloudStorage.getPreviewUrl(storageId, LINK_EXPIRE_HOURS);
            if (previewResult != null && StrUtil.isNotBlank(previewResult.getData())) {
                String previewUrl = previewResult.getData();
                log.info("音频预览链接（{}h有效）: {}", LINK_EXPIRE_HOURS, previewUrl);
                return "语音合成成功！音频链接（" + LINK_EXPIRE_HOURS + "小时有效）: " + previewUrl;
            }

            // When no link comes back, the upload still stands, so the call reports success with
            // the bare storage id instead of failing.
            return "语音合成成功！storageId: " + storageId + "（注：无法生成时效链接）";
        } catch (Exception e) {
            log.error("语音合成失败", e);
            return "语音合成失败: " + e.getMessage();
        } finally {
            // 清理临时文件
            if (tempPath != null) {
                // This runs after the upload and preview calls have returned, or after any failure
                // once the temp file exists. A delete error is only logged, leaving the chosen
                // return value untouched.
                try {
                    Files.deleteIfExists(tempPath);
                    log.debug("已清理临时文件: {}", tempPath);
                } catch (Exception e) {
                    log.warn("清理临时文件失败: {}", tempPath, e);
                }
            }
        }
    }

    @Override
    public Object execute(Map<String, Object> arguments) {
        // Delegates with an empty immutable config, so apiKey is null and execute returns the
        // missing-key message.
        return execute(arguments, java.util.Map.of());
    }

    @Override
    public String testConnection(Map<String, String> configParams) {
        String apiKey = configParams.get("apiKey");
        String endpoint = configParams.getOrDefault("endpoint",
                "https://dashscope.aliyuncs.com/api/v1/services/aigc/text2audio/generation");
        String model = configParams.getOrDefault("model", "cosyvoice-v1");
        String voice = configParams.getOrDefault("voice", "longxiaochun");
        if (apiKey == null || apiKey.isBlank()) {
            // This is thrown before the try, so the caller receives this IllegalArgumentException
            // directly rather than a "连接失败" wrapper.
            throw new IllegalArgumentException("API 密钥不能为空");
        }
        log.info("测试语音合成连通性: model={}, voice={}", model, voice);
        try {
            // 使用一个短文本测试 TTS 接口
            JSONObject input = new JSONObject().set("text", "测试");
            JSONObject parameters = new JSONObject()
                    .set("voice", voice)
                    .set("format", "mp3")
                    .set("sample_rate", 22050);
            JSONObject requestBody = new JSONObject()
                    .set("model", model)
                    .set("input", input)
                    .set("parameters", parameters);

            HttpResponse response = HttpRequest.post(endpoint)
                    .header("Authorization", "Bearer " + apiKey)
                    .header("Content-Type", "application/json")
                    .body(requestBody.toString())
                    .timeout(30000)
                    .execute();

            if (response.isOk()) {
                byte[] audioBytes = response.bodyBytes();
                // A null body on a 2xx response is reported as 0 bytes rather than treated as an
                // error.
                int size = audioBytes != null ? audioBytes.length : 0;
                return "连接成功! 语音合成正常，音频大小: " + size + " bytes";
            } else {
                String errorBody = response.body();
                // 返回 JSON 错误响应说明接口可达，直接带回响应内容
                if (StrUtil.isNotBlank(errorBody) && JSONUtil.isTypeJSON(errorBody)) {
                    return "连接成功（HTTP " + response.getStatus() + "），API 响应: " + errorBody;
                }
                throw new RuntimeException("HTTP " + response.getStatus() + ": " + errorBody);
            }
        } catch (Exception e) {
            // Every exception from the try is logged and rewrapped here, including the non-JSON
            // status error thrown just above.
            log.error("语音合成连通性测试失败", e);
            throw new RuntimeException("连接失败: " + e.getMessage(), e);
        }
    }

    // Returns defaultValue for a null map, a missing key or a null value. Any other value goes
    // through toString, so a non-string voice or text argument is used as its text form.
    private String getStringArg(Map<String, Object> args, String key, String defaultValue) {
        if (args != null && args.containsKey(key)) {
            Object val = args.get(key);
            return val != null ? val.toString() : defaultValue;
        }
        return defaultValue;
    }
}
