/*
 * Runs document text extraction off the request thread and records progress on the document
 * through IKnowledgeDocumentService. submitParse queues each job on a bounded parse pool. Its
 * worker marks the document PROCESSING and runs the extraction on a second pool so it can wait
 * with a timeout. It then stores the text with INDEXING, or FAILED with an error. Scheduled jobs
 * fail records stuck in PROCESSING and purge old files from the shared temp directory, while
 * startup fails unfinished work and creates that directory.
 */
package com.telletro.infra.harness.knowledge.service;

import com.telletro.infra.harness.knowledge.utils.reader.DocumentReaderFactory;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 文档异步解析服务
 * <p>
 * 上传文档后独立提交到线程池异步解析（提取文本后等待索引），
 * 不阻塞请求。解析状态通过数据库持久化。
 * <p>
 * 解析流程：PENDING → PROCESSING → INDEXING / FAILED
 * <p>
 * 防线：
 * <ul>
 *   <li>init：服务启动时将遗留的未完成任务标记为 FAILED，并创建临时目录</li>
 *   <li>cleanTempFiles：每小时清理过期临时文件</li>
 *   <li>checkStaleProcessing：每5分钟看门狗，标记超时 PROCESSING 任务</li>
 *   <li>5分钟超时：单个文档解析超过5分钟自动标记 FAILED</li>
 * </ul>
 */
@Slf4j
@Service
public class DocumentParseService {

    @Autowired
    private IKnowledgeDocumentService documentService;

    /** 临时文件存放目录 */
    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir")
            + File.separator + "harness_knowledge_upload";

    /** 单个文档解析超时时间（分钟） */
    private static final int PARSE_TIMEOUT_MINUTES = 5;

    /** 判定 PROCESSING 过久的阈值（分钟） */
    private static final int STALE_THRESHOLD_MINUTES = 10;

    /**
     * 解析线程池：通过 CallerRunsPolicy 避免服务器长期高负载。
     * 核心3个常驻线程，最多5个并发解析线程，队列100个任务，
     * 达到上限时由提交任务的线程自己执行（形成天然背压）。
     */
    private final ExecutorService parseExecutor = new ThreadPoolExecutor(
            3, 5, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(100),
            r -> {
                // With a bounded queue, threads beyond the 3 core ones are added only once 100
                // tasks are waiting; with all 5 busy and the queue full, CallerRunsPolicy runs the
                // job inside submitParse on the caller's thread. Daemon threads do not hold the
                // JVM open at exit.
                Thread t = new Thread(r, "doc-parse-worker");
                t.setDaemon(true);
                return t;
            },
            new ThreadPoolExecutor.CallerRunsPolicy()
    );

    /**
     * 提取线程池：固定5个线程执行文件文本提取，便于解析线程做超时控制。
     */
    private final ExecutorService extractionExecutor = Executors.newFixedThreadPool(5, r -> {
        // Each parse task blocks on one extraction here, so at most 5 extractions run at once.
        Thread t = new Thread(r, "doc-extract-worker");
        t.setDaemon(true);
        return t;
    });

    // ==================== 服务启动自动修正 ====================

