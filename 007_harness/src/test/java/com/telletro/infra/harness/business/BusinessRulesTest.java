/*
 * Tests the business rules in three ways. The slot allocator and field validator are called
 * directly, the blueprint precheck goes over HTTP as the organisation signed in by the base class,
 * and the sample gates are built on tool definitions that the copilot scanner finds in the Spring
 * context. Every check works from what the code returns or the message it throws, so an edit to a
 * message's wording must keep the fragments asserted here.
 */
package com.telletro.infra.harness.business;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.json.JSONUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.telletro.infra.harness.business.entity.BusinessFieldEntity;
import com.telletro.infra.harness.business.enums.BusinessFieldType;
import com.telletro.infra.harness.business.enums.BusinessSlot;
import com.telletro.infra.harness.business.support.BusinessMetaValidator;
import com.telletro.infra.harness.business.support.BusinessSlotAllocator;
import com.telletro.infra.harness.business.support.BusinessSlotAllocator.Spec;
import com.telletro.infra.harness.business.tools.sample.GateDemoLimitRule;
import com.telletro.infra.harness.copilot.gate.DefaultToolPermissionResolver;
import com.telletro.infra.harness.copilot.gate.PermissionGate;
import com.telletro.infra.harness.copilot.gate.RuleEngineGate;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.CopilotToolScanner;
import com.telletro.infra.harness.toolkit.ToolDefinition;
import com.telletro.infra.harness.toolkit.gate.GateDecision;
import com.telletro.infra.harness.toolkit.gate.ToolInvocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/** The rules the business jobs rest on: slot allocation, field values, blueprint precheck and the sample gate. */
class BusinessRulesTest extends BusinessTestBase {

    /**
     * Passed to CopilotToolScanner so the gate test sees the same tool beans the application
     * registers.
     */
    @Autowired
    private ApplicationContext context;

    @Test
    void slotAllocationKeepsHeldSlotsAndStopsAtCapacity() {
        // Each Spec's fourth argument marks a field that wants a slot and the fifth names a slot
        // it already holds. Here b holds a string slot, c is a NUMBER holding a string slot, and d
        // wants no slot.
        BusinessSlotAllocator.Result result = BusinessSlotAllocator.assign(List.of(
                new Spec("a", "甲", BusinessFieldType.TEXT, true, null),
                new Spec("b", "乙", BusinessFieldType.TEXT, true, "slot_str_1"),
                new Spec("c", "丙", BusinessFieldType.NUMBER, true, "slot_str_2"),
                new Spec("d", "丁", BusinessFieldType.TEXTAREA, false, null)));
        // b keeps its held slot_str_1.
        assertThat(result.slotOf("b")).isEqualTo("slot_str_1");
        // a takes slot_str_2, the string slot c held. A held slot of the wrong kind is not kept,
        // so it becomes free for a string field.
        assertThat(result.slotOf("a")).isEqualTo("slot_str_2");
        // c gets the first number slot instead of its mismatched claim.
        assertThat(result.slotOf("c")).isEqualTo("slot_num_1");
        // A field that asks for no slot gets null, not an exception.
        assertThat(result.slotOf("d")).isNull();
        // usage counts slots taken per kind: STR is 2 (a and b), and an unused kind such as DATE
        // reports 0.
        assertThat(result.usage()).containsEntry(BusinessSlot.Kind.STR, 2).containsEntry(BusinessSlot.Kind.DATE, 0);

        // Four SELECT fields that each want a slot run past a pool the message reports as 3/3, so
        // the fourth one makes assign throw.
        List<Spec> full = new ArrayList<>();
        for (String code : List.of("s1", "s2", "s3", "s4")) {
            full.add(new Spec(code, code, BusinessFieldType.SELECT, true, null));
        }
        assertThatThrownBy(() -> BusinessSlotAllocator.assign(full)).hasMessageContaining("已用满 3/3");
        // MULTI_SELECT is refused outright when it asks for a slot, before capacity matters.
        assertThatThrownBy(() -> BusinessSlotAllocator.assign(List.of(new Spec("m", "多选", BusinessFieldType.MULTI_SELECT, true, null))))
                .hasMessageContaining("不支持作为搜索条件");
    }

