/*
 * In-memory employee records, held as an immutable list of string maps, with department views
 * derived from them on each call. depts groups the records by deptId in order of first appearance
 * and builds one summary map per group. employeesOfDept filters the records by exact deptId. The
 * constants name a module and two type identifiers for callers; neither method uses them.
 */
package com.telletro.infra.harness.business.tools.sample;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 公司雇员假数据仓库（演示用，零外部依赖）。
 */
public final class SampleEmployeeData {

    public static final String MODULE_ID = "employee";
    public static final String MODULE_NAME = "公司雇员";
    public static final String TYPE_EMPLOYEE = "biz.employee";
    public static final String TYPE_DEPT = "biz.employee_dept";

    /**
     * The private constructor keeps this a holder of static data and methods only.
     */
    private SampleEmployeeData() {}

    /** 雇员主数据：employeeId / name / deptId / deptName / position / email / hireDate */
    public static final List<Map<String, String>> EMPLOYEES = List.of(
        Map.of("employeeId", "E1001", "name", "张伟", "deptId", "D001", "deptName", "研发部", "position", "后端工程师", "email", "zhangwei@example.com", "hireDate", "2021-03-15"),
        Map.of("employeeId", "E1002", "name", "李娜", "deptId", "D001", "deptName", "研发部", "position", "前端工程师", "email", "lina@example.com", "hireDate", "2022-07-01"),
        Map.of("employeeId", "E1003", "name", "王强", "deptId", "D001", "deptName", "研发部", "position", "测试工程师", "email", "wangqiang@example.com", "hireDate", "2020-11-20"),
        Map.of("employeeId", "E1004", "name", "赵敏", "deptId", "D001", "deptName", "研发部", "position", "架构师", "email", "zhaomin@example.com", "hireDate", "2019-05-08"),
        Map.of("employeeId", "E2001", "name", "陈晓", "deptId", "D002", "deptName", "财务部", "position", "会计", "email", "chenxiao@example.com", "hireDate", "2023-02-10"),
        Map.of("employeeId", "E2002", "name", "刘洋", "deptId", "D002", "deptName", "财务部", "position", "财务经理", "email", "liuyang@example.com", "hireDate", "2018-09-03"),
        Map.of("employeeId", "E3001", "name", "孙丽华", "deptId", "D003", "deptName", "市场部", "position", "市场专员", "email", "sunlihua@example.com", "hireDate", "2022-12-05"),
        Map.of("employeeId", "E3002", "name", "周杰", "deptId", "D003", "deptName", "市场部", "position", "品牌经理", "email", "zhoujie@example.com", "hireDate", "2021-08-16"),
        Map.of("employeeId", "E3003", "name", "吴芳", "deptId", "D003", "deptName", "市场部", "position", "渠道经理", "email", "wufang@example.com", "hireDate", "2020-04-22")
    );

    /** 部门列表：由雇员数据去重聚合得到 */
    public static List<Map<String, String>> depts() {
        // The LinkedHashMap factory keeps groups in order of first appearance, so the result lists
        // D001, D002 and D003 with headcounts 4, 2 and 3.
        return EMPLOYEES.stream()
            .collect(Collectors.groupingBy(e -> e.get("deptId"), java.util.LinkedHashMap::new, Collectors.toList()))
            .entrySet().stream()
            .map(en -> {
                List<Map<String, String>> members = en.getValue();
                Map<String, String> dept = new java.util.LinkedHashMap<>();
                dept.put("deptId", en.getKey());
                // The department name comes from the group's first member, which relies on every
                // record with the same deptId carrying the same deptName.
                dept.put("deptName", members.get(0).get("deptName"));
                dept.put("headcount", String.valueOf(members.size()));
                return dept;
            })
            .toList();
    }

    /** 按部门ID查其下雇员 */
    public static List<Map<String, String>> employeesOfDept(String deptId) {
        // Matching uses equals on the stored id, so it is exact and case-sensitive, and a null or
        // unknown deptId yields an empty list.
        return EMPLOYEES.stream().filter(e -> e.get("deptId").equals(deptId)).toList();
    }
}
