/*
 * Implements the fileUpload tool: it downloads an http or https URL into a temporary file,
 * optionally renames it inside a fresh temporary directory, uploads it through the
 * CloudStorageConsumer bean and asks for a 24-hour preview link. Failures in execute come back as
 * message strings, while testConnection throws instead. The temporary file and directory are held
 * in locals declared outside the try, so the finally block can remove them.
 */
package com.telletro.infra.harness.mcp.builtin;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.common.facade.response.R;
import com.telletro.infra.common.web.log.utils.SpringUtils;
import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;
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
 * 文件上传处理器
 *
 * <p>从指定 URL 下载文件，上传到云存储，返回带时效性（24小时）的文件访问链接。</p>
 *
 * <p>使用流程：</p>
 * <ol>
 *   <li>AI 调用 fileUpload 工具，传入文件 URL</li>
 *   <li>工具下载文件到临时目录</li>
 *   <li>调用 CloudStorageConsumer 上传至云存储</li>
 *   <li>返回 24 小时有效的文件访问链接</li>
 * </ol>
 */
@Slf4j
@BuiltinHandlerDef(
    name = "文件上传",
    description = "从指定 URL 下载文件并上传到云存储，返回带时效性（24小时）的文件访问链接。",
    params = {},
    inputParams = {
            @BuiltinParamDef(name = "fileUrl", label = "文件 URL", description = "待上传文件的 URL 地址，如 https://xxx.com/document.pdf", type = "string", required = true),
            @BuiltinParamDef(name = "fileName", label = "文件名", description = "可选，指定上传后的文件名（含后缀），留空则自动从 URL 推断", type = "string", required = false)
    }
)
public class FileUploadHandler implements BuiltinToolHandler {

    // Passed to getPreviewUrl as the link lifetime in hours and repeated in the success message.
    private static final int PREVIEW_TIMEOUT_HOURS = 24;

    @Override
    public String getName() {
        return "fileUpload";
    }

    @Override
    public Object execute(Map<String, Object> arguments, Map<String, String> configParams) {
        // A missing key or a null value becomes the empty string, which the blank check below
        // rejects.
        String fileUrl = getStringArg(arguments, "fileUrl", "");
        String fileName = getStringArg(arguments, "fileName", "");

        if (StrUtil.isBlank(fileUrl)) {
            return "文件上传失败：未提供文件 URL";
        }

        log.info("文件上传: fileUrl={}", fileUrl);

        // Declared before the try so the finally block can delete whatever was created before a
        // failure.
        Path tempPath = null;
        Path tempDir = null;
        try {
            // 仅支持通过 http/https 下载
            URL url = new URL(fileUrl);
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return "文件上传失败：仅支持 http/https 协议的文件 URL";
            }

            // 创建临时文件
            String suffix = guessFileSuffix(fileUrl);
            // createTempFile already creates an empty file, e.g. upload_123.pdf for a .pdf URL.
            tempPath = Files.createTempFile("upload_", suffix);

            // 下载文件
            URLConnection conn = url.openConnection();
            // Connecting waits at most 15 seconds, and each read at most 30 seconds.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            try (InputStream in = conn.getInputStream()) {
                // REPLACE_EXISTING is needed because the target file already exists; without it
                // Files.copy throws FileAlreadyExistsException.
                Files.copy(in, tempPath, StandardCopyOption.REPLACE_EXISTING);
            }

            File tempFile = tempPath.toFile();
            log.info("文件下载成功: {} → {}, 大小: {} bytes", fileUrl, tempPath, tempFile.length());

            // 如果指定了文件名，重命名文件
            if (StrUtil.isNotBlank(fileName)) {
                // 只保留文件名部分，避免路径穿越到临时目录之外
                tempDir = Files.createTempDirectory("upload_");
                // getFileName keeps only the last element, e.g. ../../x/report.pdf becomes
                // report.pdf. Because the directory is fresh, no other file can share that name.
                Path renamedPath = tempDir.resolve(Path.of(fileName).getFileName().toString());
                Files.move(tempPath, renamedPath, StandardCopyOption.REPLACE_EXISTING);
                // tempPath is reassigned so the finally block deletes the renamed file rather than
                // the moved-away original.
                tempPath = renamedPath;
                tempFile = tempPath.toFile();
            }

            // 上传到云存储
            CloudStorageConsumer cloudStorage = SpringUtils.getBean(CloudStorageConsumer.class);

