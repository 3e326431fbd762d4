/*
 * Drives the tool REST API with signed-in tokens, then runs saved tools through
 * McpToolExecutorRegistry. One test walks a tool through create, edit, publish, archive, pricing
 * and delete, checking the exact messages for duplicates and bad input and that a second
 * organisation sees nothing. Another lists the built-in handlers and tests weatherQuery. The rest
 * load created HTTP, SCRIPT and BUILTIN tools by id through IMcpToolService and execute them, or
 * execute an unsaved entity directly. Every outside call goes to a URL from vendor(...), so each
 * result follows from the handler serving that path.
 */
package com.telletro.infra.harness.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import cn.hutool.json.JSON;
import cn.hutool.json.JSONObject;

import com.fasterxml.jackson.databind.JsonNode;
import com.telletro.infra.harness.mcp.entity.McpToolEntity;
import com.telletro.infra.harness.mcp.executor.McpToolExecutorRegistry;
import com.telletro.infra.harness.mcp.service.IMcpToolService;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The jobs of /api/infra/harness/mcp/tools, signed in, and each tool type run through the registry. */
class McpToolJobsTest extends McpTestBase {

    /**
     * Base path of the tool endpoints; each action appends its own segment such as /create or
     * /detail/{id}.
     */
    static final String API = "/api/infra/harness/mcp/tools";

    @Autowired IMcpToolService toolService;
    @Autowired McpToolExecutorRegistry registry;

