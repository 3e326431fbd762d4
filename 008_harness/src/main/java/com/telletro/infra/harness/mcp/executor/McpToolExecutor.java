package com.telletro.infra.harness.mcp.executor;

import com.telletro.infra.harness.mcp.entity.McpToolEntity;

import java.util.Map;

/**
 * MCP 工具执行器接口
 * <p>
 * 每种执行类型（如 HTTP、BUILTIN）实现此接口，
 * 调用方通过 type 路由到对应实现。
 */
public interface McpToolExecutor {

    /**
     * 获取执行器类型（如 HTTP、BUILTIN）
     */
    String getType();

    /**
     * 执行工具调用
     *
     * @param tool      工具实体（包含执行配置）
     * @param arguments 大模型传入的参数
     * @return 执行结果（将序列化为JSON返回给大模型）
     */
    Object execute(McpToolEntity tool, Map<String, Object> arguments);
}
