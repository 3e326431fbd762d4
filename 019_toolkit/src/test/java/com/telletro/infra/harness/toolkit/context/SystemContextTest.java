/*
 * Builds a SystemContext from two sources, one with the default encoding and one with a custom
 * codec, and takes an initial snapshot. Reconciling against that same snapshot must report
 * Unchanged.
 */
package com.telletro.infra.harness.toolkit.context;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Reconciling a snapshot against sources whose values have not changed. */
class SystemContextTest {

    @Test
    void unchangedSourcesReconcileAsUnchanged() {
        // Joins the list into one comma-separated text node and splits it back, so [a, b] becomes
        // "a,b" and then [a, b] again.
        Codec<List<String>> joined = new Codec<>() {
            @Override
            public JsonNode encode(List<String> value) {
                return TextNode.valueOf(String.join(",", value));
            }

            @Override
            public List<String> decode(JsonNode jsonNode) {
                return List.of(jsonNode.asText().split(","));
            }
        };
        SystemContext context = SystemContext.of(ContextSourceBuilder.of(5).key("count").build())
                .combine(SystemContext.of(ContextSourceBuilder.of(List.of("a", "b")).key("tags").codec(joined).build()));
        SystemContext.Snapshot snapshot = context.initialize().block().getSnapshot();
        assertInstanceOf(SystemContext.Unchanged.class, context.reconcile(snapshot).block());
    }
}
