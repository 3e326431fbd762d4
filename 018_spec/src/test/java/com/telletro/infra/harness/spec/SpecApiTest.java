/*
 * Drives the spec category and item endpoints through MockMvc as two signed-in organisations and
 * checks the JSON that each call returns. Before each test, signIn picks fresh random organisation
 * ids and gets a token for each. Requests go through call, and ok or error then judge the body's
 * code field. cleanUp deletes both organisations' rows afterwards, so no test sees another test's
 * categories or items. One test also edits a row directly through JdbcTemplate to reach a state
 * that no call here produces.
 */
package com.telletro.infra.harness.spec;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import cn.dev33.satoken.context.mock.SaTokenContextMockUtil;
import cn.dev33.satoken.stp.StpUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telletro.infra.common.web.adapter.base.dto.ManagerAccountDto;
import com.telletro.infra.common.web.adapter.login.account.CurrentAccountJwt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The spec endpoints over HTTP, signed in through Sa-Token, against MariaDB harness_test. */
@SpringBootTest(classes = SpecTestApplication.class)
@AutoConfigureMockMvc
class SpecApiTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private JdbcTemplate jdbc;

    private final ObjectMapper json = new ObjectMapper();
    private long org;
    private long otherOrg;
    /**
     * Sa-Token values sent in the token header; token acts for org and otherToken for otherOrg,
     * and each user id equals its org id.
     */
    private String token;
    private String otherToken;

    @BeforeEach
    void signIn() {
        // The id is random in [1,000,000, 1,000,000,000), so runs sharing the database rarely
        // touch the same rows; otherOrg is always org + 1 and serves as the second tenant.
        org = ThreadLocalRandom.current().nextLong(1_000_000, 1_000_000_000L);
        otherOrg = org + 1;
        token = signIn(org, org);
        otherToken = signIn(otherOrg, otherOrg);
    }

    @AfterEach
    void cleanUp() {
        // AfterEach runs even after a failed assertion, so both organisations' rows are removed
        // from both tables every time.
        for (String table : new String[]{"spec_item", "spec_category"}) {
            jdbc.update("delete from " + table + " where org_id in (?, ?)", org, otherOrg);
        }
    }

    // ==================== 类目 ====================

    @Test
    void categoryJobs() throws Exception {
        JsonNode finance = ok(call(post("/api/infra/harness/spec/category/create"), token,
                category(null, "finance", "财务", "0")));
        String financeId = finance.path("data").path("id").asText();
        JsonNode settle = ok(call(post("/api/infra/harness/spec/category/create"), token,
                category(null, "settle", "结算", financeId)));
        String settleId = settle.path("data").path("id").asText();

        // The datatables reply carries total at the top level rather than under data, so it is
        // read without ok; here it counts finance and settle.
        JsonNode page = call(post("/api/infra/harness/spec/category/datatables").param("pageNum", "1").param("pageSize", "10"), token, null);
        assertThat(page.path("total").asLong()).isEqualTo(2);

        JsonNode tree = ok(call(get("/api/infra/harness/spec/category/tree"), token, null)).path("data");
        // settle was created with finance's id as parent, so the tree has one root with settle as
        // its only child.
        assertThat(tree).hasSize(1);
        assertThat(tree.get(0).path("categoryCode").asText()).isEqualTo("finance");
        assertThat(tree.get(0).path("children").get(0).path("categoryCode").asText()).isEqualTo("settle");

        Map<String, Object> change = category(settleId, "settle", "结算中心", financeId);
        change.put("mapDesc", "对账与结算");
        assertThat(ok(call(put("/api/infra/harness/spec/category/update"), token, change))
                .path("data").path("categoryName").asText()).isEqualTo("结算中心");
        // Reading mapDesc back through detail shows that update stored it, not just echoed it.
        assertThat(ok(call(get("/api/infra/harness/spec/category/detail/" + settleId), token, null))
                .path("data").path("mapDesc").asText()).isEqualTo("对账与结算");

        // 还有子分类时不能删父级；先删子再删父
        assertThat(error(call(delete("/api/infra/harness/spec/category/delete/" + financeId), token, null))).contains("子分类");
        // The delete path takes a comma-separated id list; giving the child before the parent lets
        // both go, which leaves an empty tree.
        ok(call(delete("/api/infra/harness/spec/category/delete/" + settleId + "," + financeId), token, null));
        assertThat(ok(call(get("/api/infra/harness/spec/category/tree"), token, null)).path("data")).isEmpty();

        // A name of only a space counts as empty, and the uppercase code HR breaks the rule that a
        // code starts with a lowercase letter.
        assertThat(error(call(post("/api/infra/harness/spec/category/create"), token, category(null, "hr", " ", "0"))))
                .isEqualTo("分类名称不能为空");
        assertThat(error(call(post("/api/infra/harness/spec/category/create"), token, category(null, "HR", "人事", "0"))))
                .contains("小写字母开头");
        // The generic save route answers with an error, so categories are written only through
        // create and update.
        assertThat(error(call(post("/api/infra/harness/spec/category/save"), token, Map.of("categoryCode", "x"))))
                .contains("不开放通用入口");
    }

    // ==================== 条目 ====================

    @Test
    void itemJobs() throws Exception {
        // Items must name the domain code of an existing category, so finance is created first.
        ok(call(post("/api/infra/harness/spec/category/create"), token, category(null, "finance", "财务", "0")));

        JsonNode created = ok(call(post("/api/infra/harness/spec/create"), token,
                item(null, "finance", "TERM", "净收入", "净收入 = 收入 - 退款", "{\"term\":\"净收入\"}")));
        // A created item starts as a user-written draft with confidence 100 and a code of spec_
        // followed by seven lowercase letters or digits.
        assertThat(created.path("msg").asText()).contains("草稿");
        JsonNode first = created.path("data");
        assertThat(first.path("status").asText()).isEqualTo("draft");
        assertThat(first.path("sourceType").asText()).isEqualTo("user_written");
        assertThat(first.path("confidence").asInt()).isEqualTo(100);
        assertThat(first.path("specCode").asText()).matches("spec_[a-z0-9]{7}");
        String id = first.path("id").asText();
        ok(call(post("/api/infra/harness/spec/create"), token,
                item(null, "finance", "CONSTRAINT", "禁止手工改账", "结账后不得手工修改凭证", null)));

        JsonNode page = call(post("/api/infra/harness/spec/datatables"), token, null);
        assertThat(page.path("total").asLong()).isEqualTo(2);
        // List rows leave payloadJson null, while the detail call further down still returns it.
        assertThat(page.path("rows").get(0).path("payloadJson").isNull()).isTrue();

        Map<String, Object> change = item(id, "finance", "TERM", "净收入口径", "净收入 = 收入 - 退款 - 折扣", "{\"term\":\"净收入\"}");
        // strength is sent in lowercase and comes back as HARD.
        change.put("strength", "hard");
        JsonNode updated = ok(call(put("/api/infra/harness/spec/update"), token, change)).path("data");
        assertThat(updated.path("title").asText()).isEqualTo("净收入口径");
        assertThat(updated.path("strength").asText()).isEqualTo("HARD");

        JsonNode published = ok(call(put("/api/infra/harness/spec/publish/" + id), token, null)).path("data");
        assertThat(published.path("status").asText()).isEqualTo("published");
        // The first publish sets version 1, and unpublish turns the item back into a draft.
        assertThat(published.path("version").asInt()).isEqualTo(1);
        assertThat(ok(call(put("/api/infra/harness/spec/unpublish/" + id), token, null))
                .path("data").path("status").asText()).isEqualTo("draft");

        JsonNode meta = ok(call(get("/api/infra/harness/spec/meta"), token, null)).path("data");
        // meta lists seven item types and reports the feature as enabled.
        assertThat(meta.path("itemTypes")).hasSize(7);
        assertThat(meta.path("enabled").asBoolean()).isTrue();

        JsonNode detail = ok(call(get("/api/infra/harness/spec/detail/" + id), token, null)).path("data");
        assertThat(detail.path("payloadJson").asText()).contains("净收入");
        assertThat(detail.path("statement").asText()).isEqualTo("净收入 = 收入 - 退款 - 折扣");

        ok(call(delete("/api/infra/harness/spec/delete/" + id), token, null));
        // Once deleted, the item is reported as missing by detail.
        assertThat(error(call(get("/api/infra/harness/spec/detail/" + id), token, null))).isEqualTo("规范条目不存在");

        // Each create below fails on one field: an empty title, RULE not among the item types, a
        // domain with no category, and a payload that is not JSON.
        assertThat(error(call(post("/api/infra/harness/spec/create"), token,
                item(null, "finance", "TERM", "", "有陈述没标题", null)))).isEqualTo("规范标题不能为空");
        assertThat(error(call(post("/api/infra/harness/spec/create"), token,
                item(null, "finance", "RULE", "标题", "陈述", null)))).contains("条目类型不合法");
        assertThat(error(call(post("/api/infra/harness/spec/create"), token,
                item(null, "nowhere", "TERM", "标题", "陈述", null)))).contains("还没有建对应的规范分类");
        assertThat(error(call(post("/api/infra/harness/spec/create"), token,
                item(null, "finance", "TERM", "标题", "陈述", "{not json")))).contains("不是合法 JSON");
    }

    // ==================== 规则 ====================

    @Test
    void organisationsSeeOnlyTheirOwnSpecs() throws Exception {
        String categoryId = ok(call(post("/api/infra/harness/spec/category/create"), token,
                category(null, "finance", "财务", "0"))).path("data").path("id").asText();
        String itemId = ok(call(post("/api/infra/harness/spec/create"), token,
                item(null, "finance", "TERM", "净收入", "净收入 = 收入 - 退款", null))).path("data").path("id").asText();

        // The second organisation's token sees none of the first organisation's categories or
        // items.
        assertThat(ok(call(get("/api/infra/harness/spec/category/tree"), otherToken, null)).path("data")).isEmpty();
        assertThat(call(post("/api/infra/harness/spec/datatables"), otherToken, null).path("total").asLong()).isZero();
        // Reading, publishing or deleting another organisation's ids gives the same not-found
        // message as an id that does not exist.
        assertThat(error(call(get("/api/infra/harness/spec/category/detail/" + categoryId), otherToken, null))).isEqualTo("规范分类不存在");
        assertThat(error(call(put("/api/infra/harness/spec/publish/" + itemId), otherToken, null))).isEqualTo("规范条目不存在");
        assertThat(error(call(delete("/api/infra/harness/spec/delete/" + itemId), otherToken, null))).isEqualTo("规范条目不存在");
        // 另一组织可以建同编码的分类，且它的域里看不到本组织的条目
        ok(call(post("/api/infra/harness/spec/category/create"), otherToken, category(null, "finance", "财务", "0")));
        // The second organisation's finance category counts zero items, even though the first
        // organisation has one under the same code.
        assertThat(ok(call(get("/api/infra/harness/spec/category/tree"), otherToken, null))
                .path("data").get(0).path("occupyingItemCount").asLong()).isZero();

        // With no token header the request is refused with HTTP status 401 rather than a JSON
        // code.
        int status = mvc.perform(get("/api/infra/harness/spec/category/tree")).andReturn().getResponse().getStatus();
        assertThat(status).isEqualTo(401);
    }

    @Test
    void statusChangesFollowTheLifecycle() throws Exception {
        String categoryId = ok(call(post("/api/infra/harness/spec/category/create"), token,
                category(null, "finance", "财务", "0"))).path("data").path("id").asText();
        String id = ok(call(post("/api/infra/harness/spec/create"), token,
                item(null, "finance", "TERM", "净收入", "净收入 = 收入 - 退款", null))).path("data").path("id").asText();

        // A draft cannot be unpublished, and a published item can be neither published again nor
        // updated in place.
        assertThat(error(call(put("/api/infra/harness/spec/unpublish/" + id), token, null))).contains("只有已发布的条目可以撤回");
        ok(call(put("/api/infra/harness/spec/publish/" + id), token, null));
        assertThat(error(call(put("/api/infra/harness/spec/publish/" + id), token, null))).contains("只有草稿与候选可以发布");
        assertThat(error(call(put("/api/infra/harness/spec/update"), token,
                item(id, "finance", "TERM", "改标题", "净收入 = 收入 - 退款", null)))).contains("不能直接改写");
        // 有占名额的条目时，分类既不能删也不能改编码
        assertThat(error(call(delete("/api/infra/harness/spec/category/delete/" + categoryId), token, null))).contains("条规范");
        // Changing the code from finance to money is refused because one item still uses finance
        // as its domain.
        assertThat(error(call(put("/api/infra/harness/spec/category/update"), token,
                category(categoryId, "money", "财务", "0")))).contains("已被 1 条规范引用");

        // Unpublishing and publishing again raises the version from 1 to 2.
        ok(call(put("/api/infra/harness/spec/unpublish/" + id), token, null));
        assertThat(ok(call(put("/api/infra/harness/spec/publish/" + id), token, null))
                .path("data").path("version").asInt()).isEqualTo(2);

        // No call in this test rejects an item, so the row is set to rejected directly in the
        // database.
        jdbc.update("update spec_item set status = 'rejected' where id = ?", Long.parseLong(id));
        // The new item has the same organisation, domain, type and statement as the rejected one
        // and differs only in title, the field SpecFingerprint leaves out, so creating it is
        // refused as already rejected.
        assertThat(error(call(post("/api/infra/harness/spec/create"), token,
                item(null, "finance", "TERM", "再来一次", "净收入 = 收入 - 退款", null)))).contains("已被驳回");
    }

    @Test
    void specPropertiesLimitCategoriesAndItems() throws Exception {
        // The limits reported by meta are 4 categories per organisation, 3 occupying items per
        // domain and 5 domains; the domain limit is only read here.
        JsonNode limits = ok(call(get("/api/infra/harness/spec/meta"), token, null)).path("data").path("limits");
        assertThat(limits.path("maxCategories").asInt()).isEqualTo(4);
        assertThat(limits.path("maxPerCategory").asInt()).isEqualTo(3);
        assertThat(limits.path("maxDomains").asInt()).isEqualTo(5);

        for (String code : new String[]{"aa", "bb", "cc", "dd"}) {
            ok(call(post("/api/infra/harness/spec/category/create"), token, category(null, code, code, "0")));
        }
        // A fifth category, ee, hits the limit of 4, yet otherToken can still create ee, so the
        // count is kept per organisation.
        assertThat(error(call(post("/api/infra/harness/spec/category/create"), token, category(null, "ee", "ee", "0"))))
                .contains("已达上限 4");
        // 上限按组织计
        ok(call(post("/api/infra/harness/spec/category/create"), otherToken, category(null, "ee", "ee", "0")));

        for (int i = 1; i <= 3; i++) {
            ok(call(post("/api/infra/harness/spec/create"), token, item(null, "aa", "TERM", "t" + i, "s" + i, null)));
        }
        // aa already holds t1 to t3, so a fourth distinct item hits the per-domain limit of 3.
        assertThat(error(call(post("/api/infra/harness/spec/create"), token, item(null, "aa", "TERM", "t4", "s4", null))))
                .contains("达到单域上限 3");
        // 同口径（同域、同类型、同陈述）重复录入只累加命中，不占名额
        JsonNode hit = ok(call(post("/api/infra/harness/spec/create"), token, item(null, "aa", "TERM", "另一个标题", " s1 ", null)));
        // The statement " s1 " trims to s1 and has the same domain and type as t1, so the existing
        // item comes back with hitCount 1 instead of a new item being made, despite the different
        // title.
        assertThat(hit.path("msg").asText()).contains("已累加一次命中次数");
        assertThat(hit.path("data").path("hitCount").asInt()).isEqualTo(1);
        // bb has no items yet, so the same t4 that aa refused is accepted there.
        ok(call(post("/api/infra/harness/spec/create"), token, item(null, "bb", "TERM", "t4", "s4", null)));
    }

    // ==================== 工具 ====================

    private static String signIn(long userId, long orgId) {
        // A one-element array lets the lambda hand the token back, since a lambda cannot assign a
        // local variable.
        String[] token = new String[1];
        // The mock context gives StpUtil a request context outside any HTTP call, and login,
        // session and token lookup all run inside it.
        SaTokenContextMockUtil.setMockContext(() -> {
            StpUtil.login(userId);
            ManagerAccountDto account = new ManagerAccountDto();
            account.setId(userId);
            account.setOperatorId(userId);
            account.setOrgId(orgId);
            // The account stored under CURRENT_ACCOUNT_DTO carries the orgId that the isolation
            // test expects to keep the two organisations' data apart.
            StpUtil.getSession().set(CurrentAccountJwt.CURRENT_ACCOUNT_DTO, account);
            token[0] = StpUtil.getTokenValue();
        });
        return token[0];
    }

    private JsonNode call(MockHttpServletRequestBuilder request, String token, Object body) throws Exception {
        // Taking the header name from StpUtil.getTokenName() keeps it in line with the Sa-Token
        // settings.
        request.header(StpUtil.getTokenName(), token);
        // Calls with no body, such as GET and DELETE, send no content type.
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsBytes(body));
        }
        // The body is parsed whatever the HTTP status, so ok and error judge the result by its
        // code field alone.
        return json.readTree(mvc.perform(request).andReturn().getResponse().getContentAsByteArray());
    }

    private static JsonNode ok(JsonNode result) {
        // The whole response is placed in the failure message, so a failing call shows its msg.
        assertThat(result.path("code").asInt()).as(result.toString()).isEqualTo(200);
        return result;
    }

    private static String error(JsonNode result) {
        // Business errors are expected as code 500 in the body, and their message is returned for
        // matching.
        assertThat(result.path("code").asInt()).as(result.toString()).isEqualTo(500);
        return result.path("msg").asText();
    }

    private static Map<String, Object> category(String id, String code, String name, String parentId) {
        // LinkedHashMap is used rather than Map.of because id and parentId may be null, which
        // Map.of rejects; a null id marks a create.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", id);
        body.put("categoryCode", code);
        body.put("categoryName", name);
        body.put("parentId", parentId);
        return body;
    }

    private static Map<String, Object> item(String id, String domain, String type, String title, String statement, String payload) {
        // A null id or payloadJson is sent as a JSON null, which the create calls rely on.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", id);
        body.put("domainCode", domain);
        body.put("itemType", type);
        body.put("title", title);
        body.put("statement", statement);
        body.put("payloadJson", payload);
        return body;
    }
}
