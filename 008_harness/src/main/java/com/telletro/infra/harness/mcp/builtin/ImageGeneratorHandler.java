/*
 * Implements the imageGenerator tool. execute takes the API key, provider and optional model from
 * config params, and the prompt, negative prompt and size from the call arguments. It copies them
 * onto a new ImageToolRunner and returns the scene description followed by the URL the runner
 * produces. testConnection performs the same steps with a fixed test prompt but throws on failure
 * instead of returning a message.
 */
package com.telletro.infra.harness.mcp.builtin;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.mcp.builtin.base.ImageTool;
import com.telletro.infra.harness.mcp.entity.McpToolEntity;
import com.telletro.infra.harness.mcp.executor.BuiltinHandlerDef;
import com.telletro.infra.harness.mcp.executor.BuiltinParamDef;
import com.telletro.infra.harness.mcp.executor.BuiltinToolHandler;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 图片生成处理器
 *
 * <p>根据文本描述生成图片，支持正向提示词、反向提示词和尺寸设置。</p>
 *
 * <p>技术实现：复用 ImageTool 的图片生成能力。</p>
 *
 * <p>使用流程：</p>
 * <ol>
 *   <li>AI 调用 imageGenerator 工具，传入场景描述</li>
 *   <li>工具通过 ImageTool 调用 AI 图像生成服务（豆包等）</li>
 *   <li>返回图片 URL</li>
 * </ol>
 */
@Slf4j
@BuiltinHandlerDef(
    name = "图片生成工具",
    description = "根据文本描述生成图片，支持设置正向提示词、反向提示词和图片尺寸。支持 doubao / laozhang / zenmux 等多种厂商。",
    params = {
            @BuiltinParamDef(name = "apiKey", label = "API 密钥", description = "图片生成服务的 API Key", encrypted = true, required = true),
            @BuiltinParamDef(name = "provider", label = "服务厂商", description = "可选值：doubao（豆包）、laozhang（老张）、zenmux，默认 doubao", defaultValue = "doubao"),
            @BuiltinParamDef(name = "model", label = "模型名称", description = "可选，指定具体模型，留空使用默认模型", required = false)
    },
    inputParams = {
            @BuiltinParamDef(name = "sceneDesc", label = "场景描述", description = "要生成图片的文本描述，如：一只在草地上奔跑的金毛犬", type = "string", required = true),
            @BuiltinParamDef(name = "negativeDesc", label = "反向提示词", description = "不希望出现在图片中的内容，留空表示不限制", type = "string", required = false),
            @BuiltinParamDef(name = "width", label = "图片宽度", description = "生成图片的宽度（像素），默认 2048", type = "integer", defaultValue = "2048"),
            @BuiltinParamDef(name = "height", label = "图片高度", description = "生成图片的高度（像素），默认 2048", type = "integer", defaultValue = "2048")
    }
)
public class ImageGeneratorHandler implements BuiltinToolHandler {

    @Override
    public String getName() {
        return "imageGenerator";
    }

    @Override
    public Object execute(Map<String, Object> arguments, Map<String, String> configParams) {
        // Through the one-argument execute, configParams is an empty map, so apiKey is null and
        // the call ends at the missing-key check below.
        String apiKey = configParams.get("apiKey");
        // The doubao default applies only when the key is absent. A present value is used as given
        // and later trimmed and lowercased, e.g. " Doubao " becomes doubao.
        String provider = configParams.getOrDefault("provider", "doubao");
        String model = configParams.get("model");

        String sceneDesc = getStringArg(arguments, "sceneDesc", "");
        String negativeDesc = getStringArg(arguments, "negativeDesc", "");
        // Numbers or numeric text are accepted: 1024 or "1024 " gives 1024, 1024.9 gives 1024 by
        // truncation, and "wide" gives the 2048 default.
        int width = getIntArg(arguments, "width", 2048);
        int height = getIntArg(arguments, "height", 2048);

        // The key is checked before any runner is built, so no provider call is made without one.
        if (StrUtil.isBlank(apiKey)) {
            return "图片生成失败：未配置 API 密钥，请在参数配置中填写 apiKey";
        }

        log.info("图片生成: provider={}, model={}, width={}, height={}", provider, model, width, height);

        try {
            // A new runner for each call keeps one request's settings out of the next.
            ImageToolRunner runner = new ImageToolRunner();
            runner.setApiKey(apiKey);
            runner.setProvider(provider.trim().toLowerCase());
            // The model is set only when non-blank, which leaves the runner's own default in place
            // otherwise.
            if (StrUtil.isNotBlank(model)) {
                runner.setModel(model);
            }
            runner.setPrompt(sceneDesc);
            runner.setNegativePrompt(negativeDesc);
            runner.setWidth(width);
            runner.setHeight(height);

            String cloudUrl = runner.run();
            // The scene description is echoed before the URL in the returned text.
            return sceneDesc + " 图片地址：" + cloudUrl;

        } catch (Exception e) {
            // Any exception from configuration or generation becomes a returned message rather
            // than propagating.
            log.error("图片生成失败", e);
            return "图片生成失败: " + e.getMessage();
        }
    }

