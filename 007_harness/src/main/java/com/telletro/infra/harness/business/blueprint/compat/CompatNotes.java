/*
 * Collects adaptation notes during a bundle translation and renders them as a bounded list of
 * strings. Callers record through dropped, rewrite and remark, then call render to get the
 * headline, then the rewrite line, the remarks and the dropped-key summary, in that order. The
 * three collections are plain mutable state that is never cleared, so render reflects everything
 * recorded so far.
 */
package com.telletro.infra.harness.business.blueprint.compat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 适配说明累加器：把所有"原样保留之外的处理"压缩成三类有限长度的清单——
 *
 *   ① 编码翻译：每改写一个候选记一条，满上限后折叠计数（编码是跨组织的锚，改一个字
 *      符就是新定义，必须可被肉眼核对）；
 *   ② 语义提醒：逐条记录，满上限后折叠计数；
 *   ③ 丢弃计数：被丢弃的键按键归桶累计，展示"键×次数"而非逐条列举。
 */
final class CompatNotes {

    private final String headline;
    /** 丢弃归桶的总标签。 */
    private final String droppedLabel;
    /** 丢弃说明末尾括号内引用的契约。 */
    private final String contractRef;

    /** 丢弃桶：键 → 计数（保持插入顺序，输出稳定）。 */
    private final Map<String, Integer> dropped = new LinkedHashMap<>();
    private final List<String> rewrites = new ArrayList<>();
    private final List<String> remarks = new ArrayList<>();

    private static final int MAX_REWRITES = 10;
    private static final int MAX_REMARKS = 12;

    CompatNotes(String headline, String droppedLabel, String contractRef) {
        this.headline = headline;
        this.droppedLabel = droppedLabel;
        this.contractRef = contractRef;
    }

    /** 记一个被丢弃的键（按键归桶计数）。 */
    void dropped(String channel) {
        // merge starts a new key at 1 and adds 1 on each repeat, so dropping the same channel
        // three times leaves one bucket with count 3.
        dropped.merge(channel, 1, Integer::sum);
    }

    /** 记一次编码改写。 */
    void rewrite(String context, String from, String to) {
        rewrites.add(context + " " + from + " → " + to);
    }

    /** 记一条语义提醒。 */
    void remark(String text) {
        remarks.add(text);
    }

    List<String> render() {
        List<String> notes = new ArrayList<>();
        notes.add(headline);
        if (!rewrites.isEmpty()) {
            notes.add("编码翻译（编码是跨组织的锚，改一个字符就是一条新定义，请核对）："
                    + join(rewrites, MAX_REWRITES));
        }
        notes.addAll(capped(remarks, MAX_REMARKS));
        if (!dropped.isEmpty()) {
            List<String> buckets = new ArrayList<>();
            // A bucket seen once shows only its key; one seen three times shows as key×3.
            dropped.forEach((channel, count) -> buckets.add(count > 1 ? channel + "×" + count : channel));
            notes.add(droppedLabel + "：" + String.join("、", buckets) + "（" + contractRef + "）");
        }
        return notes;
    }

    private static String join(List<String> items, int max) {
        String shown = String.join("、", items.subList(0, Math.min(max, items.size())));
        // rest is how many rewrites were cut: with 13 rewrites and max 10, ten are joined and the
        // suffix reports 3 more; with 8, rest is negative and no suffix is added.
        int rest = items.size() - max;
        return rest > 0 ? shown + "（另有 " + rest + " 处同类改写）" : shown;
    }

    private static List<String> capped(List<String> items, int max) {
        // Within the cap the same list instance is returned, not a copy.
        if (items.size() <= max) {
            return items;
        }
        // Past the cap, the first max items are kept and one extra line reports how many were left
        // out, so the output has max plus one entries.
        List<String> out = new ArrayList<>(items.subList(0, max));
        out.add("……另有 " + (items.size() - max) + " 条同类说明未列出。");
        return out;
    }
}
