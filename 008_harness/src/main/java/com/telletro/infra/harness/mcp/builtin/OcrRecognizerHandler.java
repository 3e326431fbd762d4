/*
 * Recognizes text in an image given by URL. execute checks the API key and the URL, downloads the
 * image into a temp file whose extension comes from guessFileSuffix, and posts that file as the
 * multipart field "file" with the key in the X-Gate-Authorization header. It returns the service's
 * response body unchanged. testConnection takes the same upload path with a tiny PNG held in
 * memory, so it needs no image URL. execute returns failures as readable strings, while
 * testConnection throws them, and each temp file is removed in a finally block once its request is
 * done.
 */
package com.telletro.infra.harness.mcp.builtin;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.telletro.infra.harness.mcp.executor.BuiltinHandlerDef;
import com.telletro.infra.harness.mcp.executor.BuiltinParamDef;
import com.telletro.infra.harness.mcp.executor.BuiltinToolHandler;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 内置处理器：OCR 文字识别。
 * <p>
 * 对图片进行通用文字识别（OCR），传入图片 URL 地址，自动下载到临时目录后，
 * 使用 multipart/form-data 上传到 OCR 识别服务，返回识别结果。
 */
@Slf4j
@BuiltinHandlerDef(
        name = "OCR 文字识别",
        description = "对图片进行通用文字识别（OCR），传入图片 URL 地址，返回识别到的文字内容。",
        params = {
                @BuiltinParamDef(
                        name = "apiKey",
                        label = "API 密钥",
                        description = "网关鉴权密钥",
                        required = true,
                        encrypted = true
                ),
                @BuiltinParamDef(
                        name = "endpoint",
                        label = "接口地址",
                        description = "OCR 识别 API 的完整地址",
                        defaultValue = "https://ocr-gateway.example/smart-ocr/api/infra/smart/ocr/generalText"
                )
        },
        inputParams = {
                @BuiltinParamDef(
                        name = "imageUrl",
                        label = "图片 URL",
                        description = "待识别图片的 URL 地址，如 https://xxx.com/image.jpg",
                        required = true,
                        type = "string"
                )
        }
)
public class OcrRecognizerHandler implements BuiltinToolHandler {

    @Override
    public String getName() {
        return "ocrRecognizer";
    }

    @Override
    public Object execute(Map<String, Object> arguments, Map<String, String> configParams) {
        String apiKey = configParams.get("apiKey");
        // This default repeats the annotation's defaultValue, so a config map with no endpoint
        // entry still reaches the same address; keep the two in step.
        String endpoint = configParams.getOrDefault("endpoint",
                "https://ocr-gateway.example/smart-ocr/api/infra/smart/ocr/generalText");
        String imageUrl = getStringArg(arguments, "imageUrl", "");

        // Both checks return a message instead of throwing. The single-argument execute passes an
        // empty config, so apiKey is null and this first branch is what returns.
        if (StrUtil.isBlank(apiKey)) {
            return "OCR 识别失败：未配置 API 密钥，请在参数配置中填写 apiKey";
        }
        if (StrUtil.isBlank(imageUrl)) {
            return "OCR 识别失败：未提供图片 URL";
        }

        log.info("OCR 识别: endpoint={}, imageUrl={}", endpoint, imageUrl);
        Path tempPath = null;
        try {
            // A malformed URL throws here, and the catch below turns it into an "OCR 识别失败: ..."
            // string. tempPath is still null at that point, so the finally block has nothing to
            // delete.
            URL sourceUrl = new URL(imageUrl);
            String protocol = sourceUrl.getProtocol();
            // new URL also accepts schemes such as file or ftp, so only http and https pass before
            // any connection is opened; "file:/tmp/x.png" returns the protocol message here.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return "OCR 识别失败：图片 URL 仅支持 http 或 https 协议";
            }

            /* 创建临时文件并下载图片 */
            String suffix = guessFileSuffix(imageUrl);
            // The guessed suffix becomes the temp file's extension, so the uploaded file keeps an
            // extension matching the source image where one could be found.
            tempPath = Files.createTempFile("ocr_", suffix);

            URLConnection conn = sourceUrl.openConnection();
            // Both values are in milliseconds, so a slow image host fails after 30 seconds of
            // connecting, or 30 seconds waiting for data, instead of blocking the call.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            try (InputStream in = conn.getInputStream()) {
                // REPLACE_EXISTING is needed because createTempFile has already created the file;
                // without it the copy fails with FileAlreadyExistsException.
                Files.copy(in, tempPath, StandardCopyOption.REPLACE_EXISTING);
            }
            File imageFile = tempPath.toFile();
            log.info("图片下载成功: {} → {}, 大小: {} bytes", imageUrl, tempPath, imageFile.length());

