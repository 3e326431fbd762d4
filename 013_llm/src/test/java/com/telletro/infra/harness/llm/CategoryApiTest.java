/*
 * Checks that categories are kept per organisation. Alice in org 31 saves two categories, lists
 * them, edits one and reads it back. Bob in org 32 sees none of them and is refused on every
 * single-row job. Alice's delete then removes the row.
 */
package com.telletro.infra.harness.llm;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

/** The jobs of /api/infra/harness/category: categories of the signed-in org. */
class CategoryApiTest extends LlmTestBase {

    static final String API = "/api/infra/harness/category";

    @Test
    void categoriesAreSavedListedEditedAndDeletedInTheOwnOrg() throws Exception {
        String alice = login(301, 31);
        send(alice, post(API + "/save"), Map.of("categoryName", "天气", "categoryCode", "weather", "categoryType", "mcp"));
        send(alice, post(API + "/save"), Map.of("categoryName", "地图", "categoryCode", "map", "categoryType", "mcp"));
        JsonNode page = call(alice, post(API + "/datatables"));
        assertEquals(2, page.path("total").asInt());
        // Takes the second listed row; its orgId shows the save stamped the row with the caller's
        // org 31.
        String id = page.path("rows").get(1).path("id").asText();
        assertEquals("31", page.path("rows").get(1).path("orgId").asText());

        send(alice, put(API + "/modify"), Map.of("id", id, "description", "天气查询"));
        assertEquals("天气查询", call(alice, get(API + "/detail/" + id)).path("data").path("description").asText());

        String bob = login(302, 32);
        // The list of org 32 is empty, and modify, detail and delete on org 31's row all answer
        // "无权操作该数据".
        assertEquals(0, call(bob, post(API + "/datatables")).path("total").asInt());
        assertEquals("无权操作该数据", send(bob, put(API + "/modify"), Map.of("id", id, "description", "x")).path("msg").asText());
        assertEquals("无权操作该数据", call(bob, get(API + "/detail/" + id)).path("msg").asText());
        assertEquals("无权操作该数据", call(bob, delete(API + "/delete/" + id)).path("msg").asText());

        // The owner's delete returns code 200, and the total drops from 2 to 1.
        assertEquals(200, call(alice, delete(API + "/delete/" + id)).path("code").asInt());
        assertEquals(1, call(alice, post(API + "/datatables")).path("total").asInt());
    }
}
