/*
 * Exercises the skill endpoints through MockMvc. It covers skills with their markdown body,
 * references held as text or as uploaded files, script rows that link tool ids to a skill, and the
 * category list. Each test signs in as user 301 of org 31 and creates what it needs, using
 * onlySkillId to find the one skill it added. Text references are saved with type 1 and their
 * content in referenceContent. File references are saved with type 2, with the storage id from the
 * upload in both fileId and referenceContent.
 */
package com.telletro.infra.harness.llm;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

/** The jobs of /api/infra/smart/mcp/skill: skills, their references (text, and files kept in cloud storage), scripts, categories. */
class SkillApiTest extends LlmTestBase {

    /**
     * Base path; the jobs are grouped under /skill, /reference, /script and /categories.
     */
    static final String API = "/api/infra/smart/mcp/skill";

    /**
     * Returns a HashMap copy so a test can add id or skillCode before sending, which a Map.of map
     * would refuse with UnsupportedOperationException.
     */
    static Map<String, Object> skill(String name) {
        return new HashMap<>(Map.of("skillName", name, "category", "data", "icon", "fa-db", "skillPermission", "public"));
    }

    /**
     * Reads the caller's first page and asserts exactly one row, so the id is the skill the test
     * just added; a second skill fails here instead of returning a wrong id.
     */
    long onlySkillId(String token) throws Exception {
        JsonNode page = call(token, post(API + "/skill/datatables"));
        assertEquals(1, page.path("total").asInt(), page.toString());
        return page.path("rows").get(0).path("id").asLong();
    }

    @Test
    void skillsAreAddedUpdatedReadAndGetTheirMarkdown() throws Exception {
        String token = login(301, 31);
        assertEquals(200, send(token, post(API + "/skill/addSkill"), skill("周报")).path("code").asInt());
        long id = onlySkillId(token);
        JsonNode detail = call(token, get(API + "/skill/detail").param("id", "" + id)).path("data");
        // The skillCode is generated on add, eight characters long, and status starts at 1.
        assertEquals(8, detail.path("skillCode").asText().length());
        assertEquals(1, detail.path("status").asInt());

        Map<String, Object> edit = skill("周报助手");
        edit.put("id", id);
        // The update sends back the generated skillCode together with the id.
        edit.put("skillCode", detail.path("skillCode").asText());
        send(token, put(API + "/skill/updateSkill"), edit);
        // saveSkillMd stores the markdown on its own; detail then returns it as skillMdContent
        // next to the new name.
        assertTrue(send(token, post(API + "/skill/saveSkillMd"), Map.of("skillId", id, "content", "# 周报")).path("data").asBoolean());
        detail = call(token, get(API + "/skill/detail").param("id", "" + id)).path("data");
        assertEquals("周报助手", detail.path("skillName").asText());
        assertEquals("# 周报", detail.path("skillMdContent").asText());

        // a skill without a name is refused by validation
        Map<String, Object> nameless = skill("");
        // mvc is used directly because validation rejects the empty name with HTTP status 400,
        // which is read from the response rather than from a code in the body.
        assertEquals(400, mvc.perform(post(API + "/skill/addSkill").header("satoken", token).contentType("application/json")
                .content(json.writeValueAsString(nameless))).andReturn().getResponse().getStatus());
        // A user of org 32 sees no skills from org 31.
        assertEquals(0, call(login(302, 32), post(API + "/skill/datatables")).path("total").asInt());
    }

