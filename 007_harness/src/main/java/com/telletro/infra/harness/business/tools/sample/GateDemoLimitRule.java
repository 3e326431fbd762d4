/*
 * A gate rule that clamps the numeric limit and pageSize arguments down to a fixed ceiling, but
 * only for tools whose definition has the demo category. evaluate allows any call outside that
 * category, or with no arguments, without change. It runs clamp on each key and copies the
 * argument map lazily, only when a value actually changes, so an untouched call yields allow
 * instead of mutate.
 */
package com.telletro.infra.harness.business.tools.sample;

import com.telletro.infra.harness.copilot.gate.ToolRule;
import com.telletro.infra.harness.toolkit.gate.GateDecision;
import com.telletro.infra.harness.toolkit.gate.ToolInvocation;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Gate 演示规则：限制报表类工具的 limit 参数上限。
 *
 * <p>{@code order=100}；本规则把 limit 夹到 {@code <= DEMO_MAX_LIMIT}。</p>
 *
 * <p>实现方式：直接解析入参 Map → 夹到上限 → 返回 {@code GateDecision.mutate(args)}。</p>
 *
 * <p>判定范围：仅针对 category=biz_gate_demo 的工具，通过 {@link ToolInvocation#definition()}
 * 的 category 字段识别（而非工具名），保证批量同类工具统一受限。</p>
 */
@Slf4j
@Component
public class GateDemoLimitRule implements ToolRule {

    /** 本规则适用的工具所在分类（与 {@link SampleGateToolProvider} 所在分类一致） */
    private static final String DEMO_CATEGORY = "biz_gate_demo";

    /** 报表允许的最大条数上限 */
    private static final int DEMO_MAX_LIMIT = 5;

    /** 需要被夹逼的参数键集合（兼容 limit / pageSize 等常见命名） */
    private static final String[] LIMIT_KEYS = { "limit", "pageSize" };

    @Override
    public int order() {
        return 100;
    }

    @Override
    public GateDecision evaluate(ToolInvocation inv) {
        var def = inv.definition();
        if (def == null || !DEMO_CATEGORY.equals(def.getCategory())) {
            return GateDecision.allow();
        }
        var args = inv.args();
        if (args == null || args.isEmpty()) {
            return GateDecision.allow();
        }

        Map<String, Object> effective = null;
        for (String key : LIMIT_KEYS) {
            Object raw = args.get(key);
            Integer clamped = clamp(raw);
            // Comparing with the raw value means an in-range Integer is left alone, but a String
            // "3" or a Long 3 is not equal to Integer 3 and is rewritten as Integer 3 even though
            // it was not lowered.
            if (clamped != null && !clamped.equals(raw)) {
                if (effective == null) {
                    // The copy is made once, on the first changed key, so the caller's args map is
                    // never written to and the key order is kept.
                    effective = new LinkedHashMap<>(args);
                }
                effective.put(key, clamped);
                log.info("[Gate演示·规则] 钳制 {}：{} -> {}（tool={}）",
                        key, raw, clamped, inv.toolName());
            }
        }

        return effective != null
                ? GateDecision.mutate(effective)
                : GateDecision.allow();
    }

    /** 将入参归一化并夹到上限；无法识别为数值时返回 null（不干预） */
    private Integer clamp(Object raw) {
        int value;
        if (raw instanceof Number n) {
            // intValue truncates, so 7.9 becomes 7 and is then clamped to 5.
            value = n.intValue();
        } else if (raw instanceof String s && s.strip().matches("\\d+")) {
            value = Integer.parseInt(s.strip());
        } else {
            return null;
        }
        // Only the upper bound is enforced: limit=100 becomes 5, limit=3 stays 3, and 0 or
        // negative values pass through unchanged.
        return value > DEMO_MAX_LIMIT ? DEMO_MAX_LIMIT : value;
    }
}
