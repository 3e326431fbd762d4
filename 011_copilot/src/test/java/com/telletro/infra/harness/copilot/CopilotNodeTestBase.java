/*
 * Sets up a service node for the node tests: its own cluster key prefix, lease and slot times of 2
 * seconds renewed every 500 ms, and the seed and assistant tool categories preloaded. Two locator
 * contributors are imported into the context. StaffLocator serves a fixed two-level department
 * tree, a search and an employee reference type. BrokenLocator throws from module and search.
 */
package com.telletro.infra.harness.copilot;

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

import org.springframework.context.annotation.Import;
import org.springframework.test.context.TestPropertySource;

/**
 * A service node of its own: cluster keys under their own prefix (short lease and slot times),
 * the assistant tools preloaded, and a staff directory as the locator's domain (007's
 * contributor joins in the service) next to one that always fails.
 */
@Import({CopilotNodeTestBase.StaffLocator.class, CopilotNodeTestBase.BrokenLocator.class})
@TestPropertySource(properties = {
        "copilot.cluster.key-prefix=copilot-it11",
        "copilot.node.heartbeat-ttl-seconds=2",
        "copilot.node.heartbeat-interval-ms=500",
        "copilot.cluster.quota-slot-ttl-seconds=2",
        "copilot.cluster.quota-renew-interval-ms=500",
        "agent.tool-routing.preload-categories=seed,assistant"})
abstract class CopilotNodeTestBase extends CopilotTestBase {

    /** Departments sales (two people) and ops (60 workers); employees are leaves. */
    static class StaffLocator implements ICopilotLocatorContributor {

        /**
         * LinkedHashMap keeps insertion order, so root children always list sales before ops.
         */
        static final Map<String, List<String>> STAFF = new LinkedHashMap<>();

        static {
            STAFF.put("sales", List.of("Ann Lee", "Andy Wu"));
            List<String> ops = new ArrayList<>();
            // Generates the names "worker 1" through "worker 60" for ops.
            for (int i = 1; i <= 60; i++) ops.add("worker " + i);
            STAFF.put("ops", ops);
        }

        @Override
        public CopilotLocatorModuleDto module() {
            CopilotLocatorModuleDto m = new CopilotLocatorModuleDto();
            m.setId("staff");
            m.setName("Staff");
            m.setEnabled(true);
            return m;
        }

        @Override
        public List<CopilotLocatorNodeDto> children(CopilotLocatorChildrenQueryDto query) {
            List<CopilotLocatorNodeDto> nodes = new ArrayList<>();
            // With no ancestors, returns the departments as non-leaf nodes. Otherwise it returns
            // the employees of the last ancestor key as leaves, and an unknown department gives an
            // empty list.
            if (query.getAncestorKeys().isEmpty()) {
                STAFF.keySet().forEach(d -> nodes.add(node(d, false)));
            } else {
                for (String name : STAFF.getOrDefault(query.getAncestorKeys().getLast(), List.of())) {
                    // A null keyword lists everyone. Otherwise matching is a case-sensitive
                    // substring test: under ops, "worker 1" matches worker 1 and worker 10 to 19,
                    // which is 11 names.
                    if (query.getKeyword() == null || name.contains(query.getKeyword())) nodes.add(node(name, true));
                }
            }
            return nodes;
        }

        @Override
        public List<CopilotLocatorSearchResultDto> search(String keyword, Long orgId, Long operatorId) {
            List<CopilotLocatorSearchResultDto> hits = new ArrayList<>();
            // Searches all departments with the same case-sensitive substring test. For example,
            // "An" matches "Ann Lee" and "Andy Wu", each labelled with its department and the
            // organisation id.
            STAFF.forEach((dept, names) -> names.stream().filter(n -> n.contains(keyword)).forEach(n -> {
                CopilotLocatorSearchResultDto r = new CopilotLocatorSearchResultDto();
                r.setModuleId("staff");
                r.setKey(n);
                r.setLabel(n);
                r.setSubLabel(dept + " / org " + orgId);
                hits.add(r);
            }));
            return hits;
        }

        @Override
        public Set<String> referenceTypes() {
            return Set.of("employee");
        }

        @Override
        public String renderReference(CopilotLocatorReferenceDto reference) {
            // The staff number is read from the "no" attribute. When that attribute is absent,
            // string concatenation inserts the text "null".
            return "employee " + reference.getLabel() + " (staff no. " + reference.getAttrs().get("no") + ")";
        }

        private static CopilotLocatorNodeDto node(String key, boolean leaf) {
            CopilotLocatorNodeDto n = new CopilotLocatorNodeDto();
            n.setKey(key);
            n.setLabel(key);
            n.setLeaf(leaf);
            return n;
        }
    }

    // Overrides only module and search, and both throw IllegalStateException on every call.
    static class BrokenLocator implements ICopilotLocatorContributor {
        @Override
        public CopilotLocatorModuleDto module() {
            throw new IllegalStateException("directory down");
        }

        @Override
        public List<CopilotLocatorSearchResultDto> search(String keyword, Long orgId, Long operatorId) {
            throw new IllegalStateException("directory down");
        }
    }
}
