/*
 * Collects the McpToolExecutor beans at startup into a map keyed by each one's upper-cased type.
 * It then hands each tool run to the executor whose key matches the tool's type. Matching ignores
 * case on both sides, so a tool typed "script" reaches the executor that reports "SCRIPT".
 */
package com.telletro.infra.harness.mcp.executor;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.mcp.entity.McpToolEntity;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * MCP 工具执行器注册中心。
 * 自动收集所有 McpToolExecutor 实现并按类型分发。
 */
@Slf4j
@Component
public class McpToolExecutorRegistry {

    /**
     * Optional injection leaves this null when no executor beans exist, so the registry still
     * starts with an empty map.
     */
    @Autowired(required = false)
    private List<McpToolExecutor> executors;

    private final Map<String, McpToolExecutor> executorMap = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        if (executors != null) {
            for (McpToolExecutor executor : executors) {
                // If two executors report the same type ignoring case, the later one in the list
                // replaces the earlier.
                executorMap.put(executor.getType().toUpperCase(), executor);
                log.info("注册MCP工具执行器: type={}, class={}", executor.getType(), executor.getClass().getSimpleName());
            }
        }
    }

    /**
     * 执行工具并返回结果。
     *
     * @param tool      工具定义
     * @param arguments 运行时参数
     * @return 执行结果
     * @throws IllegalArgumentException 工具类型未注册
     */
    public Object execute(McpToolEntity tool, Map<String, Object> arguments) {
        // A null or blank type becomes the empty string, which matches no executor unless one
        // reports an empty type, so such a tool throws below.
        String toolType = StrUtil.blankToDefault(tool.getToolType(), "").toUpperCase();
        McpToolExecutor executor = executorMap.get(toolType);
        if (executor == null) {
            throw new IllegalArgumentException("不支持的工具类型: " + toolType);
        }
        return executor.execute(tool, arguments);
    }

    /**
     * 检查工具类型是否已注册执行器。
     */
    public boolean hasExecutor(String toolType) {
        return executorMap.containsKey(StrUtil.blankToDefault(toolType, "").toUpperCase());
    }
}
