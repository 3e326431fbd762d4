/*
 * Drives built-in and provider tools through whole chats. A task's message names a tool and its
 * arguments, the SSE stream is read until the task pauses, and that tool's TOOL_CALL_END event is
 * checked for success and the expected output. Data a case needs is first created through the
 * service's REST endpoints, and rows with fixed codes are deleted beforehand so that reruns start
 * clean. Follow-up cases wait for each round to end before they send the next message.
 */
package com.telletro.infra.harness.copilot;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The built-in tools and the tool providers of this part, each called from a chat. */
class CopilotToolsTest extends CopilotTestBase {

    /**
     * Used only for deletes that clear rows left by a REST call or an earlier run.
     */
    @Autowired JdbcTemplate jdbc;

    /** Runs one turn and returns the end event of the first call of that tool. */
    Event call(String message, String tool, Object... extra) throws Exception {
        String taskId = create(message, extra);
        List<Event> events = stream(taskId);
        // Only the first end event of the tool counts; the assertion error lists every event read.
        return events.stream().filter(e -> e.type().equals("TOOL_CALL_END") && tool.equals(e.data().path("toolName").asText()))
                .findFirst().orElseThrow(() -> new AssertionError("no " + tool + " call in " + events));
    }

    /**
     * Each row is message | tool | text the output must contain; for example, print(6*7) must give
     * 42.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "get_current_time now|get_current_time|当前时间",
            "execute_python_code pythonCode='print(6*7)'|execute_python_code|42",
            "knowledge_base_list|knowledge_base_list|知识库",
            "list_scheduled_tasks|list_scheduled_tasks|定时任务",
            "memory_add content='prefers green tea'|memory_add|记忆已添加",
            "read_soul|read_soul|# SOUL",
            "spec_category_create categoryCode=copilotfin categoryName=CopilotFinance|spec_category_create|已创建规范分类",
    })
    void providerToolsAnswerFromAChat(String message, String tool, String expected) throws Exception {
        // Runs for every row so that the spec_category_create row can create copilotfin on each
        // run.
        jdbc.update("delete from spec_category where category_code = ?", "copilotfin");
        Event end = call(message, tool);
        assertTrue(end.data().path("success").asBoolean(), end.toString());
        assertTrue(end.data().path("output").asText().contains(expected), end.toString());
    }

    @Test
    void profilingAFileReportsItsDelimiter() throws Exception {
        String taskId = create("get_current_time now");
        // The first turn yields a task id and a finished round; awaitEnd makes sure the task has
        // left running before the follow-up.
        stream(taskId);
        awaitEnd(taskId);
        // The file sits in a directory named after the task under the sandbox root and is passed
        // by its absolute path; a,b,c makes three comma-separated columns, which the expected line
        // reports.
        Path csv = Files.createDirectories(SANDBOX_ROOT.resolve(taskId)).resolve("p.csv");
        Files.writeString(csv, "a,b,c\n1,2,3\n");
        followUp(taskId, "profile_sandbox_file filePath=" + csv);
        Event end = first(stream(taskId), "TOOL_CALL_END");
        assertTrue(end.data().path("output").asText().contains("PROFILE_DELIM=COMMA 列数=3"), end.toString());
    }

    @Test
    void memoryAddedInOneChatIsFoundInTheNext() throws Exception {
        // These are two separate tasks of the same user, so the second finds the memory only if it
        // outlives the task that added it.
        call("memory_add content='likes oolong tea'", "memory_add");
        Event found = call("memory_search query=oolong", "memory_search");
        assertTrue(found.data().path("output").asText().contains("likes oolong tea"), found.toString());
    }

    @Test
    void codemodeRunsAScriptThatCallsTools() throws Exception {
        // The script builds the tool name 'seed' + '_echo' at run time; seed_echo's output, plus "
        // / ", plus 6*7 gives the expected string.
        Event end = call("codemode script=\"const r = await tools.invoke('seed' + '_echo', {text: 'cm'}); return r.output + ' / ' + (6*7);\"",
                "codemode");
        assertEquals("[harness-domain] echo: cm / 42", end.data().path("output").asText(), end.toString());
        // A syntax error is expected as an end event with success false, and a 3000-character
        // result is expected back whole.
        Event broken = call("codemode script=\"return (;\"", "codemode");
        assertEquals(false, broken.data().path("success").asBoolean(), broken.toString());
        Event big = call("codemode script=\"return 'x'.repeat(3000);\"", "codemode");
        assertEquals("x".repeat(3000), big.data().path("output").asText(), big.toString());
    }

    @Test
    void subagentOpenPageAndToolRouting() throws Exception {
        Event sub = call("assign_to_subagent task=\"say hello\" subagentType=general", "assign_to_subagent");
        assertEquals("You said: say hello", sub.data().path("output").asText(), sub.toString());

        // pageCatalog goes into the create body, and the page's title is expected in the output.
        Event page = call("open_page path=/reports", "open_page",
                "pageCatalog", List.of(Map.of("title", "Reports", "path", "/reports")));
        assertTrue(page.data().path("output").asText().contains("Reports"), page.toString());

        Event catalog = call("list_tool_catalog", "list_tool_catalog");
        assertTrue(catalog.data().path("output").asText().contains("assistant"), catalog.toString());
        Event load = call("load_tools category=assistant", "load_tools");
        assertTrue(load.data().path("output").asText().contains("today_plan"), load.toString());
    }

    /** A tool of a category that is not preloaded is called in the round that loads it. */
    @Test
    void aToolLoadedInARoundIsCalledInThatRound() throws Exception {
        // Both tools are named in one message; only the list_assistants end event is checked.
        Event end = call("load_tools category=assistant list_assistants", "list_assistants");
        assertTrue(end.data().path("output").asText().contains("AI 副驾"), end.toString());
    }