    @Test
    void referencesAreTextOrUploadedFiles() throws Exception {
        String token = login(301, 31);
        send(token, post(API + "/skill/addSkill"), skill("周报"));
        long skillId = onlySkillId(token);
        send(token, post(API + "/reference/saveReference"), Map.of("skillId", skillId, "referenceName", "格式",
                "referenceContent", "三段式", "type", "1"));

        // The multipart field must be named file, and the md extension is among the accepted
        // formats.
        MockMultipartFile md = new MockMultipartFile("file", "模板.md", "text/markdown", "# 模板".getBytes());
        JsonNode up = call(token, multipart(API + "/reference/uploadReferenceFile").file(md).param("skillId", "" + skillId)).path("data");
        String storageId = up.path("fileId").asText();
        assertEquals("模板.md", up.path("fileName").asText());
        // The upload returns a positive numeric storage id, which the following save records as
        // both fileId and referenceContent.
        assertTrue(Long.parseLong(storageId) > 0);
        send(token, post(API + "/reference/saveReferenceFile"), Map.of("skillId", skillId, "referenceName", "模板.md",
                "type", "2", "referenceContent", storageId, "fileId", Long.valueOf(storageId), "fileSize", 8, "fileExt", "md"));

        JsonNode list = call(token, get(API + "/reference/referenceList").param("skillId", "" + skillId)).path("data");
        assertEquals(2, list.size());
        // List order is not relied on: the text row is the one with contentType 1, and the file
        // row is the other.
        JsonNode text = list.get(0).path("contentType").asText().equals("1") ? list.get(0) : list.get(1);
        JsonNode file = text == list.get(0) ? list.get(1) : list.get(0);
        assertEquals("三段式", text.path("referenceContent").asText());
        assertEquals(storageId, file.path("fileId").asText());

        // Sending an id with saveReference edits that row, replacing 三段式 with 五段式.
        send(token, post(API + "/reference/saveReference"), Map.of("id", text.path("id").asLong(), "skillId", skillId,
                "referenceName", "格式", "referenceContent", "五段式", "type", "1"));
        // A file edit without fileId still succeeds and renames the row to 模板2.md.
        assertTrue(send(token, post(API + "/reference/saveReferenceFile"), Map.of("id", file.path("id").asLong(), "skillId", skillId,
                "referenceName", "模板2.md", "type", "2", "referenceContent", storageId, "fileSize", 9, "fileExt", "md")).path("data").asBoolean());
        list = call(token, get(API + "/reference/referenceList").param("skillId", "" + skillId)).path("data");
        assertTrue(list.toString().contains("模板2.md"), list.toString());
        // Deleting the file reference by its own id leaves only the text row, holding the edited
        // content.
        call(token, delete(API + "/reference/referenceDelete/" + file.path("id").asText()));
        list = call(token, get(API + "/reference/referenceList").param("skillId", "" + skillId)).path("data");
        assertEquals(1, list.size());
        assertEquals("五段式", list.get(0).path("referenceContent").asText());

        // An exe upload is refused, and the message lists the accepted formats doc, docx, xls,
        // xlsx, md and txt.
        MockMultipartFile exe = new MockMultipartFile("file", "run.exe", "application/octet-stream", new byte[]{1});
        assertEquals("仅支持doc、docx、xls、xlsx、md、txt格式文件",
                call(token, multipart(API + "/reference/uploadReferenceFile").file(exe).param("skillId", "1")).path("msg").asText());
    }

    @Test
    void scriptsLinkToolsToASkill() throws Exception {
        String token = login(301, 31);
        // Skill 77 is never created, so scripts only store the link. Saving 3,5 and then 5,6,7
        // leaves three rows rather than four or five, so the second save replaces the first set.
        send(token, post(API + "/script/scriptSave"), Map.of("skillId", 77, "mcpToolIds", List.of(3, 5)));
        send(token, post(API + "/script/scriptSave"), Map.of("skillId", 77, "mcpToolIds", List.of(5, 6, 7)));
        assertEquals(3, call(token, get(API + "/script/scriptList").param("skillId", "77")).path("data").size());
        // a save without its tool list is refused and keeps the skill's links
        assertEquals("MCP工具ID列表不能为空", send(token, post(API + "/script/scriptSave"), Map.of("skillId", 77)).path("msg").asText());
        assertEquals(3, call(token, get(API + "/script/scriptList").param("skillId", "77")).path("data").size());
        // After deleting with the value 6, two rows remain, each still pointing at skill 77.
        call(token, delete(API + "/script/scriptDelete/6"));
        JsonNode left = call(token, get(API + "/script/scriptList").param("skillId", "77")).path("data");
        assertEquals(2, left.size());
        assertEquals(77, left.get(0).path("skillId").asLong());
    }

    @Test
    void categoriesComeFromTheFixedTechList() throws Exception {
        String token = login(301, 31);
        JsonNode all = call(token, get(API + "/categories")).path("data");
        // The list is fixed at twelve entries with ids starting at 200001, so nothing has to be
        // added first.
        assertEquals(12, all.size());
        assertEquals(200001, all.get(0).path("id").asLong());
        // Lookup by code matches DATA. An unknown code returns the other category plus a message
        // that the default was used, not an error.
        assertEquals("数据", call(token, get(API + "/categories/code/DATA")).path("data").path("name").asText());
        JsonNode unknown = call(token, get(API + "/categories/code/nope"));
        assertEquals("未找到对应的分类，返回默认值", unknown.path("msg").asText());
        assertEquals("other", unknown.path("data").path("code").asText());
        // The keyword front matches exactly one category, and statistics counts all twelve.
        assertEquals(1, call(token, get(API + "/categories/search").param("keyword", "front")).path("data").size());
        assertEquals(12, call(token, get(API + "/categories/statistics")).path("data").path("totalCount").asInt());
    }
}
