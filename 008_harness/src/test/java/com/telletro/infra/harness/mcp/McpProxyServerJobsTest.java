/*
 * Drives the proxy-server REST API through a whole lifecycle, once per transport, against the
 * local SDK server: test the connection, list remote tools, create, update, import, invoke, change
 * status and delete. Further tests check that unreachable URLs and missing fields come back as
 * messages, and that the MCP type list merges custom categories with published proxy servers only.
 * A login in org 8 is used throughout to show that org 7's rows stay invisible to it. Tables are
 * cleared before each test and each parameterized run, so every run starts from no rows.
 */
package com.telletro.infra.harness.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.telletro.infra.harness.entity.CategoryEntity;
import com.telletro.infra.harness.service.ICategoryService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;

/** The jobs of /api/infra/harness/mcp/proxy-servers against an MCP server on localhost, and the merged type list. */
class McpProxyServerJobsTest extends McpTestBase {

    static final String API = "/api/infra/harness/mcp/proxy-servers";

    @Autowired ICategoryService categoryService;

    /**
     * Copied into a HashMap because the lifecycle test later adds id, description and
     * selectedToolNames, and Map.of is immutable.
     */
    static Map<String, Object> server(String code, String type, String path) {
        return new HashMap<>(Map.of("serverName", "计算器 " + type, "serverCode", code, "proxyType", type, "proxyUrl", mcp(path)));
    }

    JsonNode tools(String token, String serverId) throws Exception {
        return call(token, get(API + "/tools/" + serverId)).path("data");
    }

    @ParameterizedTest
    @CsvSource({"HTTP,/mcp", "SSE,/sse"})
    void manageAServerAndItsImportedTools(String type, String path) throws Exception {
        String token = login(101, 7);
        // The code becomes calc_HTTP or calc_SSE. Imported tool codes are later built from it.
        Map<String, Object> body = server("calc_" + type, type, path);

        JsonNode tested = send(token, post(API + "/test-proxy"), body);
        assertEquals("连接成功", tested.path("msg").asText(), tested.toString());
        // startsWith matches both server names McpTestServer registers, test-mcp and test-mcp-sse.
        assertTrue(tested.path("data").path("serverInfo").path("name").asText().startsWith("test-mcp"));
        JsonNode remote = send(token, post(API + "/fetch-remote-tools"), body).path("data");
        // The remote server offers exactly add and reverse.
        assertEquals(2, remote.size());

        JsonNode created = send(token, post(API + "/create"), body).path("data");
        // New servers start as drafts.
        assertEquals("draft", created.path("status").asText());
        String id = created.path("id").asText();
        // Posting the same body again must fail on the duplicate serverCode.
        assertEquals("服务器编码已存在: calc_" + type, send(token, post(API + "/create"), body).path("msg").asText());
        // With id set, the same map serves as the update body.
        body.put("id", id);
        body.put("description", "加法与反转");
        assertEquals("加法与反转", send(token, put(API + "/update"), body).path("data").path("description").asText());

        body.put("selectedToolNames", List.of("add", "reverse", "missing"));
        // Of the three names only add and reverse exist remotely, so 2 are imported. Repeating the
        // import brings in 0, so existing tools are not duplicated.
        assertEquals("导入成功，共导入 2 个工具", send(token, post(API + "/import-remote-tools"), body).path("msg").asText());
        assertEquals("导入成功，共导入 0 个工具", send(token, post(API + "/import-remote-tools"), body).path("msg").asText());
        JsonNode imported = tools(token, id);
        // An imported tool's code is the server code plus "_" plus the tool name, for example
        // calc_HTTP_add. The index-based reads assume add is listed before reverse.
        assertEquals("calc_" + type + "_add", imported.get(0).path("toolCode").asText());
        assertTrue(imported.get(0).path("inputSchema").asText().contains("\"required\""));
        String addId = imported.get(0).path("id").asText();
        String reverseId = imported.get(1).path("id").asText();

        JsonNode sum = send(token, post(API + "/invoke-proxy"), Map.of("toolId", addId, "inputArguments", Map.of("a", 1, "b", 2)));
        // The remote add sums as doubles, so 1 + 2 comes back as 3.0.
        assertEquals(3.0, sum.path("data").path("sum").asDouble(), sum.toString());
        assertEquals("olleh", send(token, post(API + "/invoke-proxy"),
                Map.of("toolId", reverseId, "inputArguments", Map.of("text", "hello"))).path("data").asText());

        assertEquals("发布成功", call(token, put(API + "/tools/publish/" + addId)).path("msg").asText());
        assertEquals("设置成功", send(token, put(API + "/tools/set-points/" + addId), Map.of("consumePoints", 0.5)).path("msg").asText());
        // The number 0.5 is accepted. The string "-2" is read as a number and refused as negative.
        assertEquals("积分不能为负数", send(token, put(API + "/tools/set-points/" + addId), Map.of("consumePoints", "-2")).path("msg").asText());
        assertEquals("归档成功", call(token, put(API + "/tools/archive/" + reverseId)).path("msg").asText());
        imported = tools(token, id);
        assertEquals("published", imported.get(0).path("status").asText());
        assertEquals(0.5, imported.get(0).path("consumePoints").asDouble());
        // Tool status is set per tool: add was published and reverse archived.
        assertEquals("archived", imported.get(1).path("status").asText());
        assertEquals("删除成功", call(token, delete(API + "/tools/delete/" + reverseId)).path("msg").asText());
        // Only add is left after reverse is deleted.
        assertEquals(1, tools(token, id).size());

        assertEquals("发布成功", call(token, put(API + "/publish/" + id)).path("msg").asText());
        assertEquals("归档成功", call(token, put(API + "/archive/" + id)).path("msg").asText());
        assertEquals("archived", call(token, get(API + "/detail/" + id)).path("data").path("status").asText());

        String other = login(201, 8);
        // Org 8 gets not-found answers for org 7's server and tool, not a permission error.
        assertEquals("服务器不存在", call(other, get(API + "/detail/" + id)).path("msg").asText());
        assertEquals("工具不存在", send(other, post(API + "/invoke-proxy"), Map.of("toolId", addId)).path("msg").asText());
        assertEquals("服务器不存在", call(other, delete(API + "/delete/" + id)).path("msg").asText());

        assertEquals(200, call(token, delete(API + "/delete/" + id)).path("code").asInt());
        // Deleting the server also removes its remaining imported tool, leaving mcp_proxy_tool
        // empty.
        assertEquals(0, jdbc.queryForObject("select count(*) from mcp_proxy_tool", Integer.class));
    }

