/*
 * Validates chat session IDs and keeps file paths inside the session's own sandbox directory.
 * getSessionSandboxDir checks the ID against a fixed pattern before asking SandboxConnectionUtils
 * for the directory. validateAndGetSanitizedPath resolves that directory first, which validates
 * the ID. It then normalizes the requested path purely as text, with no filesystem access, and
 * accepts it only if it equals the directory or lies under it. Apart from the compiled pattern and
 * the injected utility, nothing is shared between calls.
 */
package com.telletro.infra.harness.sandbox.service.impl;

import com.telletro.infra.harness.sandbox.exception.CustomSandboxException;
import com.telletro.infra.harness.sandbox.utils.SandboxConnectionUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 沙箱安全与路径校验守卫
 *
 * <p>本组件承担沙箱体系的所有安全校验职责：
 * <ul>
 *   <li>会话 ID 字符集校验：仅允许字母、数字、下划线、短横线，长度 1-64，防止路径遍历与注入</li>
 *   <li>会话目录解析：委托 {@link SandboxConnectionUtils} 获取会话专属目录</li>
 *   <li>路径白名单校验：仅允许访问 {sessionSandboxDir} 前缀下的文件</li>
 *   <li>Linux 路径标准化：处理 ./..、空段、尾部斜杠等特殊情况</li>
 * </ul>
 *
 * @see SandboxConnectionUtils
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "telletro.sandbox.enabled", havingValue = "true", matchIfMissing = false)
public class SandboxSessionGuard {

    /**
     * Anchored at both ends, so the whole ID must be 1 to 64 letters, digits, underscores or
     * hyphens; "a.b", "a/b" and a 65-character ID all fail.
     */
    private static final Pattern VALID_SESSION_ID_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]{1,64}$");

    @Autowired
    private SandboxConnectionUtils sandboxConnectionUtils;

    /**
     * 校验会话ID合法性
     *
     */
    public void validateSessionId(String chatSessionId) throws CustomSandboxException {
        // A null or empty ID is caught before the pattern, so the caller gets INVALID_PARAM rather
        // than INVALID_SESSION_ID, both under SANDBOX_001.
        if (chatSessionId == null || chatSessionId.isEmpty()) {
            throw CustomSandboxException.of("SANDBOX_001", "INVALID_PARAM", "chatSessionId不能为空");
        }
        // 非法字符校验（防路径遍历，仅允许字母、数字、下划线、短横线）
        if (!VALID_SESSION_ID_PATTERN.matcher(chatSessionId).matches()) {
            throw CustomSandboxException.of("SANDBOX_001", "INVALID_SESSION_ID", "chatSessionId包含非法字符，仅允许字母、数字、下划线、短横线，长度1-64");
        }
    }

    /**
     * 获取会话专属沙箱目录（带会话ID合法性校验）
     * @param chatSessionId 会话ID
     * @return 会话专属沙箱目录路径
     * @throws CustomSandboxException 会话ID非法时抛出
     */
    public String getSessionSandboxDir(String chatSessionId) throws CustomSandboxException {
        // Validation runs first, so the connection utility only ever receives IDs that match the
        // pattern.
        validateSessionId(chatSessionId);
        return sandboxConnectionUtils.getSessionSandboxDir(chatSessionId);
    }

    /**
     * 校验并标准化文件路径，禁止访问会话目录外的文件
     *
     * @param filePath 拟访问的文件路径
     * @return 标准化后的文件路径
     * @throws CustomSandboxException 路径非法时抛出
     */
    public String validateAndGetSanitizedPath(String chatSessionId, String filePath) throws CustomSandboxException {
        String sessionSandboxDir = getSessionSandboxDir(chatSessionId);

        // 标准化Linux路径（兼容处理./、../、多斜杠等）
        String normalizedPath = normalizeLinuxPath(filePath);

        // 第一层防护：白名单前缀校验（同时允许目录本身）
        if (!normalizedPath.startsWith(sessionSandboxDir + "/") && !normalizedPath.equals(sessionSandboxDir)) {
            // Example with directory "/w/s1": "/w/s1/../s2/x" normalizes to "/w/s2/x" and is
            // rejected. "/w/s10" is rejected because the prefix needs the trailing slash. A
            // relative "a.txt" or an empty path is rejected, while "/w/s1" itself passes.
            throw CustomSandboxException.of("SANDBOX_009", "PATH_ACCESS_DENIED", "禁止访问会话目录外的文件：" + filePath + " (仅允许访问：" + sessionSandboxDir + ")");
        }

        // 第二层防护：路径穿越检测（防止 sessionSandboxDir/../../../ 类绕过）
        if (!normalizedPath.startsWith(sessionSandboxDir)) {
            throw CustomSandboxException.of("SANDBOX_009", "PATH_TRAVERSAL", "检测到路径穿越攻击，禁止操作：" + filePath);
        }

        // The normalized form is returned, so callers must use it and not the raw filePath.
        return normalizedPath;
    }

    /**
     * 标准化Linux路径（仅处理沙箱内Linux路径，避免宿主机路径干扰）
     * 处理：./ 跳过、../ 回退、重复/合并、绝对路径保留
     *
     * @param path 待标准化的Linux路径
     * @return 标准化后的Linux路径
     */
    private String normalizeLinuxPath(String path) {
        // Returning "" makes a missing path fail the prefix check in validateAndGetSanitizedPath.
        if (path == null || path.isEmpty()) {
            return "";
        }
        boolean isAbsolute = path.startsWith("/");
        // A leading slash or repeated slashes produce empty segments, which the loop skips; split
        // also drops trailing empty strings.
        String[] parts = path.split("/");
        Deque<String> stack = new ArrayDeque<>();
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part)) { // 跳过空段和当前目录标识
                continue;
            }
            if ("..".equals(part)) { // 回退上级目录
                // A ".." at the top is dropped instead of failing, so "/../etc" becomes "/etc" and
                // "../a" becomes "a".
                if (!stack.isEmpty()) {
                    stack.removeLast();
                }
            } else {
                stack.addLast(part);
            }
        }
        // 拼接标准化路径（保留绝对路径标识）
        StringBuilder sb = new StringBuilder();
        if (isAbsolute) {
            sb.append("/");
        }
        sb.append(String.join("/", stack));
        // Example: "/a/./b//../c/" leaves [a, c] on the stack and yields "/a/c". An empty result
        // becomes "/", even for relative input such as "." or "..".
        return sb.length() == 0 ? "/" : sb.toString();
    }
}
