package com.telletro.infra.harness.sandbox.service.impl;

import com.alibaba.opensandbox.sandbox.Sandbox;
import com.alibaba.opensandbox.sandbox.domain.models.execd.executions.Execution;
import com.alibaba.opensandbox.sandbox.domain.models.execd.executions.RunCommandRequest;
import com.telletro.infra.harness.sandbox.exception.CustomSandboxException;
import com.telletro.infra.harness.sandbox.utils.SandboxSessionManager;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 沙箱会话生命周期持有者
 *
 * <p>本组件统一管理沙箱会话的生命周期操作，上层 Service 不直接调用 {@link SandboxSessionManager}：
 * <ul>
 *   <li>会话获取/复用：{@link #getOrCreateSession(String)} 委托 SandboxSessionManager</li>
 *   <li>命令重写与执行：{@link #executeCommand} 对用户命令进行路径安全重写</li>
 *   <li>会话释放：{@link #releaseSession} / {@link #closeSandbox}</li>
 *   <li>会话复活重试：{@link #withRevivalRetry} 失败时丢弃会话、重新拉起并重试一次</li>
 * </ul>
 *
 * @see SandboxSessionManager
 * @see SandboxSessionGuard
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "telletro.sandbox.enabled", havingValue = "true", matchIfMissing = false)
public class SandboxSessionHolder {

    @Autowired
    private SandboxSessionManager sessionManager;

    @Autowired
    private SandboxSessionGuard sessionGuard;

    /**
     * 按会话 ID 获取或创建沙箱
     *
     * <p>委托 {@link SandboxSessionManager} 获取或创建会话沙箱。
     *
     * @param chatSessionId 会话 ID
     * @return {@link Sandbox} 实例
     * @throws CustomSandboxException 沙箱不可用或创建失败
     */
    public Sandbox getOrCreateSession(String chatSessionId) throws CustomSandboxException {
        return sessionManager.getOrCreateSession(chatSessionId);
    }

    /**
     * 在会话沙箱内执行命令，并自动对命令中的路径做安全重写
     *
     * <p>会话沙箱目录使用绝对路径，故对危险路径关键字（如 {@code cd /}）做
     * 白名单化重写，防止越界访问。
     *
     * @param sandbox       沙箱实例
     * @param chatSessionId 会话 ID
     * @param command       待执行的命令字符串
     * @return 命令执行结果 {@link Execution}
     * @throws CustomSandboxException 会话ID非法时抛出
     */
    public Execution executeCommand(Sandbox sandbox, String chatSessionId, String command)
            throws CustomSandboxException {
        // 1. 获取会话专属绝对路径（带安全校验）
        String sessionSandboxDir = sessionGuard.getSessionSandboxDir(chatSessionId);
        // 2. 对危险命令进行路径重写（例如将 cd / 改为 cd sessionSandboxDir）
        String sanitizedCommand = command.replace("cd ..", "cd " + sessionSandboxDir)
                .replaceAll("cd /(?=$|[\\s;&|])", "cd " + sessionSandboxDir)
                .replaceAll("rm -rf /\\*?(?=$|[\\s;&|])", "rm -rf " + sessionSandboxDir + "/*");

        RunCommandRequest request = RunCommandRequest.builder()
                .command(sanitizedCommand)
                .build();
        return sandbox.commands().run(request);
    }

    /**
     * 释放指定会话的沙箱实例
     *
     * @param chatSessionId 会话 ID
     */
    public void releaseSession(String chatSessionId) {
        sessionManager.releaseSession(chatSessionId);
    }

    /**
     * 关闭会话对应的沙箱（释放会话占用）
     *
     * <p>校验 chatSessionId 合法性后调用 {@link SandboxSessionManager#releaseSession}，
     * 失败时仅记录日志不抛异常，保证调用方不受影响。
     *
     * @param chatSessionId 会话 ID
     */
    public void closeSandbox(String chatSessionId) {
        if (chatSessionId == null || chatSessionId.isEmpty()) {
            log.warn("chatSessionId不能为空，跳过关闭沙箱操作");
            return;
        }
        try {
            sessionGuard.validateSessionId(chatSessionId);
            sessionManager.releaseSession(chatSessionId);
            log.info("会话{}的沙箱已释放", chatSessionId);
        } catch (Exception e) {
            log.error("关闭沙箱失败，会话ID：{}", chatSessionId, e);
        }
    }

    /**
     * 文件操作重试包装器：在一次执行失败后自动丢弃会话并重试一次
     *
     * <p>沙箱文件操作（读/写/上传/下载）若因会话损坏、实例过期等原因失败，
     * 丢弃当前会话后重新拉起沙箱再执行一次。
     *
     * @param chatSessionId 会话 ID
     * @param operation     待执行的文件操作
     * @param <T>           返回值类型
     * @return 操作结果
     * @throws CustomSandboxException 两次执行均失败
     * @throws IOException            重试后 I/O 异常
     */
    public <T> T withRevivalRetry(String chatSessionId, SandboxOperation<T> operation)
            throws CustomSandboxException, IOException {
        Exception lastException = null;
        for (int attempt = 1; attempt <= 2; attempt++) {
            try {
                Sandbox sandbox = sessionManager.getOrCreateSession(chatSessionId);
                return operation.run(sandbox);
            } catch (Exception e) {
                lastException = e;
                if (attempt < 2) {
                    log.warn("沙箱文件操作失败，丢弃会话重建后重试一次: sessionId={}, error={}", chatSessionId, e.getMessage());
                    sessionManager.releaseSession(chatSessionId); // 丢弃当前会话，强制重新拉起
                }
            }
        }
        if (lastException instanceof CustomSandboxException) {
            throw (CustomSandboxException) lastException;
        }
        if (lastException instanceof IOException) {
            throw (IOException) lastException;
        }
        throw CustomSandboxException.of("SANDBOX_009", "SANDBOX_OPERATION_ERROR",
                "沙箱操作失败：" + (lastException != null ? lastException.getMessage() : "未知错误"),
                lastException);
    }

    /**
     * 沙箱操作函数式接口，供 {@link #withRevivalRetry} 调用
     *
     * @param <T> 操作返回值类型
     */
    @FunctionalInterface
    public interface SandboxOperation<T> {
        T run(Sandbox sandbox) throws Exception;
    }
}