    @Test
    void taskModePlansAndTheModelUpdatesThePlan() throws Exception {
        // executionMode=task goes in as an extra body entry; the stream must hold PLAN_CREATED and
        // end with COMPLETE.
        String taskId = create("get_plan", "executionMode", "task");
        List<Event> events = stream(taskId);
        first(events, "PLAN_CREATED");
        assertEquals("COMPLETE", last(events).type());
    }

    @Test
    void mcpToolsOfTheChosenCategoryAreOffered() throws Exception {
        jdbc.update("delete from mcp_tool where tool_code = ?", "copilot_double");
        JsonNode created = send("POST", "/api/infra/harness/mcp/tools/create", Map.of("toolName", "翻倍", "toolCode", "copilot_double",
                "toolType", "SCRIPT", "scriptContent", "a * 2", "categoryId", "copilot-test-cat",
                "inputSchema", "{\"type\":\"object\",\"properties\":{\"a\":{\"type\":\"integer\"}},\"required\":[\"a\"]}"));
        assertEquals(200, created.path("code").asInt(), created.toString());
        // Publishes the tool by the id from the create response.
        send("PUT", "/api/infra/harness/mcp/tools/publish/" + created.path("data").path("id").asText(), null);

        // mcpCategoryIds chooses the category for this task; the script a * 2 turns a=21 into 42.
        Event end = call("copilot_double a=21", "copilot_double", "mcpCategoryIds", List.of("copilot-test-cat"));
        assertTrue(end.data().path("success").asBoolean(), end.toString());
        assertTrue(end.data().path("output").asText().contains("42"), end.toString());
    }

    @Test
    void analyzeImageNeedsAVisionModelThenAsksIt() throws Exception {
        // With no vision model configured, the tool is expected to say so in its output.
        jdbc.update("delete from harness_vision_model_config");
        Event none = call("analyze_image image=https://example.com/a.png", "analyze_image");
        assertTrue(none.data().path("output").asText().contains("未配置可用的视觉"), none.toString());

        // Registers a multimodal provider on the in-process LLM server and selects it as the
        // vision model by its returned id.
        JsonNode provider = send("POST", "/api/infra/harness/llm/providers/create", Map.of("providerName", "Stand-in",
                "providerCode", "standin", "baseUrl", llmUrl(), "apiKey", "sk-test", "modelName", "standin-vision",
                "modelAlias", "copilot-vision", "supportMultimodal", 1));
        assertEquals(200, provider.path("code").asInt(), provider.toString());
        send("POST", "/api/infra/harness/config/vision-model/save-config", Map.of("selectedModelId", provider.path("data").path("id").asText()));
        try {
            Event seen = call("analyze_image image=https://example.com/a.png", "analyze_image");
            assertTrue(seen.data().path("success").asBoolean(), seen.toString());
            assertTrue(seen.data().path("output").asText().contains("[image_url]"), seen.toString());
        } finally {
            // Runs whether or not the assertions pass, and removes the config and the provider by
            // its alias.
            jdbc.update("delete from harness_vision_model_config");
            jdbc.update("delete from llm_model_provider where model_alias = ?", "copilot-vision");
        }
    }
}
