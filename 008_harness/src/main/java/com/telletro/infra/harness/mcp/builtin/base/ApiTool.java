/*
 * Base class for MCP tool executors that adds one helper: it uploads a local file to cloud storage
 * and returns the preview URL that the storage service reports.
 */
package com.telletro.infra.harness.mcp.builtin.base;

import com.telletro.infra.common.web.log.utils.SpringUtils;
import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;
import com.telletro.infra.harness.mcp.executor.McpToolExecutor;

import java.io.File;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * 工具基类，提供上传到云存储的能力
 */
@Data
@Slf4j
public abstract class ApiTool implements McpToolExecutor {

    /**
     * 上传到云存储
     * - 参数：本地文件路径
     * - 返回：云存储中的预览地址
     */
    protected String uploadToCloud(String filePath) {

        // The consumer is fetched from the Spring context on every call, so a Spring context must
        // be running. The file is sent under a fixed storage key, and the response's data field is
        // returned as the preview URL.
        CloudStorageConsumer cloudStorageConsumer = SpringUtils.getBean(CloudStorageConsumer.class);

        // 读取文件并上传
        String previewUrl = cloudStorageConsumer.uploadCallbackUrl(new File(filePath), "qiniu-kodo-pub").getData();
        log.debug("previewUrl:{}", previewUrl);

        return previewUrl;
    }

}