            HttpResponse response = HttpRequest.post(endpoint)
                    .header("X-Gate-Authorization", apiKey)
                    .form("file", imageFile)
                    .timeout(30000)
                    .execute();

            String body = response.body();
            log.debug("OCR API 响应: {}", body);

            // isOk accepts any 2xx status, and the body is passed back unparsed. Any other status
            // yields a message carrying the code and the body.
            if (response.isOk()) {
                return body;
            } else {
                return "OCR 识别失败: HTTP " + response.getStatus() + "，响应: " + body;
            }
        } catch (Exception e) {
            log.error("OCR 识别失败", e);
            return "OCR 识别失败: " + e.getMessage();
        } finally {
            /* 清理临时文件 */
            if (tempPath != null) {
                // This runs on every path once the file exists, including failed downloads and
                // uploads. A failed delete is only logged, so it cannot replace the result already
                // chosen.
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
        // Delegates with an empty immutable config, so apiKey is missing and the call ends at the
        // API-key check.
        return execute(arguments, java.util.Map.of());
    }

    @Override
    public String testConnection(Map<String, String> configParams) {
        String apiKey = configParams.get("apiKey");
        String endpoint = configParams.getOrDefault("endpoint",
                "https://ocr-gateway.example/smart-ocr/api/infra/smart/ocr/generalText");
        // This is thrown before the try, so the IllegalArgumentException reaches the caller as is,
        // not wrapped as "连接失败".
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalArgumentException("API 密钥不能为空");
        }
        log.info("测试 OCR 连通性: endpoint={}", endpoint);
        try {
            /* 创建一个最小 PNG 图片用于连通性测试 */
            byte[] tinyPng = createMinimalPng();
            Path tempPath = Files.createTempFile("ocr_test_", ".png");
            Files.write(tempPath, tinyPng);
            File testFile = tempPath.toFile();

            try {
                HttpResponse response = HttpRequest.post(endpoint)
                        .header("X-Gate-Authorization", apiKey)
                        .form("file", testFile)
                        .timeout(15000)
                        .execute();
                String body = response.body();
                log.debug("OCR 连通性测试响应: {}", body);

                // Any HTTP answer, even an error status, counts as connected here. Only exceptions
                // such as a refused connection or a 15-second timeout become the RuntimeException
                // below.
                if (response.isOk()) {
                    return "连接成功! API 响应: " + body;
                } else {
                    return "连接成功（HTTP " + response.getStatus() + "），API 响应: " + body;
                }
            } finally {
                // The inner finally deletes the test file whether the post succeeds or throws.
                Files.deleteIfExists(tempPath);
            }
        } catch (Exception e) {
            log.error("OCR 连通性测试失败", e);
            throw new RuntimeException("连接失败: " + e.getMessage(), e);
        }
    }

    /** 根据 URL 中的扩展名推测文件后缀 */
    private String guessFileSuffix(String urlStr) {
        try {
            String path = new URL(urlStr).getPath();
            int dotIdx = path.lastIndexOf('.');
            // dotIdx > 0 skips a dot in the first character, and the upper bound skips a trailing
            // dot such as "/photo.", which would give a bare ".".
            if (dotIdx > 0 && dotIdx < path.length() - 1) {
                String suffix = path.substring(dotIdx);
                // Suffixes of up to five characters, dot included, are kept, such as ".jpeg".
                // ".tiffx" is too long, and a dotted directory like "/v1.2/img" gives ".2/img",
                // which the slash test rejects; both fall back to ".png".
                if (suffix.length() <= 5 && suffix.indexOf('/') < 0) {
                    return suffix;
                }
            }
        } catch (Exception ignored) {
            /* 忽略解析错误 */
        }
        return ".png";
    }

    /** 创建一个最小的 1x1 PNG 图片字节数组（用于连通性测试） */
    private byte[] createMinimalPng() {
        return new byte[]{
                (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
                0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52,
                0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01,
                0x08, 0x06, 0x00, 0x00, 0x00, 0x1F, 0x15, (byte) 0xC4,
                (byte) 0x89, 0x00, 0x00, 0x00, 0x0A, 0x49, 0x44, 0x41,
                0x54, 0x78, (byte) 0x9C, 0x62, 0x00, 0x00, 0x00, 0x02,
                0x00, 0x01, (byte) 0xE5, 0x27, (byte) 0xDE, (byte) 0xFC, 0x00, 0x00,
                0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82
        };
    }

    // Returns defaultValue for a null map, a missing key or a null value. Any other value goes
    // through toString, so a numeric argument becomes its text.
    private String getStringArg(Map<String, Object> args, String key, String defaultValue) {
        if (args != null && args.containsKey(key)) {
            Object val = args.get(key);
            return val != null ? val.toString() : defaultValue;
        }
        return defaultValue;
    }
}
