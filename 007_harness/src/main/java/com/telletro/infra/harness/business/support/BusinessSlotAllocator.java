/*
 * Assigns each searchable field a physical slot column in two passes over the same spec list. The
 * first pass keeps every held slot that still matches the field's kind and records it as occupied
 * for that kind. The second pass fills the remaining searchable fields from the free columns of
 * their kind. Both passes share the occupied map, so the first must finish before the second
 * starts. The result also reports how many columns each kind ends up using.
 */
package com.telletro.infra.harness.business.support;

import com.telletro.infra.harness.business.enums.BusinessFieldType;
import com.telletro.infra.harness.business.enums.BusinessSlot;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 可搜索字段的槽位分配。
 *
 * <p>每类槽位的列数是写死的（{@link BusinessSlot}），可搜索字段超过该类的槽位数就开不了这个搜索。
 *
 * <p>分配会保留已有的槽位：一个字段已经占住的槽位，只要类型没变，就不会因为另一个字段进来而挪位置。
 */
public final class BusinessSlotAllocator {

    private BusinessSlotAllocator() {
    }

    /**
     * 字段对槽位的需求：只有可搜索的字段才要槽位。
     *
     * @param fieldCode   字段编码
     * @param fieldLabel  展示名（报错信息用）
     * @param fieldType   字段类型，决定它该占哪一类槽位
     * @param queryable   是否可搜索
     * @param currentSlot 当前已持有的槽位（来自元数据）
     */
    public record Spec(String fieldCode,
                       String fieldLabel,
                       BusinessFieldType fieldType,
                       boolean queryable,
                       String currentSlot) {
    }

    /**
     * 分配结果。
     *
     * @param slots 字段编码 → 槽位列名（只含可搜索字段）
     * @param usage 各类已占用的槽位数
     */
    public record Result(Map<String, String> slots, Map<BusinessSlot.Kind, Integer> usage) {

        /**
         * Returns null for a field that is not searchable, because slots only ever holds
         * searchable fields.
         */
        public String slotOf(String fieldCode) {
            return slots.get(fieldCode);
        }
    }

    /**
     * 为一组可搜索字段分配槽位。
     *
     * <p>先保留各字段已持有且类型匹配的槽位，其余字段再从对应类型的池子里按序取空闲槽位。
     *
     * @throws IllegalArgumentException 字段类型不支持搜索，或对应槽位池容量用光
     */
    public static Result assign(List<Spec> specs) {
        // Insertion-ordered, so fields that kept their slot appear before fields that were newly
        // assigned one.
        Map<String, String> slots = new LinkedHashMap<>();
        // Columns already taken, grouped by kind; the second pass uses it to skip taken
        // candidates, and the usage counts are read from it.
        Map<BusinessSlot.Kind, Set<String>> occupied = new EnumMap<>(BusinessSlot.Kind.class);

        // 1) 先登记已持有的槽位。
        for (Spec spec : nz(specs)) {
            if (!spec.queryable()) {
                continue;
            }
            // Every searchable spec is type-checked here, before anything is assigned. A bad type
            // therefore fails the whole call, and the second pass can call fieldType() without a
            // null check.
            requireQueryableType(spec);
            BusinessSlot held = BusinessSlot.of(spec.currentSlot());
            // 类型变了就放弃旧槽位重新分配——留在旧池里的值不能转写过去。
            if (held == null || held.getKind() != spec.fieldType().getSlotKind()) {
                continue;
            }
            // The field keeps its old column exactly, so its position never depends on where it or
            // other fields sit in the list.
            slots.put(spec.fieldCode(), held.column());
            occupied.computeIfAbsent(held.getKind(), k -> new HashSet<>()).add(held.column());
        }

        // 2) 剩下的从各自的池子里按序分配空闲槽位。
        for (Spec spec : nz(specs)) {
            // Skips non-searchable fields and fields that already kept their slot in the first
            // pass.
            if (!spec.queryable() || slots.containsKey(spec.fieldCode())) {
                continue;
            }
            BusinessSlot.Kind kind = spec.fieldType().getSlotKind();
            Set<String> used = occupied.computeIfAbsent(kind, k -> new HashSet<>());
            BusinessSlot free = null;
            // Takes the first column, in ofKind order, that is not yet in used. For example, if
            // field A kept the kind's first column and B is new, B gets the second column even
            // when B comes before A in the list.
            for (BusinessSlot candidate : BusinessSlot.ofKind(kind)) {
                if (!used.contains(candidate.column())) {
                    free = candidate;
                    break;
                }
            }
            // No free column means the pool is full. At that point used.size() is the number of
            // columns taken in this kind, and it is reported against the capacity.
            if (free == null) {
                throw reject(spec, kind, used.size());
            }
            // Marked as used right away, so the next field of the same kind cannot pick the same
            // column.
            used.add(free.column());
            slots.put(spec.fieldCode(), free.column());
        }

        Map<BusinessSlot.Kind, Integer> usage = new EnumMap<>(BusinessSlot.Kind.class);
        for (BusinessSlot.Kind kind : BusinessSlot.Kind.values()) {
            // NONE is not a slot pool, so it gets no usage entry. Every other kind gets an entry,
            // which is 0 when nothing was placed in it.
            if (kind == BusinessSlot.Kind.NONE) {
                continue;
            }
            usage.put(kind, occupied.getOrDefault(kind, Set.of()).size());
        }
        return new Result(slots, usage);
    }

    /**
     * 验证可搜索字段的类型。
     */
    private static void requireQueryableType(Spec spec) {
        if (spec.fieldType() == null) {
            throw new IllegalArgumentException("字段「" + label(spec) + "」的字段类型无法识别，先修正类型再设置搜索条件");
        }
        if (spec.fieldType().allowsQuery()) {
            return;
        }
        throw new IllegalArgumentException("字段「" + label(spec) + "」是" + spec.fieldType().getLabel()
                + "类型，不支持作为搜索条件（" + spec.fieldType().getValidateHint() + "）。"
                + "需要按它筛选请改成单选并给出选项清单");
    }

    /**
     * 槽位池用光时的报错，给出能直接采取的动作。
     */
    private static IllegalArgumentException reject(Spec spec, BusinessSlot.Kind kind, int used) {
        int capacity = BusinessSlot.capacity(kind);
        return new IllegalArgumentException("字段「" + label(spec) + "」无法开启搜索："
                + kind.getLabel() + "槽位已用满 " + used + "/" + capacity
                + "。请先在其他字段上取消「可搜索」，或改用名称字段的关键字搜索；"
                + "这个上限来自 " + kind.getLabel() + " 类派生列的列数，不是配置项");
    }

    private static String label(Spec spec) {
        // A null or blank label falls back to the field code.
        return spec.fieldLabel() != null && !spec.fieldLabel().isBlank() ? spec.fieldLabel() : spec.fieldCode();
    }

    private static List<Spec> nz(List<Spec> specs) {
        // A null spec list is treated as empty, which yields no slots and a usage count of 0 for
        // every kind.
        return specs == null ? new ArrayList<>() : specs;
    }
}
