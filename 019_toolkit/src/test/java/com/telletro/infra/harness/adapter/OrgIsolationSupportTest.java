/*
 * Checks the static org helpers and both modes of OrgIsolationSupport. With isolation on, access
 * needs two equal, present orgs, and orgRequiredForQuery gives false for a null org. With
 * isolation off, any pair of orgs is accessible and a null org gives true.
 */
package com.telletro.infra.harness.adapter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletro.infra.harness.adapter.config.OrgIsolationSupport;

import org.junit.jupiter.api.Test;

/** Org isolation: on, rows and list queries are bound to a real org; off, everything is reachable. */
class OrgIsolationSupportTest {

    @Test
    void isolationOnAndOff() {
        // Zero counts as no org, and two null orgs never count as the same org, so missing orgs
        // cannot match each other.
        assertFalse(OrgIsolationSupport.hasOrg(0L));
        assertFalse(OrgIsolationSupport.sameOrg(null, null));
        assertTrue(OrgIsolationSupport.sameOrg(3L, 3L));

        OrgIsolationSupport on = new OrgIsolationSupport(true);
        assertTrue(on.canAccess(3L, 3L));
        assertFalse(on.canAccess(4L, 3L));
        assertFalse(on.canAccess(null, null));
        assertFalse(on.orgRequiredForQuery(null));
        assertTrue(on.orgRequiredForQuery(3L));

        OrgIsolationSupport off = new OrgIsolationSupport(false);
        assertTrue(off.canAccess(4L, 3L));
        assertTrue(off.orgRequiredForQuery(null));
    }
}
