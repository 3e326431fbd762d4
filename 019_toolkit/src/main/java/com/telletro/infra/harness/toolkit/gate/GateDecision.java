/*
 * Result of a tool gate: allow, deny with a reason, or mutate with replacement arguments; default
 * accessors let callers query it without pattern matching.
 */
package com.telletro.infra.harness.toolkit.gate;

import java.util.Map;

/**
 * {@link ToolGate} 的决策结果（Sealed 接口，含 Allow / Deny / Mutate 三种）。
 */
public sealed interface GateDecision permits GateDecision.Allow, GateDecision.Deny, GateDecision.Mutate {

    /**
     * Shared singleton; allow always returns it, since Allow carries no state.
     */
    Allow ALLOW = new Allow();

    static GateDecision allow() {
        return ALLOW;
    }

    static GateDecision deny(String reason) {
        return new Deny(reason);
    }

    /**
     * 携带新参数 Map，供后续 Gate / 执行器使用。
     */
    static GateDecision mutate(Map<String, Object> newArgs) {
        return new Mutate(newArgs);
    }

    /** 放行 */
    record Allow() implements GateDecision {
    }

    /** 否决 */
    record Deny(String reason) implements GateDecision {
    }

    /** 放行但修改后续使用的参数 */
    record Mutate(Map<String, Object> newArgs) implements GateDecision {
    }

    default boolean isDeny() {
        return this instanceof Deny;
    }

    /**
     * Returns null for Allow and Mutate, so check isDeny first.
     */
    default String denyReason() {
        return (this instanceof Deny d) ? d.reason() : null;
    }

    default Map<String, Object> mutatedArgs() {
        // Null unless this is a Mutate; a Mutate is never reported as deny.
        return (this instanceof Mutate m) ? m.newArgs() : null;
    }
}