    @Override
    public Object execute(Map<String, Object> arguments) {
        return execute(arguments, Map.of());
    }

    @Override
    public String testConnection(Map<String, String> configParams) {
        String apiKey = configParams.get("apiKey");
        String provider = configParams.getOrDefault("provider", "doubao");
        String model = configParams.get("model");

        // Unlike execute, a missing key here throws IllegalArgumentException. The throw sits
        // outside the try, so it is not rewrapped.
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalArgumentException("API 密钥不能为空");
        }
        log.info("测试图片生成连通性: provider={}, model={}", provider, model);

        try {
            // 通过 ImageTool 调用真实的 API 验证连通性
            ImageToolRunner runner = new ImageToolRunner();
            runner.setApiKey(apiKey);
            runner.setProvider(provider.trim().toLowerCase());
            if (StrUtil.isNotBlank(model)) {
                runner.setModel(model);
            }
            runner.setPrompt("test");
            runner.setNegativePrompt("");
            // The test makes a real generation request at the same 2048 by 2048 default size.
            runner.setWidth(2048);
            runner.setHeight(2048);

            String cloudUrl = runner.run();
            if (StrUtil.isBlank(cloudUrl)) {
                // A blank URL is still reported as a successful connection, since the call itself
                // did not throw.
                return "连接成功，但未返回图片地址";
            }

            return "连接成功! 厂商=" + provider + "，图片生成并上传成功，URL: " + cloudUrl;

        } catch (Exception e) {
            log.error("图片生成连通性测试失败", e);
            throw new RuntimeException("连接失败: " + e.getMessage(), e);
        }
    }

    // ================== 内部工具方法 ==================

    private String getStringArg(Map<String, Object> args, String key, String defaultValue) {
        if (args != null && args.containsKey(key)) {
            Object val = args.get(key);
            return val != null ? val.toString() : defaultValue;
        }
        return defaultValue;
    }

    private int getIntArg(Map<String, Object> args, String key, int defaultValue) {
        if (args != null && args.containsKey(key)) {
            Object val = args.get(key);
            if (val instanceof Number) {
                return ((Number) val).intValue();
            }
            // A key mapped to null also reaches this line. Calling toString() on null throws, and
            // the catch returns the default.
            try {
                return Integer.parseInt(val.toString().trim());
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * 内部图片生成运行器
     *
     * <p>继承 ImageTool，通过子类暴露其 generateCloudImage() 图片生成能力。</p>
     */
    private static class ImageToolRunner extends ImageTool {

        /**
         * 执行图片生成
         *
         * @return 图片 URL
         */
        public String run() {
            // Returns the inherited generateCloudImage() result unchanged; the handler treats it
            // as the image URL.
            return generateCloudImage();
        }

        @Override
        public String getType() {
            return "BUILTIN";
        }

        @Override
        public Object execute(McpToolEntity tool, Map<String, Object> arguments) {
            // Blocks use through the generic McpToolEntity path, so this runner is driven only
            // through run().
            throw new UnsupportedOperationException("请使用 ImageGeneratorHandler.execute() 调用");
        }
    }
}
