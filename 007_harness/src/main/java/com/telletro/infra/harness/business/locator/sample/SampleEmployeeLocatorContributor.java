/*
 * Plugs a demo "employee" module into the copilot locator. module() describes the module.
 * children() serves a two-level tree, with departments at the root and employees under a
 * department. search() scans all employees as a flat list, and renderReference() turns a reference
 * back into text. All data is read by string keys from SampleEmployeeData maps. Every node and
 * search hit carries a payload whose type is one of the two values in referenceTypes(), and
 * renderReference reads the same attribute names those payloads store, so payload keys and
 * rendering keys must stay aligned.
 */
package com.telletro.infra.harness.business.locator.sample;

import com.telletro.infra.harness.business.tools.sample.SampleEmployeeData;
import com.telletro.infra.harness.copilot.dto.CopilotLocatorChildrenQueryDto;
import com.telletro.infra.harness.copilot.dto.CopilotLocatorModuleDto;
import com.telletro.infra.harness.copilot.dto.CopilotLocatorNodeDto;
import com.telletro.infra.harness.copilot.dto.CopilotLocatorReferenceDto;
import com.telletro.infra.harness.copilot.dto.CopilotLocatorSearchResultDto;
import com.telletro.infra.harness.copilot.service.ICopilotLocatorContributor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * AI locator 接入示例：将「公司雇员」作为一个新模块（id=employee）挂入 locator。
 *
 * <p>按「部门 › 雇员」两级展开，节点 text 形如 {@code 公司雇员/部门/姓名}。
 */
@Slf4j
@Component
public class SampleEmployeeLocatorContributor implements ICopilotLocatorContributor {

    /**
     * MODULE_ID is written into every payload and prefixes every search key, so changing it
     * changes all of them.
     */
    private static final String MODULE_ID = "employee";
    private static final String MODULE_NAME = "公司雇员";

    @Override
    public CopilotLocatorModuleDto module() {
        CopilotLocatorModuleDto m = new CopilotLocatorModuleDto();
        m.setId(MODULE_ID);
        m.setName(MODULE_NAME);
        m.setIcon("fa-solid fa-users");
        m.setDesc("部门 › 雇员（接入示例）");
        m.setLink("");
        m.setEnabled(true);
        return m;
    }

    @Override
    public List<CopilotLocatorNodeDto> children(CopilotLocatorChildrenQueryDto query) {
        // Depth is taken from the ancestor key count. No keys means the root, which returns
        // departments. One key is treated as a deptId. Anything deeper returns an empty list,
        // because employees are leaves.
        List<String> ancestors = query.safeAncestorKeys();
        if (ancestors.isEmpty()) {
            return deptNodes();
        }
        if (ancestors.size() == 1) {
            return employeeNodes(ancestors.get(0));
        }
        return List.of();
    }

    // ===== 节点 =====

    private List<CopilotLocatorNodeDto> deptNodes() {
        List<CopilotLocatorNodeDto> nodes = new ArrayList<>();
        for (Map<String, String> d : SampleEmployeeData.depts()) {
            // This slash path is both the node text and the payload label, for example
            // "公司雇员/<deptName>".
            String text = "公司雇员/" + d.get("deptName");
            CopilotLocatorNodeDto n = new CopilotLocatorNodeDto();
            // The bare deptId is the key, which is what children() expects as its single ancestor
            // key when it lists that department's employees.
            n.setKey(d.get("deptId"));
            n.setLabel(d.get("deptName"));
            // headcount is the string stored in the data map rather than a count of employees, so
            // "12" shows as "12 人".
            n.setSubLabel(d.get("headcount") + " 人");
            n.setIcon("fa-solid fa-building");
            n.setLeaf(false);                       // 部门可展开雇员
            n.setText(text);
            Map<String, Object> p = basePayload("biz.employee_dept", text);
            p.put("deptId", d.get("deptId"));
            p.put("deptName", d.get("deptName"));
            p.put("headcount", d.get("headcount"));
            n.setPayload(p);
            nodes.add(n);
        }
        return nodes;
    }

