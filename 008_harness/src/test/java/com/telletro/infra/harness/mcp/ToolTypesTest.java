/*
 * Executes hand-built McpToolEntity objects straight through McpToolExecutorRegistry, without the
 * REST API, to pin each tool type's behaviour and exact error messages. The tool and http helpers
 * build minimal entities, and the HTTP ones point at local endpoints from vendor(...) whose
 * replies (echo, plain text, 503, weather) the assertions depend on.
 */
package com.telletro.infra.harness.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONObject;

import com.telletro.infra.harness.mcp.entity.McpToolEntity;
import com.telletro.infra.harness.mcp.executor.McpToolExecutorRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The rules of each tool type in McpToolExecutorRegistry: routing, HTTP methods and replies, scripts, built-ins. */
class ToolTypesTest extends McpTestBase {

    @Autowired McpToolExecutorRegistry registry;

    /**
     * The type is stored as given, null included, so case and null handling are left to the
     * registry.
     */
    static McpToolEntity tool(String type) {
        McpToolEntity t = new McpToolEntity();
        t.setToolCode("t_" + type);
        t.setToolType(type);
        return t;
    }

    /**
     * method may be null, which the registry treats as POST.
     */
    static McpToolEntity http(String path, String method) {
        McpToolEntity t = tool("HTTP");
        t.setEndpointUrl(vendor(path));
        t.setEndpointMethod(method);
        return t;
    }

    @Test
    void unknownOrMissingTypeIsRefused() {
        // "ftp" is reported as "FTP", so the type is upper-cased before the check; a null type
        // leaves nothing after the colon.
        assertEquals("不支持的工具类型: FTP", assertThrows(IllegalArgumentException.class,
                () -> registry.execute(tool("ftp"), Map.of())).getMessage());
        assertEquals("不支持的工具类型: ", assertThrows(IllegalArgumentException.class,
                () -> registry.execute(tool(null), Map.of())).getMessage());
    }

    @Test
    void httpSendsJsonBodiesAndReadsTextOrFailures() {
        // With no method the arguments go out as a JSON body, echoed back as items [1, 2].
        JSONObject posted = (JSONObject) registry.execute(http("/api/echo", null), Map.of("items", List.of(1, 2)));
        assertEquals("POST", posted.getStr("method"));
        assertEquals(List.of(1, 2), posted.getJSONObject("body").getJSONArray("items").toList(Integer.class));
        // Lower-case "put" works, and null arguments are accepted.
        assertEquals("PUT", ((JSONObject) registry.execute(http("/api/echo", "put"), null)).getStr("method"));
        // A text/plain reply comes back as the raw string "pong", not as JSON.
        assertEquals("pong", registry.execute(http("/api/plain", "GET"), Map.of()));

        // A 503 reply becomes a RuntimeException whose message starts with the status code.
        RuntimeException down = assertThrows(RuntimeException.class, () -> registry.execute(http("/api/fail", "GET"), Map.of()));
        assertTrue(down.getMessage().startsWith("HTTP 工具调用失败: 503"), down.getMessage());
        // A missing endpointUrl fails with IllegalArgumentException before any request.
        assertEquals("HTTP 工具缺少 endpointUrl 配置", assertThrows(IllegalArgumentException.class,
                () -> registry.execute(tool("HTTP"), Map.of())).getMessage());
    }

    @Test
    void scriptsRunInGroovyWithTheArgumentsBound() {
        McpToolEntity t = tool("SCRIPT");
        // Arguments become script variables: items ["a", "b"] upper-cased and joined with sep "-"
        // give "A-B".
        t.setScriptContent("items.collect { it.toUpperCase() }.join(sep)");
        assertEquals("A-B", registry.execute(t, Map.of("items", List.of("a", "b"), "sep", "-")));

        t.setScriptContent("throw new IllegalStateException('bad input')");
        // An exception thrown inside the script is wrapped, and the wrapper keeps the original
        // message.
        RuntimeException failed = assertThrows(RuntimeException.class, () -> registry.execute(t, Map.of()));
        assertTrue(failed.getMessage().startsWith("脚本工具执行失败") && failed.getMessage().contains("bad input"), failed.getMessage());
        // With an unknown language the old script never runs, so the language check comes before
        // execution. With blank content the content message wins even though cobol is still set,
        // so content is checked first.
        t.setScriptLanguage("cobol");
        assertEquals("不支持的脚本语言: cobol (engine: cobol)",
                assertThrows(IllegalArgumentException.class, () -> registry.execute(t, Map.of())).getMessage());
        t.setScriptContent(" ");
        assertEquals("SCRIPT 工具缺少 scriptContent 配置",
                assertThrows(IllegalArgumentException.class, () -> registry.execute(t, Map.of())).getMessage());
    }

    @Test
    void builtinsRunWithTheirPresetParams() {
        McpToolEntity t = tool("BUILTIN");
        t.setBuiltinHandler("weatherQuery");
        // Presets are a JSON array of name/value pairs; the endpoint accepts key "wk" only.
        t.setBuiltinParams("[{\"name\":\"apiKey\",\"value\":\"wk\"},{\"name\":\"endpoint\",\"value\":\"" + vendor("/weather/now") + "\"}]");
        assertTrue(registry.execute(t, new HashMap<>(Map.of("city", "Xian"))).toString().contains("\"location\":\"Xian\""));

        // a runtime argument does not replace a preset of this handler
        t.setBuiltinParams(t.getBuiltinParams().replace("wk", "stale"));
        // The preset key is now "stale", and passing the right key at runtime still gets the
        // endpoint's 401 body back as a raw string, so the preset wins.
        assertEquals("{\"code\":\"401\"}", registry.execute(t, new HashMap<>(Map.of("city", "Xian", "apiKey", "wk"))));

        // An unknown handler name and a null handler each fail with their own message.
        t.setBuiltinHandler("sms");
        assertEquals("未找到内置处理器: sms", assertThrows(IllegalArgumentException.class,
                () -> registry.execute(t, Map.of())).getMessage());
        t.setBuiltinHandler(null);
        assertEquals("BUILTIN 工具缺少 builtinHandler 配置", assertThrows(IllegalArgumentException.class,
                () -> registry.execute(t, Map.of())).getMessage());
    }
}
