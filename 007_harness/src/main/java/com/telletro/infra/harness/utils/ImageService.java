/*
 * Serves image bytes from an in-memory Guava cache that holds up to 1000 entries, each dropped an
 * hour after its last read. Images are downloaded from cloud storage only on a miss, and
 * clearCache evicts one entry so the next read fetches it again.
 */
package com.telletro.infra.harness.utils;

import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImageService {

    @Autowired
    private CloudStorageConsumer storageConsumer;

    // 使用内存缓存（Guava Cache）
    private final Cache<String, byte[]> imageCache = CacheBuilder.newBuilder()
            .maximumSize(1000) // 最大缓存条目数
            .expireAfterAccess(1, TimeUnit.HOURS) // 最后一次访问 1 小时后过期
            .build();

    public byte[] getImage(String imageId) throws IOException {
        try {
            // Guava runs the loader only on a miss, and concurrent callers for the same id wait on
            // that single load.
            return imageCache.get(imageId, () -> {
                // 从存储服务下载图片
                return storageConsumer.download(imageId, progress -> {
                    // 忽略下载进度
                });
            });
        } catch (ExecutionException e) {
            // Loader failures arrive wrapped: an IOException is rethrown as is, and any other
            // checked cause is wrapped in a new IOException.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new IOException("获取图片失败", cause);
        }
    }

    /**
     * 清除缓存
     */
    public void clearCache(String imageId) {
        imageCache.invalidate(imageId);
    }
}