    @Test
    void fieldValuesAreCheckedAgainstTheirDefinitions() {
        // Only name is required. level allows the single option value "high", and queryable stays
        // 0 from the helper.
        BusinessFieldEntity name = field("name", "名称", "TEXT", 1, null);
        BusinessFieldEntity amount = field("amount", "金额", "NUMBER", 0, null);
        BusinessFieldEntity level = field("level", "等级", "SELECT", 0, "[{\"value\":\"high\",\"label\":\"高\"}]");
        BusinessFieldEntity site = field("site", "网址", "URL", 0, null);
        List<BusinessFieldEntity> fields = List.of(name, amount, level, site);
        // Every definition must pass the shape check before its values are checked.
        fields.forEach(BusinessMetaValidator::requireFieldShape);

        // amount arrives as the text "12.5" and is accepted, so numbers are parsed from strings.
        // site is absent but not required.
        BusinessMetaValidator.requireValues(fields, JSONUtil.parseObj("{\"name\":\"甲\",\"amount\":\"12.5\",\"level\":\"high\"}"), true);
        assertThatThrownBy(() -> BusinessMetaValidator.requireValues(fields, JSONUtil.parseObj("{\"amount\":1}"), true))
                .hasMessageContaining("必填");
        BusinessMetaValidator.requireValues(fields, JSONUtil.parseObj("{\"amount\":1}"), false);
        // A key with no matching field code is rejected.
        assertThatThrownBy(() -> BusinessMetaValidator.requireValues(fields, JSONUtil.parseObj("{\"name\":\"甲\",\"color\":\"red\"}"), true))
                .hasMessageContaining("没有定义过");
        // The message carries the field's display name (金额), not its code.
        assertThatThrownBy(() -> BusinessMetaValidator.requireValues(fields, JSONUtil.parseObj("{\"name\":\"甲\",\"amount\":\"十二\"}"), true))
                .hasMessageContaining("金额");
        // A SELECT value outside the options JSON fails, and the message names the field.
        assertThatThrownBy(() -> BusinessMetaValidator.requireValues(fields, JSONUtil.parseObj("{\"name\":\"甲\",\"level\":\"low\"}"), true))
                .hasMessageContaining("等级");
        // A URL field refuses a non-http scheme.
        assertThatThrownBy(() -> BusinessMetaValidator.requireValues(fields, JSONUtil.parseObj("{\"name\":\"甲\",\"site\":\"ftp://x\"}"), true))
                .hasMessageContaining("http");
        // Stored data must be a JSON object. An array such as [1,2] is refused.
        assertThatThrownBy(() -> BusinessMetaValidator.requireDataJson("[1,2]")).hasMessageContaining("JSON 对象");

        // A SELECT with null options fails the shape check with IllegalArgumentException.
        assertThatThrownBy(() -> BusinessMetaValidator.requireFieldShape(field("pick", "选项", "SELECT", 0, null)))
                .isInstanceOf(IllegalArgumentException.class);
        BusinessFieldEntity longText = field("note", "备注", "TEXTAREA", 0, null);
        // TEXTAREA cannot be queryable, matching what the allocator refuses for MULTI_SELECT.
        longText.setQueryable(1);
        assertThatThrownBy(() -> BusinessMetaValidator.requireFieldShape(longText)).hasMessageContaining("不支持作为搜索条件");
        BusinessFieldEntity badPattern = field("code", "代码", "TEXT", 0, null);
        // An unbalanced regex is caught when the definition is checked, not when a value is
        // matched.
        badPattern.setPattern("([a-z");
        assertThatThrownBy(() -> BusinessMetaValidator.requireFieldShape(badPattern)).hasMessageContaining("正则");
    }

    @Test
    void blueprintPrecheckNamesEveryProblemBeforeAnythingIsWritten() throws Exception {
        // Leaves a STRUCTURED function coded customer and exactly one group, so the blueprint's
        // CONTENT customer clashes and the group count below can prove nothing was written.
        publishedFunction("customer");
        List<Map<String, Object>> tooMany = new ArrayList<>();
        // Seven fields, one more than the limit of 6 named in the expected problem text.
        for (int i = 1; i <= 7; i++) {
            tooMany.add(body("fieldCode", "f" + i, "fieldName", "字段" + i, "fieldType", "TEXT"));
        }
        // Four faults in one blueprint: a kind mismatch (customer), an unknown group (nowhere), a
        // duplicate field code (x), and an oversized function (big).
        Map<String, Object> blueprint = body("blueprintCode", "crm_v2", "business", body(
                "groups", List.of(body("groupCode", "sales", "groupName", "销售")),
                "functions", List.of(
                        body("functionCode", "customer", "functionName", "客户", "groupCode", "sales", "kind", "CONTENT",
                                "contentMode", "INLINE", "fields", List.of()),
                        body("functionCode", "lead", "functionName", "线索", "groupCode", "nowhere", "kind", "STRUCTURED",
                                "fields", List.of(body("fieldCode", "x", "fieldName", "甲", "fieldType", "TEXT"),
                                        body("fieldCode", "x", "fieldName", "乙", "fieldType", "TEXT"))),
                        body("functionCode", "big", "functionName", "大表", "groupCode", "sales", "kind", "STRUCTURED",
                                "fields", tooMany))));
        // The endpoint still answers code 200 and reports the faults in data, so a failed precheck
        // is not an error response.
        JsonNode precheck = ok(call(post("/api/infra/harness/blueprint/precheck"), blueprint)).path("data");
        assertThat(precheck.path("importable").asBoolean()).isFalse();
        assertThat(precheck.path("kindMismatchFunctionCodes").toString()).contains("customer");
        assertThat(precheck.path("problems").toString()).contains("nowhere", "重复的字段编码 x", "超过一个功能的上限 6");
        assertThat(precheck.path("oversizedFunctions")).hasSize(1);
        // Still one group, the one from publishedFunction, so the sales group was not created.
        assertThat(jdbc.queryForObject("select count(*) from business_group where org_id = ?", Long.class, org)).isEqualTo(1);

        // A blueprint with only a known-good group passes. Printing the payload on failure shows
        // which problem was reported.
        JsonNode clean = ok(call(post("/api/infra/harness/blueprint/precheck"), body("blueprintCode", "crm_v3", "business",
                body("groups", List.of(body("groupCode", "sales", "groupName", "销售")))))).path("data");
        assertThat(clean.path("importable").asBoolean()).as(clean.toString()).isTrue();
        // A code with a space and capitals fails the format check, even with no business section
        // at all.
        assertThat(ok(call(post("/api/infra/harness/blueprint/precheck"), body("blueprintCode", "Bad Code"))).path("data")
                .path("problems").toString()).contains("blueprintCode 格式不对");
    }

