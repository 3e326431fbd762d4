/*
 * Runs a tool's inline script through a JSR-223 engine picked from its language, which defaults to
 * groovy. Runtime arguments are bound as script variables by name, and the value that eval returns
 * becomes the tool result.
 */
package com.telletro.infra.harness.mcp.executor;

import cn.hutool.core.util.StrUtil;

import com.telletro.infra.harness.mcp.entity.McpToolEntity;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 脚本类型工具执行器。
 * 通过 JSR-223 脚本引擎执行动态脚本，默认语言为 groovy。
 * 运行时参数按名称注入脚本上下文。
 */
@Slf4j
@Component
public class ScriptToolExecutor implements McpToolExecutor {

    /**
     * One manager is created when the class loads and is shared by all calls, while the engine is
     * looked up again on every execute.
     */
    private static final ScriptEngineManager ENGINE_MANAGER = new ScriptEngineManager();

    @Override
    public String getType() {
        return "SCRIPT";
    }

    @Override
    public Object execute(McpToolEntity tool, Map<String, Object> arguments) {
        String scriptContent = tool.getScriptContent();
        if (StrUtil.isBlank(scriptContent)) {
            throw new IllegalArgumentException("SCRIPT 工具缺少 scriptContent 配置");
        }

        // The language is lower-cased before mapping, so "Nashorn" becomes "nashorn" and resolves
        // to engine "js".
        String language = StrUtil.blankToDefault(tool.getScriptLanguage(), "groovy").toLowerCase();
        String engineName = resolveEngineName(language);

        ScriptEngine engine = ENGINE_MANAGER.getEngineByName(engineName);
        // A null here means no engine registered that name; the check sits outside the try, so its
        // IllegalArgumentException is not wrapped.
        if (engine == null) {
            throw new IllegalArgumentException("不支持的脚本语言: " + language + " (engine: " + engineName + ")");
        }

        try {
            // New bindings on each call keep one run's arguments from reaching the next.
            Bindings bindings = engine.createBindings();
            // 注入运行时参数
            if (arguments != null) {
                bindings.putAll(arguments);
            }

            log.info("执行脚本工具: toolCode={}, language={}", tool.getToolCode(), language);
            Object result = engine.eval(scriptContent, bindings);
            log.info("脚本工具执行完成: toolCode={}", tool.getToolCode());
            return result;
        } catch (Exception e) {
            log.error("脚本工具执行异常: toolCode={}", tool.getToolCode(), e);
            // A binding or evaluation failure is rethrown as a RuntimeException that keeps the
            // original message and cause.
            throw new RuntimeException("脚本工具执行失败: " + e.getMessage(), e);
        }
    }

    private String resolveEngineName(String language) {
        return switch (language) {
            case "javascript", "js", "nashorn" -> "js";
            case "graaljs" -> "graal.js";
            case "groovy" -> "groovy";
            // Unlisted names pass through unchanged, so any engine name the manager knows still
            // works.
            default -> language;
        };
    }

}