    /**
     * 服务启动时自动修正遗留的未完成任务。
     * 每次服务启动/重启时自动执行，将未完成的解析任务
     * 标记为 FAILED，因为服务已重启，这些任务不可能继续运行。
     * 同时确保临时文件目录存在。
     */
    @EventListener(ApplicationReadyEvent.class)
    public void init() {
        // 确保临时目录存在
        File dir = new File(TEMP_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // 将遗留的未完成任务标记为 FAILED
        int count = documentService.resetPendingToFailed();
        if (count > 0) {
            log.warn("服务启动：将 {} 个未完成的解析任务标记为 FAILED", count);
        }
    }

    /**
     * 应用关闭时优雅关闭线程池
     */
    @PreDestroy
    public void destroy() {
        // shutdown refuses new submissions but neither waits for nor interrupts running jobs.
        parseExecutor.shutdown();
        extractionExecutor.shutdown();
        log.info("文档解析线程池已关闭");
    }

    /**
     * 提交异步解析任务。
     * <p>
     * 此方法将任务提交到线程池独立执行。
     * 任务执行前会将状态更新为 PROCESSING，提取完成后更新为 INDEXING，
     * 失败则更新为 FAILED 并记录错误信息。
     *
     * @param documentId 文档ID
     * @param tempFilePath 临时文件绝对路径
     * @param fileName 原始文件名
     */
    public void submitParse(Long documentId, String tempFilePath, String fileName) {
        // The returned Future is dropped, so every failure must be caught inside the job itself.
        parseExecutor.submit(() -> {
            try {
                log.info("开始解析文档: documentId={}, fileName={}", documentId, fileName);

                // 标记为处理中
                documentService.updateParseStatus(documentId, "PROCESSING", null);

                // 提取文本（带超时保护）
                File tempFile = new File(tempFilePath);
                // Returning here still runs the finally block, whose delete returns false for the
                // missing file.
                if (!tempFile.exists()) {
                    documentService.updateParseStatus(documentId, "FAILED", "临时文件不存在");
                    return;
                }

                // 使用子线程池（extractionExecutor）执行文本提取，主线程等待超时
                Future<DocumentReaderFactory.ExtractResult> future =
                        extractionExecutor.submit(() -> DocumentReaderFactory.extract(tempFile, fileName));

                // The parse worker waits at most 5 minutes; on success, text, word count and
                // INDEXING are written in one call.
                try {
                    DocumentReaderFactory.ExtractResult result =
                            future.get(PARSE_TIMEOUT_MINUTES, TimeUnit.MINUTES);
                    documentService.updateContentAndStatus(
                            documentId, result.getText(), "INDEXING", result.getWordCount());
                    log.info("文档解析完成，等待索引: documentId={}, wordCount={}", documentId, result.getWordCount());
                } catch (java.util.concurrent.TimeoutException e) {
                    // cancel(true) interrupts the extraction thread before the document is marked
                    // FAILED.
                    future.cancel(true);
                    log.error("文档解析超时: documentId={}, fileName={}, timeout={}min",
                            documentId, fileName, PARSE_TIMEOUT_MINUTES);
                    documentService.updateParseStatus(documentId, "FAILED",
                            "解析超时（超过" + PARSE_TIMEOUT_MINUTES + "分钟）");
                } catch (java.util.concurrent.ExecutionException e) {
                    // ExecutionException wraps whatever extract threw, so its cause gives the more
                    // specific message.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    log.error("文档解析失败: documentId={}, fileName={}", documentId, fileName, cause);
                    documentService.updateParseStatus(documentId, "FAILED",
                            truncateError(cause.getMessage()));
                }

            } catch (Exception e) {
                log.error("文档解析失败: documentId={}, fileName={}", documentId, fileName, e);
                // Reached for failures outside the timed wait, such as a status update throwing or
                // the worker being interrupted in future.get.
                documentService.updateParseStatus(documentId, "FAILED", truncateError(e.getMessage()));
            } finally {
                // 清理临时文件（finally 保证无论成功失败都清理）
                new File(tempFilePath).delete();
            }
        });
    }

    // ==================== 看门狗：定时检测超时任务 ====================

    /**
     * 看门狗：每5分钟扫描一次，将超过10分钟仍在 PROCESSING 状态的任务标记为 FAILED。
     * 覆盖服务运行期间因 OOM 等原因导致的线程挂死。
     */
    @Scheduled(fixedRate = 5 * 60 * 1000)
    public void checkStaleProcessing() {
        // The 10-minute threshold is double the extraction timeout, so a job still inside its own
        // timed wait is left alone.
        int count = documentService.failStaleProcessing(STALE_THRESHOLD_MINUTES);
        if (count > 0) {
            log.warn("看门狗：将 {} 个超时（>{}分钟）的解析任务标记为 FAILED",
                    count, STALE_THRESHOLD_MINUTES);
        }
    }

    /**
     * 定时清理临时上传目录中的过期文件（超过1小时的文件）。
     * 防止异常情况下临时文件残留占用磁盘空间。
     */
    @Scheduled(fixedRate = 60 * 60 * 1000)
    public void cleanTempFiles() {
        File dir = new File(TEMP_DIR);
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Files last modified more than 3,600,000 ms before now are removed: at 10:00, a file
        // touched at 8:59 goes and one touched at 9:01 stays.
        long oneHourAgo = System.currentTimeMillis() - 60 * 60 * 1000L;
        int deleted = 0;
        for (File f : files) {
            // Short-circuit evaluation tries delete only on old entries, and only successful
            // deletes are counted.
            if (f.lastModified() < oneHourAgo && f.delete()) {
                deleted++;
            }
        }
        if (deleted > 0) {
            log.info("清理临时文件: 删除了 {} 个超过1小时的文件", deleted);
        }
    }

    /**
     * 截断错误信息，最多保留500个字符
     */
    private String truncateError(String msg) {
        // A null message, such as from an exception built without one, becomes a fixed
        // placeholder.
        if (msg == null) {
            return "未知错误";
        }
        // A 720-character message keeps its first 500 characters; shorter ones pass unchanged.
        return msg.length() > 500 ? msg.substring(0, 500) : msg;
    }

    /**
     * 获取临时文件目录
     */
    public static String getTempDir() {
        return TEMP_DIR;
    }

    /**
     * 生成临时文件路径
     */
    public static String generateTempFilePath(String fileName) {
        // The random UUID prefix keeps two uploads with the same name apart: "docs/a.pdf" becomes
        // TEMP_DIR/<uuid>_a.pdf, and a null name yields the literal suffix "null".
        return TEMP_DIR + File.separator + UUID.randomUUID() + "_" + baseName(fileName);
    }

    /**
     * 取文件名中最后一个路径分隔符之后的部分
     */
    private static String baseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Both '/' and '\' count as separators, so C:\x\b.txt gives "b.txt"; with neither present
        // idx is -1 and substring(0) returns the whole name.
        int idx = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return fileName.substring(idx + 1);
    }
}
