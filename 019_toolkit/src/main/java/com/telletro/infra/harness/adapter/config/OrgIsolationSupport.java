/*
 * Organisation isolation rules shared by the harness parts. Static checks tell whether an org id
 * is present and whether two ids name the same org; the instance methods apply the switch
 * telletro.org-isolation.enabled (on unless set to false): when on, rows are visible only to their
 * own org and list queries need an org.
 */
package com.telletro.infra.harness.adapter.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OrgIsolationSupport {

    @Value("${telletro.org-isolation.enabled:true}")
    private boolean enabled = true;

    public OrgIsolationSupport() {
    }

    public OrgIsolationSupport(boolean enabled) {
        this.enabled = enabled;
    }

    /** 有效组织：非空且大于 0。 */
    public static boolean hasOrg(Long orgId) {
        return orgId != null && orgId > 0;
    }

    /** 两个组织都有效且相同。 */
    public static boolean sameOrg(Long a, Long b) {
        return hasOrg(a) && a.equals(b);
    }

    public boolean enabled() {
        return enabled;
    }

    /** 当前组织能否访问某行（行的组织 rowOrgId）；关闭隔离时一律可访问。 */
    public boolean canAccess(Long rowOrgId, Long orgId) {
        return !enabled || sameOrg(rowOrgId, orgId);
    }

    /** 列表查询能否执行：开启隔离时必须带有效组织。 */
    public boolean orgRequiredForQuery(Long orgId) {
        return !enabled || hasOrg(orgId);
    }
}