    private List<CopilotLocatorNodeDto> employeeNodes(String deptId) {
        List<CopilotLocatorNodeDto> nodes = new ArrayList<>();
        for (Map<String, String> e : SampleEmployeeData.employeesOfDept(deptId)) {
            // The path is built from each employee's own deptName field, not from the parent
            // node's label.
            nodes.add(toEmployeeNode(e, "公司雇员/" + e.get("deptName") + "/" + e.get("name")));
        }
        return nodes;
    }

    // ===== 搜索（跨部门打平，含雇员姓名 / 部门 / 职位）=====

    @Override
    public List<CopilotLocatorSearchResultDto> search(String keyword, Long orgId, Long operatorId) {
        // The keyword must be non-null because it is lowercased once here. An empty keyword
        // matches every employee, since contains("") is always true.
        String kw = keyword.toLowerCase();
        List<CopilotLocatorSearchResultDto> results = new ArrayList<>();
        for (Map<String, String> e : SampleEmployeeData.EMPLOYEES) {
            // A hit is a case-insensitive substring match on name, department name or position, so
            // one employee appears at most once.
            boolean hit = e.get("name").toLowerCase().contains(kw)
                    || e.get("deptName").toLowerCase().contains(kw)
                    || e.get("position").toLowerCase().contains(kw);
            if (!hit) {
                continue;
            }
            String text = "公司雇员/" + e.get("deptName") + "/" + e.get("name");
            CopilotLocatorSearchResultDto r = new CopilotLocatorSearchResultDto();
            r.setModuleId(MODULE_ID);
            r.setModuleName(MODULE_NAME);
            // Search keys carry a module prefix, such as "employee:" plus the employeeId, unlike
            // tree node keys, which use the bare employeeId.
            r.setKey(MODULE_ID + ":" + e.get("employeeId"));
            r.setLabel(e.get("name"));
            r.setSubLabel(e.get("deptName") + " · " + e.get("position"));
            r.setText(text);
            r.setIcon("fa-solid fa-user");
            r.setPayload(employeePayload(e, text));
            results.add(r);
        }
        return results;
    }

    // ===== 引用类型与渲染 =====

    @Override
    public Set<String> referenceTypes() {
        // These are the only two payload types this class writes, through basePayload.
        return Set.of("biz.employee", "biz.employee_dept");
    }

    @Override
    public String renderReference(CopilotLocatorReferenceDto ref) {
        // Only the department type is checked explicitly, and any other type is rendered as an
        // employee.
        if ("biz.employee_dept".equals(ref.getType())) {
            return "[部门] " + ref.getAttrText("deptName") + "（" + ref.getAttrText("headcount")
                    + " 人） deptId=" + ref.getAttrText("deptId");
        }
        return "[雇员] " + ref.getAttrText("name") + "（" + ref.getAttrText("deptName") + " · "
                + ref.getAttrText("position") + "） employeeId=" + ref.getAttrText("employeeId");
    }

    // ===== helpers =====

    private CopilotLocatorNodeDto toEmployeeNode(Map<String, String> e, String text) {
        CopilotLocatorNodeDto n = new CopilotLocatorNodeDto();
        n.setKey(e.get("employeeId"));
        n.setLabel(e.get("name"));
        n.setSubLabel(e.get("position"));
        n.setIcon("fa-solid fa-user");
        // Employees are leaves, which matches children() returning nothing below depth one.
        n.setLeaf(true);
        n.setText(text);
        n.setPayload(employeePayload(e, text));
        return n;
    }

    /** 构造雇员节点载荷。 */
    private Map<String, Object> employeePayload(Map<String, String> e, String text) {
        Map<String, Object> p = basePayload("biz.employee", text);
        p.put("employeeId", e.get("employeeId"));
        p.put("name", e.get("name"));
        p.put("deptId", e.get("deptId"));
        p.put("deptName", e.get("deptName"));
        p.put("position", e.get("position"));
        return p;
    }

    private Map<String, Object> basePayload(String type, String label) {
        // LinkedHashMap keeps insertion order, so the module fields come first, followed by the
        // type-specific fields the callers add.
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("moduleId", MODULE_ID);
        p.put("moduleName", MODULE_NAME);
        p.put("type", type);
        // The payload "label" holds the full path text, not the short node label.
        p.put("label", label);
        return p;
    }
}
