/*
 * Loads a set of context sources concurrently and turns each value into rendered text and a JSON
 * snapshot. initialize() returns every source's baseline text, joined by blank lines, together
 * with a snapshot keyed by source key. reconcile() takes such a snapshot, reloads every source and
 * compares each new value with the decoded stored one. It returns text only for keys that are new
 * or changed. Both go through loadSource, which decides whether a failed source aborts the call or
 * is left out.
 */
package com.telletro.infra.harness.toolkit.context;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * 系统上下文类，管理多个 ContextSource 的加载、协调和更新。
 * 提供初始化（首次获取所有上下文）和对账（重新加载并比较）功能，支持异步并行加载和错误处理。
 */
@Slf4j
@Data
@AllArgsConstructor
public class SystemContext {

    /**
     * Duplicate keys are rejected only by combine(); the constructor accepts any list without
     * checking it.
     */
    private final List<ContextSource<?>> sources;

    public static SystemContext empty() {
        return new SystemContext(Collections.emptyList());
    }

    public static <T> SystemContext of(ContextSource<T> source) {
        return new SystemContext(List.of(source));
    }

    public SystemContext combine(SystemContext other) {
        List<ContextSource<?>> combined = new ArrayList<>(sources);
        combined.addAll(other.sources);
        // Throws IllegalStateException on the first repeated key; the new list is built before the
        // check, so this and other are left untouched.
        checkDuplicateKeys(combined);
        return new SystemContext(combined);
    }

    /** 首次初始化。返回全部基线文本 + 快照 */
    public Mono<Generation> initialize() {
        // flatMap runs at most four loads at a time. collectMap then keys the entries by source
        // key, so the order of joined texts follows the map's iteration order rather than the
        // source list.
        return Flux.fromIterable(sources)
                .flatMap(this::loadSource, 4)  // 并行，最多4个并发
                .collectMap(SourceEntry::getKey)
                .map(entries -> {
                    List<String> baselines = new ArrayList<>();
                    Map<String, JsonNode> snapshots = new ConcurrentHashMap<>();
                    // An optional source that failed to load is absent from entries, so it
                    // contributes neither text nor a snapshot key.
                    for (SourceEntry entry : entries.values()) {
                        baselines.add(entry.getRendered().getText());
                        snapshots.put(entry.getKey(), entry.getRendered().getSnapshot());
                    }
                    return new Generation(
                            String.join("\n\n", baselines),
                            new Snapshot(snapshots)
                    );
                });
    }

