/*
 * Drives the business-group, function, field, record, blueprint and settings endpoints, asserting
 * on the returned data or the error text. Ids returned by create calls feed the later update,
 * publish, archive, disable and delete calls, so the steps within a test run in lifecycle order. A
 * function without a field cannot be published, and a group holding a published function cannot be
 * disabled. Direct SQL checks what the API does not expose, such as a stored spec strength and the
 * number of org_config rows.
 */
package com.telletro.infra.harness.business;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.telletro.infra.harness.adapter.service.CloudStorageConsumer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The business and settings endpoints over HTTP, signed in, against MariaDB harness_test. */
class BusinessApiTest extends BusinessTestBase {

    /**
     * Lets recordJobs upload a real file, so collectArtifact has a storage id and the download can
     * be compared with the written text.
     */
    @Autowired
    private CloudStorageConsumer storage;

    @Test
    void groupJobs() throws Exception {
        JsonNode top = ok(call(post("/api/infra/harness/businessGroup/create"),
                body("groupName", "客户管理", "icon", "fa-solid fa-users", "color", "#3b82f6"))).path("data");
        String topId = top.path("id").asText();
        // No groupCode was sent, so the server generated one; only its grp_ prefix is fixed, so
        // only that is checked.
        assertThat(top.path("groupCode").asText()).startsWith("grp_");
        // The explicit parent makes this the second level; nesting a third group under it is the
        // rejected case below.
        String childId = ok(call(post("/api/infra/harness/businessGroup/create"),
                body("groupName", "大客户", "groupCode", "vip", "parentId", topId))).path("data").path("id").asText();
        // 分组只做两级：挂到子分组下被拒
        assertThat(error(call(post("/api/infra/harness/businessGroup/create"), body("groupName", "三级", "parentId", childId))))
                .contains("只做两级");

        ok(call(put("/api/infra/harness/businessGroup/update"), body("id", childId, "groupName", "重点客户", "parentId", topId)));
        JsonNode tree = ok(call(get("/api/infra/harness/businessGroup/tree"), null)).path("data");
        // The child hangs under the top group, so the tree's top level holds a single node and the
        // rename shows in its children.
        assertThat(tree).hasSize(1);
        assertThat(tree.get(0).path("children").get(0).path("groupName").asText()).isEqualTo("重点客户");

        // 组下有已发布功能时不能停用
        String function = ok(call(post("/api/infra/harness/businessFunction/create"),
                body("groupId", childId, "functionName", "拜访记录", "kind", "STRUCTURED"))).path("data").path("id").asText();
        // A title field is added because publishing needs at least one field, as functionJobs
        // shows.
        ok(call(post("/api/infra/harness/businessField/create"), body("functionId", function, "fieldCode", "title",
                "fieldName", "标题", "fieldType", "TEXT", "isTitle", 1)));
        ok(call(put("/api/infra/harness/businessFunction/publish/" + function), null));
        // The disable fails while the group holds a published function; archiving it on the next
        // line removes that obstacle.
        assertThat(error(call(put("/api/infra/harness/businessGroup/disable/" + childId), null))).contains("已发布");
        ok(call(put("/api/infra/harness/businessFunction/archive/" + function), null));
        ok(call(put("/api/infra/harness/businessGroup/disable/" + childId), null));
        assertThat(ok(call(get("/api/infra/harness/businessGroup/tree"), null)).path("data").get(0)
                .path("children").get(0).path("enabled").asInt()).isZero();
        ok(call(put("/api/infra/harness/businessGroup/enable/" + childId), null));
        assertThat(ok(call(get("/api/infra/harness/businessGroup/detail/" + childId), null)).path("data").path("enabled").asInt()).isEqualTo(1);
        // Even a re-enabled group with only an archived function cannot be deleted; groups offer
        // no delete at all.
        assertThat(error(call(delete("/api/infra/harness/businessGroup/delete/" + childId), null))).contains("不提供删除");
    }

