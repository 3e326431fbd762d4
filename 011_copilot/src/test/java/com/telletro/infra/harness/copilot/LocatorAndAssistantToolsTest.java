/*
 * Checks the locator endpoints against the exact keys the contributors return, including padded
 * and blank input; the endpoints list modules, children by key path and keyword, and a joined
 * search. Next, a task with references is read back from its stored round. Last, one chat drives
 * every assistant tool, answering each sensitive confirmation and reading the saved assistant from
 * /assistant/mine after each step.
 */
package com.telletro.infra.harness.copilot;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /api/copilot/locator over the registered contributors, and the assistant tools called from a chat. */
class LocatorAndAssistantToolsTest extends CopilotNodeTestBase {

    @Test
    void modulesChildrenAndSearchSkipABrokenContributor() throws Exception {
        JsonNode modules = get("/api/copilot/locator/modules").path("data");
        assertEquals(List.of("staff"), modules.findValuesAsText("id"));

        assertEquals(List.of("sales", "ops"), get("/api/copilot/locator/children?moduleId=staff").path("data").findValuesAsText("key"));
        // ancestorKeys arrives as " sales,", with a leading space and a trailing comma, and still
        // resolves to sales; keyword An matches two children, and the first is a leaf.
        JsonNode sales = get("/api/copilot/locator/children?moduleId=staff&ancestorKeys=%20sales,&keyword=An").path("data");
        assertEquals(List.of("Ann Lee", "Andy Wu"), sales.findValuesAsText("key"));
        assertTrue(sales.get(0).path("leaf").asBoolean());
        // An unknown module gives no children.
        assertEquals(0, get("/api/copilot/locator/children?moduleId=nope").path("data").size());

        // The keyword " Ann " is trimmed, and the sub-label joins the parent key and the signed-in
        // org.
        JsonNode hits = get("/api/copilot/locator/search?keyword=%20Ann%20").path("data");
        assertEquals(List.of("Ann Lee"), hits.findValuesAsText("key"));
        assertEquals("sales / org " + ORG, hits.get(0).path("subLabel").asText());
        // the joined hits are cut at 50
        assertEquals(50, get("/api/copilot/locator/search?keyword=worker").path("data").size());
        // A keyword of one space finds nothing.
        assertEquals(0, get("/api/copilot/locator/search?keyword=%20").path("data").size());
    }

    @Test
    void aReferencedEmployeeIsRenderedIntoTheMessage() throws Exception {
        // The second reference has no moduleId, yet its attrs are still expected in the message as
        // amount=12.
        String taskId = create("who is this", "references", List.of(
                Map.of("moduleId", "staff", "type", "employee", "label", "Ann Lee", "attrs", Map.of("no", "E-7")),
                Map.of("type", "invoice", "label", "INV-1", "attrs", Map.of("amount", 12))));
        // The USER_MESSAGE event only feeds the failure message; the checks read round 1 after the
        // task ends.
        Event asked = first(stream(taskId), "USER_MESSAGE");
        awaitEnd(taskId);
        String message = get("/api/copilot/task/" + taskId + "/rounds/1").toString();
        assertTrue(message.contains("employee Ann Lee (staff no. E-7)"), message + asked);
        assertTrue(message.contains("amount=12"), message);
    }

    @Test
    void assistantToolsFromAChat() throws Exception {
        // Swaps the user that signIn chose for one from CopilotServicesJobsTest.fresh() before any
        // task exists.
        token = login(ORG, CopilotServicesJobsTest.fresh());
        String taskId = create("list_assistants");
        Event listed = first(stream(taskId), "TOOL_CALL_END");
        awaitEnd(taskId);
        assertEquals("list_assistants", listed.data().path("toolName").asText(), listed.toString());

        followUp(taskId, "add_assistant assistantName=Max");
        // Creating and updating the assistant pause on a SENSITIVE_CONFIRM card; the answer with
        // confirmed=true resumes the round, and awaitEnd lets the round finish before the state is
        // read.
        Event card = last(stream(taskId));
        assertEquals("SENSITIVE_CONFIRM", card.type(), card.toString());
        send("POST", "/api/copilot/task/" + taskId + "/answer", Map.of("interactionType", "sensitive_confirm", "confirmed", true));
        awaitEnd(taskId);
        assertEquals("Max", get("/api/infra/harness/assistant/mine").path("data").path("assistantName").asText());

        followUp(taskId, "update_assistant personaPrompt=terse");
        assertEquals("SENSITIVE_CONFIRM", last(stream(taskId)).type());
        send("POST", "/api/copilot/task/" + taskId + "/answer", Map.of("interactionType", "sensitive_confirm", "confirmed", true));
        awaitEnd(taskId);
        assertEquals("terse", get("/api/infra/harness/assistant/mine").path("data").path("personaPrompt").asText());
        assertTrue(turn(taskId, "list_assistants").contains("Max"));
        assertTrue(turn(taskId, "list_assistant_goals").contains("目标"));
        assertTrue(turn(taskId, "today_plan").contains("Max"));
        turn(taskId, "pause_assistant");
        // Pausing sets enabled to 0 and resuming sets it back to 1; after delete, the data field
        // is absent.
        assertEquals(0, get("/api/infra/harness/assistant/mine").path("data").path("enabled").asInt());
        turn(taskId, "resume_assistant");
        assertEquals(1, get("/api/infra/harness/assistant/mine").path("data").path("enabled").asInt());
        turn(taskId, "delete_assistant");
        assertTrue(get("/api/infra/harness/assistant/mine").path("data").isMissingNode());
    }

    /** One more turn of the chat; answers the output of the tool it named. */
    String turn(String taskId, String message) throws Exception {
        // The message is the bare tool name, and the first TOOL_CALL_END must be for that tool.
        followUp(taskId, message);
        List<Event> events = stream(taskId);
        awaitEnd(taskId);
        Event end = first(events, "TOOL_CALL_END");
        assertEquals(message, end.data().path("toolName").asText(), events.toString());
        return end.data().path("output").asText();
    }
}