    @Test
    void unreachableOrIncompleteServersAreReported() throws Exception {
        String token = login(101, 7);
        JsonNode r = send(token, post(API + "/test-proxy"), server("x", "SSE", "/nowhere"));
        // The SSE handshake to a missing path must report the 404 at the end of the message.
        assertTrue(r.path("msg").asText().startsWith("连接失败: SSE 连接失败") && r.path("msg").asText().endsWith("HTTP 404"), r.toString());
        assertTrue(send(token, post(API + "/fetch-remote-tools"), server("x", "HTTP", "/nowhere")).path("msg").asText()
                .startsWith("获取失败: MCP 代理请求失败"));
        // The URL is checked before any connection is attempted.
        assertEquals("代理地址不能为空", send(token, post(API + "/test-proxy"), Map.of("proxyType", "HTTP")).path("msg").asText());
        assertEquals("服务器编码不能为空", send(token, post(API + "/create"), Map.of("serverName", "n")).path("msg").asText());

        String id = send(token, post(API + "/create"), server("calc", "HTTP", "/mcp")).path("data").path("id").asText();
        // An import with no selectedToolNames is refused before the remote server is contacted.
        assertEquals("请选择要导入的工具", send(token, post(API + "/import-remote-tools"), Map.of("id", id)).path("msg").asText());
        send(token, post(API + "/import-remote-tools"), Map.of("id", id, "selectedToolNames", List.of("add")));
        String toolId = tools(token, id).get(0).path("id").asText();
        // the remote server's refusal of incomplete arguments comes back as the tool's text
        JsonNode bad = send(token, post(API + "/invoke-proxy"), Map.of("toolId", toolId, "inputArguments", Map.of("a", 1)));
        // The text must name b, the required property from add's schema that this call leaves out.
        assertTrue(bad.path("data").asText().contains("required property 'b' not found"), bad.toString());
        // An empty body is refused for lacking a toolId.
        assertEquals("工具 ID 不能为空", send(token, post(API + "/invoke-proxy"), Map.of()).path("msg").asText());
    }

    @Test
    void typesMergeCustomCategoriesAndPublishedProxyServers() throws Exception {
        String token = login(101, 7);
        // Saved directly through the service. The mcptest prefix lets clearRows remove it, and
        // type mcp with org 7 puts it in user 101's listing.
        CategoryEntity cat = new CategoryEntity();
        cat.setCategoryName("天气");
        cat.setCategoryCode("mcptest_weather");
        cat.setCategoryType("mcp");
        cat.setOrgId(7L);
        categoryService.save(cat);
        // A custom HTTP tool in that category. Its inputSchema text should reach the types listing
        // as JSON.
        send(token, post("/api/infra/harness/mcp/tools/create"), Map.of("toolName", "天气", "toolCode", "w1", "toolType", "HTTP",
                "categoryId", String.valueOf(cat.getId()), "inputSchema", "{\"type\":\"object\"}"));
        String published = send(token, post(API + "/create"), server("calc_pub", "HTTP", "/mcp")).path("data").path("id").asText();
        send(token, post(API + "/import-remote-tools"), Map.of("id", published, "selectedToolNames", List.of("add", "reverse")));
        call(token, put(API + "/publish/" + published));
        // An SSE server left as a draft, which must not appear among the types.
        send(token, post(API + "/create"), server("calc_draft", "SSE", "/sse"));

        JsonNode types = call(token, get("/api/infra/harness/mcp/types")).path("data");
        // Two types: the custom category and the published server. The draft server is absent.
        assertEquals(2, types.size(), types.toString());
        // typeIds combine the prefix custom- or proxy- with the entity id. The custom category is
        // listed before proxy servers.
        assertEquals("custom-" + cat.getId(), types.get(0).path("typeId").asText());
        assertEquals("object", types.get(0).path("tools").get(0).path("inputSchema").path("type").asText());
        assertEquals("proxy-" + published, types.get(1).path("typeId").asText());
        assertEquals("HTTP", types.get(1).path("proxyType").asText());
        assertEquals(2, types.get(1).path("tools").size());

        // Org 8 owns no categories or servers, so its list is empty.
        assertEquals(0, call(login(201, 8), get("/api/infra/harness/mcp/types")).path("data").size());
    }
}