    @Test
    void sampleGateNeedsThePermissionAndClampsTheLimit() {
        // The same ctx object is passed to every invocation below, so the permission set added
        // later is seen by the next evaluate.
        CopilotToolContext ctx = new CopilotToolContext("t", null, org, org, String.valueOf(org), null, List.of());
        // Every category is accepted, and on a name clash the last definition wins.
        Map<String, ToolDefinition> defs = new CopilotToolScanner(context).scan("copilot", ctx, CopilotToolContext.class, c -> true)
                .stream().collect(Collectors.toMap(t -> t.definition().getName(), t -> t.definition(), (a, b) -> b));

        PermissionGate permission = new PermissionGate(new DefaultToolPermissionResolver());
        ToolInvocation secret = new ToolInvocation("gate_demo_secret", defs.get("gate_demo_secret"), Map.of("keyword", "k"), "1", ctx);
        // Without granted permissions the secret tool is denied.
        assertThat(permission.evaluate(secret)).isInstanceOf(GateDecision.Deny.class);
        // Granting "biz:demo:secret" on the context flips the same invocation to Allow.
        ctx.setAttribute(CopilotToolContext.KEY_GRANTED_PERMISSIONS, Set.of("biz:demo:secret"));
        assertThat(permission.evaluate(secret)).isInstanceOf(GateDecision.Allow.class);
        // The public tool needs no permission and no arguments.
        assertThat(permission.evaluate(new ToolInvocation("gate_demo_public", defs.get("gate_demo_public"), Map.of(), "2", ctx)))
                .isInstanceOf(GateDecision.Allow.class);

        // The engine holds only GateDemoLimitRule.
        RuleEngineGate rules = new RuleEngineGate(List.of(new GateDemoLimitRule()));
        // A limit of 100 is not denied but rewritten. The Mutate carries new args with limit 5.
        GateDecision clamped = rules.evaluate(new ToolInvocation("gate_demo_report", defs.get("gate_demo_report"), Map.of("limit", 100), "3", ctx));
        assertThat(clamped).isInstanceOf(GateDecision.Mutate.class);
        assertThat(((GateDecision.Mutate) clamped).newArgs()).containsEntry("limit", 5);
        // A limit of 3, under the cap, passes unchanged.
        assertThat(rules.evaluate(new ToolInvocation("gate_demo_report", defs.get("gate_demo_report"), Map.of("limit", 3), "4", ctx)))
                .isInstanceOf(GateDecision.Allow.class);
        // A limit of 50 on a different tool is allowed, so the rule applies only to
        // gate_demo_report.
        assertThat(rules.evaluate(new ToolInvocation("employee_search", defs.get("employee_search"), Map.of("limit", 50), "5", ctx)))
                .isInstanceOf(GateDecision.Allow.class);
    }

    /**
     * Builds an unsaved definition with queryable forced to 0 and options possibly null. Tests
     * that need a queryable field set it afterwards.
     */
    private static BusinessFieldEntity field(String code, String name, String type, int required, String options) {
        BusinessFieldEntity field = new BusinessFieldEntity();
        field.setFieldCode(code);
        field.setFieldName(name);
        field.setFieldType(type);
        field.setRequired(required);
        field.setQueryable(0);
        field.setOptionsJson(options);
        return field;
    }
}
