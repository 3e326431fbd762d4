/*
 * Generates one image from a text prompt through one of several image model clients, saves it to a
 * local temp file, recompresses it as a JPEG toward 512 KB, uploads it with the inherited cloud
 * helper and deletes the temp files. Subclasses set the provider, key, model, prompt and size
 * fields, then call generateCloudImage. That method runs generateImage, compressImage,
 * uploadToCloud and cleanupTempFile in that order. The provider string selects a per-provider
 * method. Each one builds that provider's config, attaches a fresh OkHttp-backed client and sends
 * a request built from the same shared fields. All settings live in instance fields, so an
 * instance holds the state of one request at a time.
 */
package com.telletro.infra.harness.mcp.builtin.base;

import com.agentsflex.core.image.GenerateImageRequest;
import com.agentsflex.core.image.Image;
import com.agentsflex.core.image.ImageModel;
import com.agentsflex.core.image.ImageResponse;
import com.agentsflex.core.llm.client.HttpClient;
import com.agentsflex.image.doubao.DoubaoImageModel;
import com.agentsflex.image.doubao.DoubaoImageModelConfig;
import com.agentsflex.image.laozhang.LaozhangImageModel;
import com.agentsflex.image.laozhang.LaozhangImageModelConfig;
import com.agentsflex.image.zenmux.ZenmuxImageModel;
import com.agentsflex.image.zenmux.ZenmuxImageModelConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import net.coobird.thumbnailator.Thumbnails;

import okhttp3.OkHttpClient;

