/*
 * Two copilot tools, declared through the provider and tool annotations, that read the static
 * records in SampleEmployeeData and return formatted text in a ToolCallResult. employee_search
 * does a case-insensitive substring match over name, department name and position, capped by
 * limit. employee_get_detail looks up one record by exact id and prints more or fewer fields
 * depending on verbose. Each method catches any exception, logs it and returns it as a failure
 * result instead of propagating it.
 */
package com.telletro.infra.harness.business.tools.sample;

import com.telletro.infra.harness.toolkit.CopilotTool;
import com.telletro.infra.harness.toolkit.CopilotToolProvider;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolParam;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 公司雇员工具组：通过 @CopilotToolProvider 声明工具组元数据，
 * 各 @CopilotTool 方法即为组内工具。
 */
@Slf4j
@CopilotToolProvider(
        category = "biz_employee",
        categoryLabel = "雇员信息域",
        categoryDesc = "公司雇员查询示例（假数据）。适用：用户 @ 了某个雇员或询问雇员信息（姓名/部门/职位）时",
        parallelSafe = "true")
public class SampleEmployeeToolProvider {

    /**
     * 按姓名/部门/职位关键字检索雇员，关键字为空时返回全部（受 limit 限制）。
     */
    @CopilotTool(
            displayName = "搜索雇员",
            description = "按姓名/部门/职位关键字搜索公司雇员。"
                    + "当用户 @ 了某个雇员、询问某人信息或需要查找雇员时调用")
    public ToolCallResult employee_search(
            @ToolParam(value = "搜索关键字（人名/部门/职位）", example = "张伟") String keyword,
            @ToolParam(value = "最大返回数量(默认10)", required = false) Integer limit) {
        try {
            // A null or blank keyword becomes "", which matches every record, so a call with no
            // keyword and no limit returns all nine records, since nine is under the default of
            // 10.
            String kw = keyword == null ? "" : keyword.trim().toLowerCase();
            // A null, zero or negative limit falls back to 10; there is no upper bound here.
            int max = (limit != null && limit > 0) ? limit : 10;

            // limit is applied after filtering, in list order, so a limit of 2 with an empty
            // keyword returns the first two records of EMPLOYEES.
            List<Map<String, String>> hits = SampleEmployeeData.EMPLOYEES.stream()
                    .filter(e -> kw.isEmpty()
                            || e.get("name").toLowerCase().contains(kw)
                            || e.get("deptName").toLowerCase().contains(kw)
                            || e.get("position").toLowerCase().contains(kw))
                    .limit(max)
                    .toList();

            if (hits.isEmpty()) {
                // No match is reported as a success with a message, not as a failure, and it
                // echoes the keyword as received rather than trimmed.
                return ToolCallResult.success("未找到匹配的雇员: " + keyword);
            }

            StringBuilder sb = new StringBuilder("找到 ")
                    .append(hits.size()).append(" 名雇员：\n");
            for (Map<String, String> e : hits) {
                // Each hit is one line ending with the id, which is the value employee_get_detail
                // takes.
                sb.append("- ").append(e.get("name"))
                        .append("（").append(e.get("deptName"))
                        .append(" · ").append(e.get("position")).append("）")
                        .append(" id:").append(e.get("employeeId"))
                        .append("\n");
            }
            return ToolCallResult.success(sb.toString());
        } catch (Exception e) {
            log.warn("[SampleEmployeeTool] employee_search 失败", e);
            return ToolCallResult.failure("搜索雇员失败: " + e.getMessage());
        }
    }

    @CopilotTool(
            displayName = "查询雇员详情",
            description = "按雇员ID查询雇员详细信息（部门/职位/邮箱/入职时间）")
    public ToolCallResult employee_get_detail(
            @ToolParam(value = "雇员ID", example = "E1001") String employeeId,
            @ToolParam(value = "输出详细程度", required = false, enumValues = {"brief", "full"}) String verbose) {
        try {
            Map<String, String> emp = SampleEmployeeData.EMPLOYEES.stream()
                    .filter(e -> e.get("employeeId").equals(employeeId))
                    .findFirst()
                    .orElse(null);
            if (emp == null) {
                // Unlike an empty search, an unknown id is returned as a failure result.
                return ToolCallResult.failure("雇员不存在: " + employeeId);
            }
            // Only "brief", in any letter case, drops the email and hire date; null or any other
            // value, including one outside enumValues, produces the full output.
            boolean full = !"brief".equalsIgnoreCase(verbose);
            StringBuilder sb = new StringBuilder()
                    .append("姓名：").append(emp.get("name")).append("\n")
                    .append("部门：").append(emp.get("deptName")).append("\n")
                    .append("职位：").append(emp.get("position")).append("\n");
            if (full) {
                sb.append("邮箱：").append(emp.get("email")).append("\n")
                        .append("入职时间：").append(emp.get("hireDate")).append("\n");
            }
            return ToolCallResult.success(sb.toString());
        } catch (Exception e) {
            log.warn("[SampleEmployeeTool] employee_get_detail 失败", e);
            return ToolCallResult.failure("查询雇员详情失败: " + e.getMessage());
        }
    }
}