            // A given fileName is sent as written, while the stored copy uses only its last path
            // element. Without a fileName the temporary name is sent.
            String originalFilename = StrUtil.isNotBlank(fileName) ? fileName : tempPath.getFileName().toString();

            R<String> uploadResult = cloudStorage.upload(tempFile, originalFilename);

            // A null response or a blank storage id counts as failure, and no preview is
            // requested.
            if (uploadResult == null || StrUtil.isBlank(uploadResult.getData())) {
                return "文件上传失败：云存储返回为空";
            }

            String storageId = uploadResult.getData();
            log.info("文件上传成功, storageId={}", storageId);

            // 获取带时效的访问链接
            R<String> previewResult = cloudStorage.getPreviewUrl(storageId, PREVIEW_TIMEOUT_HOURS);
            if (previewResult != null && StrUtil.isNotBlank(previewResult.getData())) {
                String previewUrl = previewResult.getData();
                log.info("文件预览链接（{}h有效）: {}", PREVIEW_TIMEOUT_HOURS, previewUrl);
                return "文件上传成功！访问链接（" + PREVIEW_TIMEOUT_HOURS + "小时有效）: " + previewUrl;
            }

            // Reached when the preview call returns null or a blank link; the upload itself has
            // still succeeded.
            return "文件上传成功！storageId: " + storageId + "（注：无法生成时效链接）";

        } catch (Exception e) {
            // Every exception, including a malformed URL or a network timeout, becomes a result
            // string instead of propagating.
            log.error("文件上传失败", e);
            return "文件上传失败: " + e.getMessage();
        } finally {
            // 清理临时文件
            if (tempPath != null) {
                try {
                    Files.deleteIfExists(tempPath);
                    log.debug("已清理临时文件: {}", tempPath);
                    // The directory is removed only after the file, since deleteIfExists fails on
                    // a non-empty directory.
                    if (tempDir != null) {
                        Files.deleteIfExists(tempDir);
                    }
                } catch (Exception e) {
                    log.warn("清理临时文件失败: {}", tempPath, e);
                }
            }
        }
    }

    @Override
    public Object execute(Map<String, Object> arguments) {
        // This handler reads no config params, so an empty map is enough.
        return execute(arguments, Map.of());
    }

    @Override
    public String testConnection(Map<String, String> configParams) {
        log.info("测试文件上传连通性");

        Path tempPath = null;
        try {
            // 创建一个小测试文件
            tempPath = Files.createTempFile("upload_test_", ".txt");
            Files.writeString(tempPath, "connectivity test");
            File testFile = tempPath.toFile();

            // 通过云存储上传测试
            CloudStorageConsumer cloudStorage = SpringUtils.getBean(CloudStorageConsumer.class);
            R<String> result = cloudStorage.upload(testFile);

            if (result == null || StrUtil.isBlank(result.getData())) {
                // Unlike execute, failures here are thrown, then wrapped in a RuntimeException by
                // the catch below.
                throw new RuntimeException("上传测试文件返回为空");
            }

            return "连接成功! 文件上传正常，返回 storageId: " + result.getData();

        } catch (Exception e) {
            log.error("文件上传连通性测试失败", e);
            throw new RuntimeException("连接失败: " + e.getMessage(), e);
        } finally {
            if (tempPath != null) {
                try {
                    Files.deleteIfExists(tempPath);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 根据 URL 猜测文件后缀
     */
    private String guessFileSuffix(String urlStr) {
        try {
            String path = new URL(urlStr).getPath();
            int dotIdx = path.lastIndexOf('.');
            // getPath leaves out any query string. For example, /a/report.pdf gives .pdf and
            // /a/data.tar.gz gives .gz. By contrast, /a/file. (trailing dot), /v1.2/item (slash
            // after the dot) and /a/x.document (longer than six characters) all fall back to .tmp.
            if (dotIdx > 0 && dotIdx < path.length() - 1) {
                String suffix = path.substring(dotIdx);
                // 限制后缀长度，防止过长的非文件后缀
                if (suffix.length() <= 6 && suffix.indexOf('/') < 0) return suffix;
            }
        } catch (Exception ignored) {
        }
        return ".tmp";
    }

    private String getStringArg(Map<String, Object> args, String key, String defaultValue) {
        // A key that is present with a null value still falls back to the default.
        if (args != null && args.containsKey(key)) {
            Object val = args.get(key);
            return val != null ? val.toString() : defaultValue;
        }
        return defaultValue;
    }
}
