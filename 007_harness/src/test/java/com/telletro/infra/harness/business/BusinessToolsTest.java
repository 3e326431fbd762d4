/*
 * Runs the copilot's business tools as the copilot would. Static tools are found by name through a
 * fresh scan of the Spring context on each call, per-function save and delete tools come from the
 * data tool contributor for the signed-in organisation, and the sample employee locator is queried
 * directly. Tool failures come back as ToolCallResult values with isSuccess false, not as
 * exceptions, and the assertions read their output text.
 */
package com.telletro.infra.harness.business;

import static org.assertj.core.api.Assertions.assertThat;

import com.telletro.infra.harness.business.locator.sample.SampleEmployeeLocatorContributor;
import com.telletro.infra.harness.business.tools.data.BusinessDataToolContributor;
import com.telletro.infra.harness.copilot.dto.CopilotLocatorChildrenQueryDto;
import com.telletro.infra.harness.copilot.dto.CopilotLocatorNodeDto;
import com.telletro.infra.harness.copilot.service.CopilotDynamicToolContext;
import com.telletro.infra.harness.copilot.service.ICopilotDynamicToolContributor.DynamicTool;
import com.telletro.infra.harness.copilot.tools.core.CopilotToolContext;
import com.telletro.infra.harness.toolkit.CopilotToolScanner;
import com.telletro.infra.harness.toolkit.ToolCallResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/** The copilot's business tools, found and called the way the copilot registers them, for a signed-in organisation. */
class BusinessToolsTest extends BusinessTestBase {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private BusinessDataToolContributor dataTools;
    @Autowired
    private SampleEmployeeLocatorContributor locator;

    /**
     * Scans again on every call with a new context. An unknown tool name makes tools.get return
     * null and the call throw NullPointerException.
     */
    private ToolCallResult run(String tool, Map<String, Object> args) throws Exception {
        CopilotToolContext ctx = toolContext();
        Map<String, CopilotToolScanner.ScannedTool> tools = new CopilotToolScanner(context)
                .scan("copilot", ctx, CopilotToolContext.class, category -> true).stream()
                .collect(Collectors.toMap(t -> t.definition().getName(), t -> t, (a, b) -> b));
        return tools.get(tool).handler().execute(args, "call-1", ctx);
    }

    private CopilotToolContext toolContext() {
        // The organisation id fills both account slots, matching the base class's sign-in.
        return new CopilotToolContext("task-" + org, null, org, org, String.valueOf(org), null, List.of());
    }

    @Test
    void metaTools() throws Exception {
        ToolCallResult created = run("business_group_create", body("purpose", "建分组", "groupName", "售后服务"));
        assertThat(created.isSuccess()).as(created.getOutput()).isTrue();
        // Takes the digits after the first "id=" in the output. If there is no such text,
        // replaceAll leaves the whole output unchanged, and the group id is then wrong.
        String groupId = created.getOutput().replaceAll("(?s).*?id=(\\d+).*", "$1");
        // The batch tool reports how many groups it made (2 here).
        assertThat(run("business_group_create_batch", body("purpose", "批量建", "groups",
                List.of(body("groupName", "工单"), body("groupName", "回访")))).getOutput()).contains("已一次建好 2 个");
        // The create tool refuses a groupId argument instead of ignoring it.
        assertThat(run("business_group_create", body("purpose", "误传", "groupId", groupId, "groupName", "x")).isSuccess()).isFalse();

        // Fields are declared inline. SELECT options are a plain list of values, and isTitle and
        // queryable are booleans here, not the 0/1 used over HTTP.
        ToolCallResult function = run("business_function_create", body("purpose", "建功能", "groupId", groupId,
                "functionName", "报修单", "functionCode", "repair", "fields", List.of(
                        body("fieldCode", "device", "fieldName", "设备", "fieldType", "TEXT", "isTitle", true, "queryable", true),
                        body("fieldCode", "level", "fieldName", "等级", "fieldType", "SELECT",
                                "optionValues", List.of("high", "low"), "queryable", true))));
        assertThat(function.isSuccess()).as(function.getOutput()).isTrue();
        assertThat(run("business_group_tree", body("purpose", "看树")).getOutput()).contains("售后服务", "工单", "回访");
        assertThat(run("business_function_list", body("purpose", "看功能", "keyword", "repair")).getOutput()).contains("报修单");
        // A filtered search without a functionId answers with text that mentions functionId. Only
        // that word is checked.
        assertThat(run("business_record_search", body("purpose", "筛", "filters", List.of(body("fieldCode", "level", "value", "high"))))
                .getOutput()).contains("functionId");
    }

    @Test
    void dataTools() throws Exception {
        publishedFunction("customer");
        Map<String, DynamicTool> tools = new LinkedHashMap<>();
        // One save and one delete tool are made per published function, named from its code
        // (customer gives business_customer_save).
        for (DynamicTool tool : dataTools.toolsFor(new CopilotDynamicToolContext("t", org, org, String.valueOf(org)))) {
            tools.put(tool.definition().getName(), tool);
        }
        assertThat(tools).containsKeys("business_customer_save", "business_customer_delete");

        // Arguments are keyed by field code, with no purpose argument.
        ToolCallResult saved = tools.get("business_customer_save").handler()
                .execute(body("customer_name", "北方燃气", "amount", 300), "c1", toolContext());
        assertThat(saved.isSuccess()).as(saved.getOutput()).isTrue();
        String recordNo = jdbc.queryForObject("select record_no from business_record where org_id = ? and source_type = 'agent'",
                String.class, org);
        // An undefined key fails, and the output names it.
        assertThat(tools.get("business_customer_save").handler().execute(body("customer_name", "x", "color", "red"), "c2", toolContext())
                .getOutput()).contains("color");
        assertThat(run("business_record_detail", body("purpose", "看详情", "recordNo", recordNo)).getOutput()).contains("北方燃气");

        ToolCallResult deleted = tools.get("business_customer_delete").handler().execute(body("recordNo", recordNo), "c3", toolContext());
        assertThat(deleted.isSuccess()).as(deleted.getOutput()).isTrue();
    }

    @Test
    void sampleTools() throws Exception {
        // The sample data holds four employees in 研发部, per the expected count.
        assertThat(run("employee_search", body("keyword", "研发部")).getOutput()).startsWith("找到 4 名雇员");
        // The brief form leaves out the 邮箱 line.
        assertThat(run("employee_get_detail", body("employeeId", "E2002", "verbose", "brief")).getOutput())
                .contains("刘洋").doesNotContain("邮箱");
        assertThat(run("employee_get_detail", body("employeeId", "E9")).isSuccess()).isFalse();
        // Calling the handler directly skips the gates, so a limit of 3 comes back as it was.
        assertThat(run("gate_demo_report", body("limit", 3)).getOutput()).contains("limit=3");

        CopilotLocatorChildrenQueryDto query = new CopilotLocatorChildrenQueryDto();
        // An empty query lists the top-level departments in this order.
        assertThat(locator.children(query)).extracting(CopilotLocatorNodeDto::getLabel).containsExactly("研发部", "财务部", "市场部");
        // The ancestor key D002 lists that department's employees.
        query.setAncestorKeys(List.of("D002"));
        assertThat(locator.children(query)).extracting(CopilotLocatorNodeDto::getLabel).containsExactly("陈晓", "刘洋");
        // Each hit's key is prefixed employee:.
        assertThat(locator.search("经理", org, org)).hasSize(3).allMatch(r -> r.getKey().startsWith("employee:"));
    }
}