    @Test
    void functionJobs() throws Exception {
        assertThat(ok(call(get("/api/infra/harness/businessFunction/meta"), null)).path("data").path("limits")
                .path("maxFieldsPerFunction").asInt()).isEqualTo(6);
        String group = ok(call(post("/api/infra/harness/businessGroup/create"), body("groupName", "设备巡检"))).path("data").path("id").asText();
        JsonNode created = ok(call(post("/api/infra/harness/businessFunction/create"),
                body("groupId", group, "functionName", "巡检单", "functionCode", "inspect", "kind", "STRUCTURED"))).path("data");
        String id = created.path("id").asText();
        assertThat(created.path("status").asText()).isEqualTo("draft");
        // A second function, of CONTENT kind, shares the group, so the card list below has two
        // entries and one draft.
        ok(call(post("/api/infra/harness/businessFunction/create"),
                body("groupId", group, "functionName", "巡检报告", "kind", "CONTENT", "contentMode", "ATTACHMENT")));
        // TABLE is neither STRUCTURED nor CONTENT, so creation is refused.
        assertThat(error(call(post("/api/infra/harness/businessFunction/create"),
                body("groupId", group, "functionName", "坏类型", "kind", "TABLE")))).isNotBlank();

        // 没有字段的功能发不出去
        assertThat(error(call(put("/api/infra/harness/businessFunction/publish/" + id), null))).isNotBlank();
        ok(call(post("/api/infra/harness/businessField/create"), body("functionId", id, "fieldCode", "device",
                "fieldName", "设备", "fieldType", "TEXT", "isTitle", 1)));
        ok(call(put("/api/infra/harness/businessFunction/update"), body("id", id, "functionName", "设备巡检单")));
        ok(call(put("/api/infra/harness/businessFunction/publish/" + id), null));

        // The group filter returns both functions; the first card carries the rename, the
        // published status and its one field.
        JsonNode cards = ok(call(get("/api/infra/harness/businessFunction/list").param("groupId", group), null)).path("data");
        assertThat(cards).hasSize(2);
        JsonNode card = cards.get(0);
        assertThat(card.path("functionName").asText()).isEqualTo("设备巡检单");
        assertThat(card.path("status").asText()).isEqualTo("published");
        assertThat(card.path("fieldCount").asInt()).isEqualTo(1);
        // Only the CONTENT function is still a draft after the publish above, so the status filter
        // yields one card.
        assertThat(ok(call(get("/api/infra/harness/businessFunction/list").param("status", "draft"), null)).path("data")).hasSize(1);

        ok(call(put("/api/infra/harness/businessFunction/archive/" + id), null));
        assertThat(ok(call(get("/api/infra/harness/businessFunction/detail/" + id), null)).path("data").path("status").asText())
                .isEqualTo("archived");
        ok(call(delete("/api/infra/harness/businessFunction/delete/" + id), null));
        // After archive and delete, the detail call reports that the business function does not
        // exist.
        assertThat(error(call(get("/api/infra/harness/businessFunction/detail/" + id), null))).isEqualTo("业务功能不存在");
    }

