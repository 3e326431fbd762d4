/*
 * Runs a tool of type "BUILTIN" by finding the BuiltinToolHandler bean whose getName() equals the
 * tool's builtinHandler field. It passes that handler the call arguments together with the tool's
 * stored builtinParams, a JSON array of {name, value} objects parsed into a string map. The
 * handler's two-argument execute merges the two maps. Any exception from the handler is logged and
 * rethrown as a RuntimeException with the original as its cause.
 */
package com.telletro.infra.harness.mcp.executor;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.mcp.entity.McpToolEntity;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 内置工具执行器
 * <p>
 * 委托给 {@link BuiltinToolHandler} Spring Bean 执行：
 * - 根据工具实体的 builtinHandler 字段定位对应 Handler
 * - 合并工具预置参数（builtinParams）与 AI 运行时参数（arguments）
 * - 由 Handler 完成具体处理
 */
@Slf4j
@Component
public class BuiltinToolExecutor implements McpToolExecutor {

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public String getType() {
        return "BUILTIN";
    }

    @Override
    public Object execute(McpToolEntity tool, Map<String, Object> arguments) {
        String handlerName = tool.getBuiltinHandler();
        if (StrUtil.isBlank(handlerName)) {
            throw new IllegalArgumentException("BUILTIN 工具缺少 builtinHandler 配置");
        }

        // 根据名称从 Spring 容器中查找对应 Handler Bean
        Map<String, BuiltinToolHandler> handlers = applicationContext.getBeansOfType(BuiltinToolHandler.class);
        BuiltinToolHandler handler = null;
        // If several handlers share a name, the first one found in the bean map is used.
        for (BuiltinToolHandler h : handlers.values()) {
            if (handlerName.equals(h.getName())) {
                handler = h;
                break;
            }
        }

        if (handler == null) {
            throw new IllegalArgumentException("未找到内置处理器: " + handlerName);
        }

        // 解析工具预置参数（如 accessKey、accessSecret）
        Map<String, String> configParams = parseConfigParams(tool.getBuiltinParams());

        // Only the key set of the config map is logged, so the values never reach the log.
        log.info("执行内置工具: toolCode={}, handler={}, configParams={}",
                tool.getToolCode(), handlerName, configParams.keySet());

        // The default merge adds config values into the arguments map itself, with runtime values
        // winning when keys clash; an immutable arguments map that needs new keys throws
        // UnsupportedOperationException, which is then wrapped below.
        try {
            // 合并 AI 运行时参数与预置参数后执行
            return handler.execute(arguments, configParams);
        } catch (Exception e) {
            log.error("内置工具执行异常: toolCode={}", tool.getToolCode(), e);
            throw new RuntimeException("内置工具执行失败: " + e.getMessage(), e);
        }
    }

    /**
     * 解析工具预置参数 JSON（用于认证/AK/SK 等配置项）
     */
    private Map<String, String> parseConfigParams(String builtinParamsJson) {
        Map<String, String> params = new HashMap<>();
        if (StrUtil.isBlank(builtinParamsJson)) {
            return params;
        }
        // Malformed JSON is logged without its content, and execution continues with whatever
        // entries were parsed before the failure.
        try {
            JSONArray array = JSONUtil.parseArray(builtinParamsJson);
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.getStr("name");
                String value = obj.getStr("value");
                // Blank names are skipped, a missing value is stored as null, and a repeated name
                // keeps its last value.
                if (!StrUtil.isBlank(name)) {
                    params.put(name, value);
                }
            }
        } catch (Exception e) {
            // 预置参数中可能含有密钥，不记录原始内容
            log.error("解析 builtinParams 失败", e);
        }
        return params;
    }
}