    /** 对账 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Mono<ReconcileResult> reconcile(Snapshot previous) {
        return Flux.fromIterable(sources)
                .flatMap(this::loadSource, 4)
                .collectMap(SourceEntry::getKey)
                .map(entries -> {
                    List<String> updates = new ArrayList<>();
                    Map<String, JsonNode> newSnapshot = new ConcurrentHashMap<>();

                    for (SourceEntry entry : entries.values()) {
                        String key = entry.getKey();
                        // A key missing from the previous snapshot counts as a new source and gets
                        // its full baseline instead of a change text.
                        if (previous.hasKey(key)) {
                            JsonNode stored = previous.get(key);
                            try {
                                Codec<?> codec = entry.getSource().getCodec();
                                Object decoded = codec.decode(stored);
                                // Example: stored "x" and loaded "y" are not equivalent, so
                                // renderUpdate("x", "y") runs; with the builder default it adds
                                // "Changed: x -> y".
                                if (!equivalent(decoded, entry.getValue())) {
                                    // 值已变化，生成更新文本
                                    String updateText = ((ContextSource) entry.getSource()).renderUpdate(
                                            decoded,
                                            entry.getValue()
                                    );
                                    // A renderer may return null or empty text to record a change
                                    // without adding any text.
                                    if (updateText != null && !updateText.isEmpty()) {
                                        updates.add(updateText);
                                    }
                                }
                            } catch (Exception e) {
                                log.warn("Failed to compare context source {}: {}", key, e.getMessage());
                                // Returning here ends the whole reconcile with a ReplacementReady
                                // whose generation is null, and any updates gathered so far are
                                // dropped.
                                return ReplacementReady.failed();
                            }
                            // The put after the if/else overwrites this entry with the freshly
                            // encoded value, so the new snapshot holds the current value for every
                            // loaded key.
                            newSnapshot.put(key, stored); // 沿用上次存储的值
                        } else {
                            // 没有存储记录，渲染基线文本
                            String baseline = ((ContextSource) entry.getSource()).renderBaseline(entry.getValue());
                            updates.add(baseline);
                        }
                        // 更新当前运行快照（也要加入）
                        newSnapshot.put(key, entry.getRendered().getSnapshot());
                    }

                    // Unchanged carries no snapshot; keys that are in the previous snapshot but
                    // were not loaded this time do not count as a change.
                    if (updates.isEmpty()) {
                        return Unchanged.INSTANCE;
                    } else {
                        return new Updated(
                                String.join("\n\n", updates),
                                new Snapshot(newSnapshot)
                        );
                    }
                });
    }

    // ---------- 私有方法 ----------

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Mono<SourceEntry> loadSource(ContextSource<?> source) {
        // subscribeOn moves each load onto the bounded elastic scheduler, so blocking loaders do
        // not hold the calling thread. The baseline and snapshot are computed once here and then
        // used by both initialize and reconcile.
        return source.load()
                .subscribeOn(Schedulers.boundedElastic())
                .map(value -> {
                    String baseline = ((ContextSource) source).renderBaseline(value);
                    JsonNode snapshot = encodeSnapshot(source.getCodec(), value);
                    return new SourceEntry(source, value, new Rendered(baseline, snapshot));
                })
                .onErrorResume(e -> {
                    log.error("Failed to load context source: {}", source.getKey(), e);
                    // A required source turns its error into an error of the whole initialize or
                    // reconcile; an optional one completes empty and is left out.
                    if (source.required()) {
                        return Mono.error(e);
                    }
                    return Mono.empty();
                });
    }

    @SuppressWarnings("unchecked")
    private JsonNode encodeSnapshot(Codec<?> codec, Object value) {
        // 经 source 自己的 codec 编码，对账时用同一 codec 解码
        try {
            return ((Codec<Object>) codec).encode(value);
        } catch (Exception e) {
            // Thrown inside loadSource's map step, this becomes an error signal that onErrorResume
            // handles like a load failure.
            throw new RuntimeException("Failed to encode context snapshot", e);
        }
    }

    private boolean equivalent(Object a, Object b) {
        // Reference equality first covers two nulls; otherwise equals decides, so value types need
        // a meaningful equals for change detection to work.
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    private void checkDuplicateKeys(List<ContextSource<?>> allSources) {
        Set<String> keys = new HashSet<>();
        for (ContextSource<?> source : allSources) {
            if (!keys.add(source.getKey())) {
                throw new IllegalStateException("Duplicate context key: " + source.getKey());
            }
        }
    }

    /** 初始化产出：基线渲染文本 + 快照 */
    @Data
    @AllArgsConstructor
    public static class Generation {
        private final String baseline;
        private final Snapshot snapshot;
    }

    /** 快照：上下文键到 JSON 值的映射 */
    @Data
    @AllArgsConstructor
    public static class Snapshot {
        private final Map<String, JsonNode> values;

        /** 快照里是否包含指定 Key */
        public boolean hasKey(String key) {
            return values.containsKey(key);
        }

        /** 获取指定 Key 的快照值，未找到返回 null */
        public JsonNode get(String key) {
            return values.get(key);
        }
    }

    public interface ReconcileResult {}

    @Data
    @AllArgsConstructor
    public static class Updated implements ReconcileResult {
        private final String text;
        private final Snapshot snapshot;
    }

    @Data
    @AllArgsConstructor
    public static class ReplacementReady implements ReconcileResult {
        private final Generation generation;
        public static ReplacementReady failed() {
            return new ReplacementReady(null);
        }
    }

    public static class Unchanged implements ReconcileResult {
        public static final Unchanged INSTANCE = new Unchanged();
    }

    public static class ReplacementBlocked implements ReconcileResult {
        public static final ReplacementBlocked INSTANCE = new ReplacementBlocked();
    }


    @Data
    @AllArgsConstructor
    private static class SourceEntry {
        private final ContextSource<?> source;
        private final Object value;
        private final Rendered rendered;

        /**
         * Delegates to the source, so entries are keyed by the same key that appears in snapshots.
         */
        public String getKey() { return source.getKey(); }
    }

    @Data
    @AllArgsConstructor
    private static class Rendered {
        private final String text;
        private final JsonNode snapshot;
    }

}