    @Test
    void fieldJobs() throws Exception {
        assertThat(ok(call(get("/api/infra/harness/businessField/types"), null)).path("data").size()).isGreaterThan(5);
        String group = ok(call(post("/api/infra/harness/businessGroup/create"), body("groupName", "订单"))).path("data").path("id").asText();
        String function = ok(call(post("/api/infra/harness/businessFunction/create"),
                body("groupId", group, "functionName", "订单登记", "kind", "STRUCTURED"))).path("data").path("id").asText();
        String title = ok(call(post("/api/infra/harness/businessField/create"), body("functionId", function, "fieldCode", "order_no",
                "fieldName", "订单号", "fieldType", "TEXT", "isTitle", 1, "queryable", 1))).path("data").path("id").asText();
        JsonNode status = ok(call(post("/api/infra/harness/businessField/create"), body("functionId", function, "fieldCode", "status",
                "fieldName", "状态", "fieldType", "SELECT", "queryable", 1,
                "optionsJson", "[{\"value\":\"open\",\"label\":\"进行中\"},{\"value\":\"done\",\"label\":\"已完成\"}]"))).path("data");
        // The SELECT field takes the second string slot, after the TEXT title field created before
        // it.
        assertThat(status.path("slot").asText()).isEqualTo("slot_str_2");
        // Upper case and a hyphen break the field-code rule, so the error names the field code.
        assertThat(error(call(post("/api/infra/harness/businessField/create"), body("functionId", function, "fieldCode", "Bad-Code",
                "fieldName", "坏编码", "fieldType", "TEXT")))).contains("字段编码");

        String statusId = status.path("id").asText();
        // The update resends the optionsJson the server returned, so the options stay the same
        // while only the name changes.
        ok(call(put("/api/infra/harness/businessField/update"), body("id", statusId, "fieldCode", "status", "fieldName", "订单状态",
                "fieldType", "SELECT", "queryable", 1, "optionsJson", status.path("optionsJson").asText())));
        JsonNode slots = ok(call(get("/api/infra/harness/businessField/slots").param("functionId", function), null)).path("data");
        // Both fields still hold a slot, so the slot summary reports two used.
        assertThat(slots.toString()).contains("\"used\":2");

        ok(call(put("/api/infra/harness/businessField/disable/" + statusId), null));
        // A disabled field drops out of the list, leaving only the title field.
        assertThat(ok(call(get("/api/infra/harness/businessField/list").param("functionId", function), null)).path("data")).hasSize(1);
        // The title field cannot be disabled, since a record takes its title from it.
        assertThat(error(call(put("/api/infra/harness/businessField/disable/" + title), null))).contains("名称字段");
        // Re-enabling assigns a string slot again; only the prefix is checked, as the slot number
        // is the server's choice.
        assertThat(ok(call(put("/api/infra/harness/businessField/enable/" + statusId), null)).path("data").path("slot").asText())
                .startsWith("slot_str_");

        // Reorder takes every field id in the new order; the partial list below is refused because
        // the function has 2 fields.
        ok(call(post("/api/infra/harness/businessField/reorder/" + function), List.of(statusId, title)));
        JsonNode list = ok(call(get("/api/infra/harness/businessField/list").param("functionId", function), null)).path("data");
        assertThat(list.get(0).path("fieldCode").asText()).isEqualTo("status");
        assertThat(error(call(post("/api/infra/harness/businessField/reorder/" + function), List.of(title)))).contains("全部 2 个");
    }