/**
 * 图片生成模型抽象基类，按服务商调用对应图片模型生成图片
 * 子类只需配置模型参数，即可实现对应图片生成
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Slf4j
public abstract class ImageTool extends ApiTool {

    // ========================== 核心配置 ==========================
    /** 图片生成API通用配置 */
    private String provider;
    private String apiKey;
    private String model;
    /** 图片生成基础参数 */
    private String prompt;
    private String negativePrompt;
    /**
     * Width and height go to the request unchanged; an int field that is never set sends 0.
     */
    private int width; 
    private int height;

    // 常量定义：目标压缩大小（KB/字节）
    private static final long TARGET_SIZE_KB = 512;
    /**
     * 512 * 1024 = 524,288 bytes. Both the skip check and the loop's stop test compare file length
     * against this value.
     */
    private static final long TARGET_SIZE_BYTES = TARGET_SIZE_KB * 1024;

    // ========================== 通用工具方法（所有子类复用） ==========================


    /**
     * 【组合方法】一键完成：生成图片 → 压缩 → 上传云存储，返回云存储地址
     */
    protected String generateCloudImage() {
        // 1. 生成图片
        File tempFile = generateImage();
        if (tempFile == null) {
            throw new RuntimeException("未生成任何图片");
        }

        // 2. 压缩图片
        File compressedFile = compressImage(tempFile);

        // 3. 上传云存储
        String imagePath = compressedFile.getAbsolutePath();
        // Only the result of compressImage is uploaded; when compression was skipped or failed,
        // that result is the same File as tempFile.
        String cloudPath;
        try {
            cloudPath = uploadToCloud(imagePath);
        } finally {
            // 4. 自动清理临时文件
            cleanupTempFile(tempFile);
            // When compressImage returned the original, tempFile has already been deleted, so the
            // exists check makes this second call do nothing.
            cleanupTempFile(compressedFile);
        }

        log.info("图片上传成功，云存储路径: {}", cloudPath);
        return cloudPath;
    }

    /**
     * 压缩图片至指定大小以下
     * @param original 原始临时图片文件
     * @return 压缩后的临时文件 | 原文件（已达标或压缩失败）
     */
    private File compressImage(File original) {
        // A null or missing input is handed back unchanged.
        if (original == null || !original.exists()) {
            return original;
        }

        // 原始大小小于等于目标大小，直接返回
        if (original.length() <= TARGET_SIZE_BYTES) {
            log.info("图片已小于{}KB，无需压缩", TARGET_SIZE_KB);
            return original;
        }

        // Declared outside the try so the catch block can mark a partly written output for
        // deletion.
        File compressedFile = null;
        try {
            // 创建压缩后临时文件
            compressedFile = File.createTempFile("compressed_", ".jpg");

            // 质量初始值
            double quality = 0.8;
            // 循环压缩，直到文件大小达标（最多尝试10次避免死循环）
            for (int i = 0; i < 10; i++) {
                // 使用Thumbnails压缩（保持分辨率1:1，仅压缩质量）
                Thumbnails.of(original)
                        .scale(1.0)
                        .outputFormat("jpg")
                        .outputQuality(quality)
                        .toFile(compressedFile);

                // 检查当前文件大小
                if (compressedFile.length() <= TARGET_SIZE_BYTES) {
                    // Stops at the first quality level whose output fits within the limit.
                    break;
                }

                // 未达标，降低质量（每次降0.15，低于0.1则停止）
                quality -= 0.15;
                // Quality steps are 0.8, 0.65, 0.5, 0.35 and 0.2; after the 0.2 pass it drops to
                // about 0.05 and the loop exits. At most five encodes run, so the ten-pass cap is
                // never reached.
                if (quality < 0.1f) {
                    break;
                }
            }

            log.info("图片压缩完成 → 原大小：{}KB，压缩后：{}KB", 
                    original.length() / 1024, compressedFile.length() / 1024);
            // Returned even when the last pass is still above the limit.
            return compressedFile;
        } catch (Exception e) {
            log.error("图片压缩失败，使用原图上传", e);
            if (compressedFile != null && compressedFile.exists()) {
                compressedFile.deleteOnExit();
            }
            // The caller then uploads the uncompressed original and deletes that single file.
            return original; // 压缩失败兜底返回原图
        }
    }


    /**
     * 【核心】生成图片，返回本地临时图片文件（未生成图片时为 null）
     */
    protected File generateImage() {

        File tempFile = null;
        try {
            ImageResponse generate;

            // 1. 调用 Agentsflex 生成图片
            switch (provider.trim().toLowerCase()) {
                case "laozhang":
                    generate = generateLaozhangImage();
                    break;
                case "zenmux":
                    generate = generateZenmuxImage();
                    break;
                // Any provider other than the two above, after trimming and lowercasing, goes to
                // Doubao. For example, " ZenMux " matches zenmux, while "openai" falls through to
                // here.
                default:
                    generate = generateDoubaoImage();
                    break;
            }

            // 2. 校验生成结果
            if (generate != null && generate.isError()) {
                String errMsg = generate.getErrorMessage();
                log.error("图片生成API返回错误: {}", errMsg);
                // This is thrown inside the try, so the generic catch below wraps it again with a
                // second message prefix.
                throw new RuntimeException("图片生成失败：" + errMsg);
            }

            // 3. 写入本地临时文件
            if (generate != null && generate.getImages() != null && !generate.getImages().isEmpty()) {
                // Only the first image is kept, which matches the request asking for exactly one.
                Image image = generate.getImages().getFirst();
                // The random UUID in the prefix keeps names distinct across concurrent calls.
                tempFile = Files.createTempFile("image_" + UUID.randomUUID(), ".jpg").toFile();
                image.writeToFile(tempFile);
                log.info("图片生成成功，临时文件: {}", tempFile.getAbsolutePath());
            } else {
                log.warn("未生成任何图片");
            }
            // Null here means the provider returned no images and no error.
            return tempFile;
        } catch (IOException e) {
            log.error("创建临时文件失败", e);
            throw new RuntimeException("创建图片文件失败", e);
        } catch (Exception e) {
            log.error("生成图片失败", e);
            if (tempFile != null && tempFile.exists()) {
                try {
                    Files.delete(tempFile.toPath());
                    log.debug("异常清理临时文件成功: {}", tempFile.getAbsolutePath());
                } catch (Exception ex) {
                    log.warn("异常清理临时文件失败", ex);
                }
            }
            throw new RuntimeException("图片生成异常：" + e.getMessage(), e);
        }
    }

    private ImageResponse generateDoubaoImage(){
        // 1. 初始化 Agentsflex 配置
        DoubaoImageModelConfig config = new DoubaoImageModelConfig();

        // This reads the field: the local variable named model that shadows it is declared only
        // after this point.
        if(model != null){
            config.setModel(model);
        }

        config.setApiKey(apiKey);

        // From here on, model refers to the local client and no longer to the configured model
        // name.
        DoubaoImageModel model = new DoubaoImageModel(config);
        model.setHttpClient(getHttpClient());

        return buildAndSendRequest(model);
    }

    private ImageResponse generateLaozhangImage() {
        // 1. 初始化 Agentsflex 配置
        LaozhangImageModelConfig config = new LaozhangImageModelConfig();

        if(model != null){
            config.setModel(model);
        }

        config.setApiKey(apiKey);

        LaozhangImageModel model = new LaozhangImageModel(config);
        model.setHttpClient(getHttpClient());

        return buildAndSendRequest(model);
    }

    private ImageResponse generateZenmuxImage() {
        // 1. 初始化 Agentsflex 配置
        ZenmuxImageModelConfig config = new ZenmuxImageModelConfig();
        config.setApiKey(apiKey);

        if(model != null){
            config.setModel(model);
        }

        ZenmuxImageModel model = new ZenmuxImageModel(config);
        HttpClient httpClient = getHttpClient();

        model.setHttpClient(httpClient);
        return buildAndSendRequest(model);
    }

    private HttpClient getHttpClient() {
        // A new client is built for every generation. The 300-second read timeout lets a slow
        // generation response arrive, and connection failures are retried.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(45, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        HttpClient httpClient = new HttpClient(okHttpClient);
        return httpClient;
    }


    private ImageResponse buildAndSendRequest(ImageModel imageModel) {
        GenerateImageRequest request = new GenerateImageRequest();
        request.setPrompt(prompt);
        // A null negative prompt falls back to a fixed default, so the request always carries one.
        request.setNegativePrompt(
                negativePrompt != null ? negativePrompt: "人物");
        // One image is requested because generateImage uses only the first result.
        request.setN(1);
        request.setSize( width, height);
        request.setWatermark(false); // 关闭水印，按需开启true
        return imageModel.generate(request);
    }


    /**
     * 清理临时文件（工具方法）
     */
    protected void cleanupTempFile(File file) {
        // The exists check makes repeated calls on the same file harmless, and deletion errors are
        // only logged.
        if (file != null && file.exists()) {
            try {
                Files.delete(file.toPath());
                log.debug("已删除临时文件: {}", file.getAbsolutePath());
            } catch (Exception e) {
                log.warn("删除临时文件失败: {}", file.getAbsolutePath(), e);
            }
        }
    }

}