    /**
     * Builds a request body whose toolName comes from the code, so "calc_script" gives "工具
     * calc_script". kv is read as key, value pairs: tool("a", "HTTP", "endpointMethod", "GET")
     * adds endpointMethod=GET. The result is a HashMap because callers later put into it, which
     * Map.of would refuse.
     */
    static Map<String, Object> tool(String code, String type, Object... kv) {
        Map<String, Object> m = new HashMap<>(Map.of("toolName", "工具 " + code, "toolCode", code, "toolType", type));
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Fails the test with the whole reply as its message unless the code is 200, then returns the
     * new id as text for later paths and getById.
     */
    String create(String token, Map<String, Object> body) throws Exception {
        JsonNode r = send(token, post(API + "/create"), body);
        assertEquals(200, r.path("code").asInt(), r.toString());
        return r.path("data").path("id").asText();
    }

    @Test
    void createEditPublishArchivePriceAndDelete() throws Exception {
        // The created tool must report orgId 7 and operatorId 101, the two numbers this token was
        // obtained with.
        String alice = login(101, 7);
        JsonNode created = send(alice, post(API + "/create"),
                tool("weather_http", "HTTP", "endpointUrl", vendor("/api/echo"), "endpointMethod", "GET")).path("data");
        // A new tool starts as draft at version 1.0.0.
        assertEquals("draft", created.path("status").asText());
        assertEquals("1.0.0", created.path("version").asText());
        assertEquals("7", created.path("orgId").asText());
        assertEquals("101", created.path("operatorId").asText());
        String id = created.path("id").asText();
        // A second tool exists only so the update below can collide with its code.
        String scriptId = create(alice, tool("calc_script", "SCRIPT", "scriptContent", "a * 2"));

        // Reusing a code is refused even with different fields, and a body without toolName is
        // refused.
        assertEquals("工具编码已存在: weather_http", send(alice, post(API + "/create"), tool("weather_http", "HTTP")).path("msg").asText());
        assertEquals("工具名称不能为空", send(alice, post(API + "/create"), Map.of("toolCode", "x")).path("msg").asText());

        // The edit carries the tool's own id and code, so keeping its own code is not a duplicate;
        // switching the code to calc_script then collides with the second tool.
        Map<String, Object> edit = tool("weather_http", "HTTP", "id", id, "description", "查天气", "endpointUrl", vendor("/api/echo"));
        assertEquals("查天气", send(alice, put(API + "/update"), edit).path("data").path("description").asText());
        edit.put("toolCode", "calc_script");
        assertEquals("工具编码已存在: calc_script", send(alice, put(API + "/update"), edit).path("msg").asText());

        // Status moves draft, then published, then archived; the lookup by toolCode sees the same
        // row as the lookup by id.
        assertEquals("发布成功", call(alice, put(API + "/publish/" + id)).path("msg").asText());
        assertEquals("published", call(alice, get(API + "/detail/" + id)).path("data").path("status").asText());
        assertEquals("归档成功", call(alice, put(API + "/archive/" + id)).path("msg").asText());
        assertEquals("archived", call(alice, get(API + "/code/weather_http")).path("data").path("status").asText());

        // consumePoints sent as the string "1.25" is read back as the number 1.25, while -1 is
        // refused.
        assertEquals("设置成功", send(alice, put(API + "/set-points/" + id), Map.of("consumePoints", "1.25")).path("msg").asText());
        assertEquals(1.25, call(alice, get(API + "/detail/" + id)).path("data").path("consumePoints").asDouble());
        assertEquals("积分不能为负数", send(alice, put(API + "/set-points/" + id), Map.of("consumePoints", -1)).path("msg").asText());

        // another organisation sees none of it
        String bob = login(201, 8);
        // For organisation 8 the tool reads as missing for detail, publish and delete alike, so it
        // is still present for the final delete.
        assertEquals("工具不存在", call(bob, get(API + "/detail/" + id)).path("msg").asText());
        assertEquals("工具不存在", call(bob, put(API + "/publish/" + id)).path("msg").asText());
        assertEquals("工具不存在", call(bob, delete(API + "/delete/" + id)).path("msg").asText());

        // Delete takes comma-separated ids, here both tools, after which the table must hold no
        // rows at all.
        assertEquals(200, call(alice, delete(API + "/delete/" + id + "," + scriptId)).path("code").asInt());
        assertEquals(0, jdbc.queryForObject("select count(*) from mcp_tool", Integer.class));
    }

    @Test
    void listsAndTestsBuiltinHandlers() throws Exception {
        String token = login(101, 7);
        JsonNode handlers = call(token, get(API + "/builtin-handlers")).path("data");
        // Comparing with Set.of ignores order, so only which names appear is checked; a repeated
        // name would collapse into one.
        Set<String> names = new LinkedHashSet<>();
        handlers.forEach(h -> names.add(h.path("handlerName").asText()));
        assertEquals(Set.of("weatherQuery", "ocrRecognizer", "textToSpeech", "imageGenerator", "fileUpload"), names);

        // A mutable map so later steps can remove and replace keys. apiKey "wk" is the only key
        // the weather endpoint accepts, and endpoint points at /weather/now.
        Map<String, String> body = new HashMap<>(Map.of("handlerName", "weatherQuery",
                "builtinParams", "[{\"name\":\"apiKey\",\"value\":\"wk\"},{\"name\":\"endpoint\",\"value\":\"" + vendor("/weather/now") + "\"}]",
                "inputArguments", "[{\"name\":\"city\",\"value\":\"上海\"}]"));
        JsonNode r = send(token, post(API + "/test-builtin-handler"), body);
        // The result must start with the endpoint's JSON, code "200" and the city echoed as
        // location.
        assertTrue(r.path("data").asText().startsWith("测试成功! 执行结果: {\"code\":\"200\",\"location\":\"上海\""), r.toString());

        // Without inputArguments only the connection is tested, which gives a different success
        // prefix.
        body.remove("inputArguments");
        assertTrue(send(token, post(API + "/test-builtin-handler"), body).path("data").asText().startsWith("连接成功! API 响应:"));
        // With no preset params the missing API key is reported before any call.
        body.put("builtinParams", "[]");
        assertEquals("测试失败: API 密钥不能为空", send(token, post(API + "/test-builtin-handler"), body).path("msg").asText());
        assertEquals("测试失败: 未找到内置处理器: sms", send(token, post(API + "/test-builtin-handler"), Map.of("handlerName", "sms")).path("msg").asText());
        assertEquals("请选择处理器", send(token, post(API + "/test-builtin-handler"), Map.of()).path("msg").asText());
    }

    @Test
    void httpScriptAndBuiltinToolsRunThroughTheRegistry() throws Exception {
        String token = login(101, 7);
        // Lower-case type "http" and method "get" still work. The X-Trace header from
        // endpointHeaders is echoed back as trace.
        String http = create(token, tool("echo_http", "http", "endpointUrl", vendor("/api/echo"), "endpointMethod", "get",
                "endpointHeaders", "{\"X-Trace\":\"t-9\"}"));
        // Groovy truth decides the branch: unit "" is false and gives the bare product, while "m2"
        // is appended as text.
        String script = create(token, tool("area_script", "SCRIPT", "scriptContent", "unit ? (w * h) + unit : w * h"));
        String builtin = create(token, tool("weather_builtin", "BUILTIN", "builtinHandler", "weatherQuery",
                "builtinParams", "[{\"name\":\"apiKey\",\"value\":\"wk\"},{\"name\":\"endpoint\",\"value\":\"" + vendor("/weather/now") + "\"}]"));

        // n=2 comes back as "2" because the echo reads it from the query string, where every value
        // is text.
        JSONObject echoed = (JSONObject) registry.execute(toolService.getById(Long.valueOf(http)), new HashMap<>(Map.of("q", "rain", "n", 2)));
        assertEquals("GET", echoed.getStr("method"));
        assertEquals(Map.of("q", "rain", "n", "2"), echoed.getJSONObject("query").toBean(Map.class));
        assertEquals("t-9", echoed.getStr("trace"));

        // 3*4 gives 12 and 2.5*3 gives 7.5, so numbers keep their arithmetic type; with unit "m2"
        // the result is "12m2".
        assertEquals(12, registry.execute(toolService.getById(Long.valueOf(script)), Map.of("w", 3, "h", 4, "unit", "")));
        assertEquals(7.5, registry.execute(toolService.getById(Long.valueOf(script)), Map.of("w", 2.5, "h", 3, "unit", "")));
        assertEquals("12m2", registry.execute(toolService.getById(Long.valueOf(script)), Map.of("w", 3, "h", 4, "unit", "m2")));

        // City comes from the runtime arguments and the key and endpoint from the tool's preset
        // params.
        Object weather = registry.execute(toolService.getById(Long.valueOf(builtin)), new HashMap<>(Map.of("city", "Hangzhou")));
        assertTrue(weather.toString().contains("\"location\":\"Hangzhou\""), weather.toString());
        // hasExecutor matches the lower-case name "builtin".
        assertTrue(registry.hasExecutor("builtin"));
    }

    @Test
    void httpGetSendsArgumentValuesEncodedOnce() {
        // An unsaved entity with only type, URL and method is enough to execute.
        McpToolEntity t = new McpToolEntity();
        t.setToolType("HTTP");
        t.setEndpointUrl(vendor("/api/echo"));
        t.setEndpointMethod("GET");
        // The space and "%" survive only if the value is percent-encoded exactly once, since the
        // echo decodes once; encoded twice, "%" would read back as "%25".
        JSONObject echoed = (JSONObject) registry.execute(t, Map.of("q", "上海 50%"));
        assertEquals("上海 50%", echoed.getJSONObject("query").getStr("q"));
    }
}