    @Test
    void recordJobs() throws Exception {
        String function = publishedFunction("customer");
        String first = ok(call(post("/api/infra/harness/businessRecord/create"),
                body("functionId", function, "dataJson", "{\"customer_name\":\"华东电力\",\"amount\":120}"))).path("data").asText();
        ok(call(post("/api/infra/harness/businessRecord/create"),
                body("functionId", function, "dataJson", "{\"customer_name\":\"西南水务\",\"amount\":80}")));
        // The record lacks customer_name, which the helper's function makes required, so creation
        // fails.
        assertThat(error(call(post("/api/infra/harness/businessRecord/create"),
                body("functionId", function, "dataJson", "{\"amount\":5}")))).contains("必填");

        // A filter with only a value acts here as a lower bound: amount 120 passes 100, 80 does
        // not, so the total is 1.
        JsonNode page = ok(call(post("/api/infra/harness/businessRecord/page"), body("functionId", function,
                "filters", List.of(body("fieldCode", "amount", "value", "100"))))).path("data");
        assertThat(page.path("total").asInt()).isEqualTo(1);
        assertThat(page.path("records").get(0).path("title").asText()).isEqualTo("华东电力");
        assertThat(page.path("records").get(0).path("values").path("amount").asInt()).isEqualTo(120);

        ok(call(put("/api/infra/harness/businessRecord/update"),
                body("recordNo", first, "dataJson", "{\"customer_name\":\"华东电力集团\",\"amount\":60}")));
        // The title follows customer_name, so updating that value renames the record.
        assertThat(ok(call(get("/api/infra/harness/businessRecord/detail/" + first), null)).path("data").path("title").asText())
                .isEqualTo("华东电力集团");
        // Both records of the function are rebuilt, so the message counts 2.
        assertThat(ok(call(post("/api/infra/harness/businessRecord/rebuildSlots/" + function), null)).path("msg").asText())
                .isEqualTo("已重建 2 条");
        ok(call(delete("/api/infra/harness/businessRecord/delete/" + first), null));
        assertThat(ok(call(post("/api/infra/harness/businessRecord/page"), body("functionId", function))).path("data").path("total").asInt())
                .isEqualTo(1);

        // 收录任务产出的文件，再经记录下载回来
        String group = ok(call(post("/api/infra/harness/businessGroup/create"), body("groupName", "报告"))).path("data").path("id").asText();
        String reports = ok(call(post("/api/infra/harness/businessFunction/create"), body("groupId", group,
                "functionName", "周报", "kind", "CONTENT", "contentMode", "ATTACHMENT"))).path("data").path("id").asText();
        ok(call(post("/api/infra/harness/businessField/create"), body("functionId", reports, "fieldCode", "week",
                "fieldName", "周次", "fieldType", "TEXT", "isTitle", 1)));
        ok(call(put("/api/infra/harness/businessFunction/publish/" + reports), null));
        File file = Files.createTempFile("weekly", ".txt").toFile();
        Files.writeString(file.toPath(), "第 12 周：巡检 30 次", StandardCharsets.UTF_8);
        String storageId = storage.upload(file).getData();
        // collectArtifact files the uploaded storage id as a CONTENT record and returns its record
        // number.
        String recordNo = ok(call(post("/api/infra/harness/businessRecord/collectArtifact"), body("functionId", reports,
                "storageId", storageId, "fileName", "weekly.txt", "fileSize", file.length(), "dataJson", "{\"week\":\"第12周\"}")))
                .path("data").asText();
        // The download is raw file bytes, so it goes through mvc with the token header instead of
        // the JSON helpers.
        byte[] bytes = mvc.perform(get("/api/infra/harness/businessRecord/" + recordNo + "/file").header("Authorization", token))
                .andReturn().getResponse().getContentAsByteArray();
        assertThat(new String(bytes, StandardCharsets.UTF_8)).isEqualTo("第 12 周：巡检 30 次");
        // Without a storageId the collect call is refused, and the error names that key.
        assertThat(error(call(post("/api/infra/harness/businessRecord/collectArtifact"), body("functionId", reports))))
                .contains("storageId");
    }

    @Test
    void blueprintJobs() throws Exception {
        publishedFunction("customer");
        byte[] exported = mvc.perform(get("/api/infra/harness/blueprint/export").param("functionCodes", "customer")
                .param("blueprintCode", "crm_base").header("Authorization", token)).andReturn().getResponse().getContentAsByteArray();
        JsonNode blueprint = json.readTree(exported);
        // The exported blueprint carries the customer function with its two fields.
        assertThat(blueprint.path("business").path("functions").get(0).path("fields")).hasSize(2);
        JsonNode desk = ok(call(get("/api/infra/harness/blueprint/export/cowork").param("functionCodes", "customer")
                .param("blueprintCode", "crm_base"), null)).path("data");
        assertThat(desk.path("bundle").isObject()).isTrue();

        // Import goes into a second organisation (org + 1), so the codes do not collide with those
        // just exported.
        String other = signIn(org + 1, org + 1);
        JsonNode precheck = ok(call(post("/api/infra/harness/blueprint/precheck"), other, blueprint)).path("data");
        assertThat(precheck.path("importable").asBoolean()).as(precheck.toString()).isTrue();
        JsonNode receipt = ok(call(post("/api/infra/harness/blueprint/import"), other, blueprint)).path("data");
        assertThat(receipt.path("createdCount").asInt()).isGreaterThanOrEqualTo(2);
        assertThat(receipt.path("failedCount").asInt()).isZero();
        // A second import of the same blueprint creates nothing, because the function already
        // exists there.
        JsonNode again = ok(call(post("/api/infra/harness/blueprint/import"), other, blueprint)).path("data");
        assertThat(again.path("createdCount").asInt()).isZero();
        // The bundle from the cowork export passes precheck as one function.
        assertThat(ok(call(post("/api/infra/harness/blueprint/precheck"), other, desk.path("bundle"))).path("data")
                .path("functionCount").asInt()).isEqualTo(1);
    }

    @Test
    void blueprintImportKeepsSpecStrength() throws Exception {
        Map<String, Object> item = body("itemType", "CONSTRAINT", "title", "不赊账", "statement", "客户不得赊账", "strength", "HARD");
        Map<String, Object> blueprint = body("blueprintCode", "crm_rules", "spec", body("domains",
                List.of(body("categoryCode", "sales_rules", "categoryName", "销售规范", "items", List.of(item)))));
        JsonNode receipt = ok(call(post("/api/infra/harness/blueprint/import"), blueprint)).path("data");
        assertThat(receipt.path("failedCount").asInt()).as(receipt.toString()).isZero();
        // The HARD strength given in the blueprint reaches the spec_item row unchanged.
        assertThat(jdbc.queryForObject("select strength from spec_item where org_id = ?", String.class, org)).isEqualTo("HARD");
    }

    @Test
    void settingsJobs() throws Exception {
        JsonNode flags = ok(call(get("/api/infra/harness/feature-flags"), null)).path("data");
        assertThat(flags.path("pointEnabled").asBoolean()).isFalse();
        assertThat(flags.path("assistantEnabled").asBoolean()).isTrue();

        // Before any save the organisation has no row, so it gets the default empty JSON object.
        assertThat(ok(call(get("/api/infra/harness/orgConfig/getByOrg"), null)).path("data").path("configJson").asText()).isEqualTo("{}");
        ok(call(post("/api/infra/harness/orgConfig/saveGlobalConfig"), body("configJson", "{\"theme\":\"dark\"}")));
        // Saving again with id "1" still leaves one row for the organisation, as the count below
        // shows, and the later value wins.
        ok(call(post("/api/infra/harness/orgConfig/saveGlobalConfig"), body("id", "1", "configJson", "{\"theme\":\"light\"}")));
        JsonNode saved = ok(call(get("/api/infra/harness/orgConfig/getByOrg"), null)).path("data");
        assertThat(saved.path("configJson").asText()).isEqualTo("{\"theme\":\"light\"}");
        assertThat(jdbc.queryForObject("select count(*) from org_config where org_id = ?", Long.class, org)).isEqualTo(1);

        // An entry with a blank key is skipped while the valid entry in the same list is saved.
        ok(call(post("/api/infra/harness/systemConfig/saveConfigs"), List.of(body("configKey", "codemode.max-tool-calls", "configValue", "12"),
                body("configKey", "", "configValue", "ignored"))));
        assertThat(ok(call(get("/api/infra/harness/systemConfig/list"), null)).path("data").toString())
                .contains("\"configKey\":\"codemode.max-tool-calls\",\"configValue\":\"12\"");
        // A boolean parameter only accepts true or false, so "maybe" is refused.
        assertThat(error(call(post("/api/infra/harness/systemConfig/saveConfigs"),
                List.of(body("configKey", "codemode.enabled", "configValue", "maybe"))))).contains("true 或 false");
        assertThat(error(call(post("/api/infra/harness/systemConfig/saveConfigs"),
                List.of(body("configKey", "no.such.key", "configValue", "1"))))).contains("未知的系统参数");
        // An empty value for a known key is accepted.
        ok(call(post("/api/infra/harness/systemConfig/saveConfigs"), List.of(body("configKey", "codemode.max-tool-calls", "configValue", ""))));
    }
}
