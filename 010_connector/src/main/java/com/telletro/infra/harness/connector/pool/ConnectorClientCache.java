/*
 * Keeps one reusable client per string key, so adapters share live connections instead of
 * reconnecting on each call. acquire builds or rebuilds a client through the caller's factory
 * whenever the cached one is missing, dead or older than the max-lifetime limit. A daemon thread
 * periodically closes entries that have gone stale or idle. Every read or change of an entry
 * happens under that entry's own lock, and the retired flag tells a waiting thread that the entry
 * has been dropped from the map.
 */
package com.telletro.infra.harness.connector.pool;

import com.telletro.infra.harness.connector.config.ConnectorProperties;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 连接器工具客户端缓存：复用客户端，失活或超过阈值才重建。
 * <p>
 * 每次获取时都先做 {@link Client#alive()} 探测，一旦连接已失活，就关掉旧的、重建一份新的。
 * </p>
 * <p>
 * <b>两级上限</b>，都复用现有的数据库连接池配置：
 * <ul>
 *   <li><b>空闲回收</b>（{@code idle-timeout-ms}，最低 60 秒）：空闲条目由后台清扫器
 *       定期回收。</li>
 *   <li><b>硬上限</b>（{@code max-lifetime-ms}，最低 60 秒）：即使条目一直在用，
 *       创建后超过该年龄就重建。</li>
 * </ul>
 * 可通过 {@link #evict} / {@link #evictPrefix} 立即逐出条目。</p>
 */
@Slf4j
@Component
public class ConnectorClientCache {

    /** 空闲清扫周期（毫秒）：每分钟扫一次。 */
    private static final long PURGE_INTERVAL_MS = 60_000L;

    @Autowired
    private ConnectorProperties properties;

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Created in start and stopped in shutdown; it is null if start never ran, which is why
     * shutdown checks it.
     */
    private ScheduledExecutorService janitor;

    @PostConstruct
    public void start() {
        janitor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "connector-client-evict");
            t.setDaemon(true);
            return t;
        });
        // A fixed delay means each sweep starts 60 s after the previous one ends, so sweeps never
        // overlap. The daemon thread does not keep the JVM alive.
        janitor.scheduleWithFixedDelay(this::purge, PURGE_INTERVAL_MS, PURGE_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    public void shutdown() {
        if (janitor != null) {
            // The sweeper is stopped first so it cannot touch entries while they are evicted. The
            // key set is copied because evict removes keys from the map during the loop.
            janitor.shutdownNow();
        }
        List<String> keys = new ArrayList<>(entries.keySet());
        for (String key : keys) {
            evict(key);
        }
        log.info("连接器客户端缓存已关闭, 释放条目 {} 个", keys.size());
    }

    /**
     * 取 {@code key} 对应的客户端：缓存命中且仍存活则复用，否则关旧建新并缓存。
     *
     * @param key     缓存键
     * @param type    预期的客户端类型（防 key 命名冲突时错转型）
     * @param factory 缓存 miss 或条目失活时用于新建客户端的工厂
     */
    @SuppressWarnings("unchecked")
    public <T extends Client> T acquire(String key, Class<T> type, Supplier<T> factory) {
        long ttlMs = entryTtlMs();
        while (true) {
            Entry entry = entries.computeIfAbsent(key, k -> new Entry());
            synchronized (entry) {
                // An entry is retired only after evict or purge has taken it out of the map.
                // Looping back makes computeIfAbsent insert a fresh entry instead of reusing the
                // dead one.
                if (entry.retired) {
                    // 并发逐出后当前这个 Entry 作废，重试 computeIfAbsent 拿新条目
                    continue;
                }
                if (entry.client == null || !entry.client.alive() || entry.hardExpired(ttlMs)) {
                    closeQuietly(entry.client);
                    // The closed client is cleared before the factory runs. If factory.get()
                    // throws, the entry then holds null, and the next acquire rebuilds rather than
                    // returning a closed client.
                    entry.client = null;
                    entry.client = factory.get();
                    entry.createdAt = System.currentTimeMillis();
                }
                // On a type mismatch the existing client stays cached and is not replaced; only
                // this call fails.
                if (!type.isInstance(entry.client)) {
                    throw new IllegalStateException("连接器客户端类型不一致：" + key
                            + " 已缓存 " + entry.client.getClass().getName()
                            + "，当前要求 " + type.getName());
                }
                entry.touchedAt = System.currentTimeMillis();
                return (T) entry.client;
            }
        }
    }

    /**
     * 立即逐出并关闭 {@code key} 对应的缓存客户端，下次使用时重新建连。
     */
    public void evict(String key) {
        // Removing from the map before taking the lock means later acquires create a new entry. A
        // thread already holding this entry sees retired afterwards and retries.
        Entry entry = entries.remove(key);
        if (entry == null) {
            return;
        }
        synchronized (entry) {
            entry.retired = true;
            closeQuietly(entry.client);
            entry.client = null;
        }
        log.debug("驱逐连接器客户端缓存条目, key={}", key);
    }

    /** 逐出所有以 {@code prefix} 开头的条目，返回逐出数量。 */
    public int evictPrefix(String prefix) {
        int n = 0;
        for (String key : new ArrayList<>(entries.keySet())) {
            if (key.startsWith(prefix)) {
                evict(key);
                n++;
            }
        }
        return n;
    }

    /** 当前缓存条目数（诊断用）。 */
    public int size() {
        return entries.size();
    }

    private long entryTtlMs() {
        // 条目硬上限取数据库连接池的 max-lifetime-ms，最低 60 秒
        long ttl = properties.getDb().getMaxLifetimeMs();
        // Values below one minute are raised to 60 000 ms; for example, a configured 30 000 gives
        // 60 000, and 1 800 000 stays unchanged.
        return ttl < 60_000L ? 60_000L : ttl;
    }

    /** 空闲关闭阈值：取数据库连接池的 idle-timeout-ms，最低 60 秒。 */
    private long idleCloseMs() {
        long idle = properties.getDb().getIdleTimeoutMs();
        return idle < 60_000L ? 60_000L : idle;
    }

    /** 周期清扫：剔除已作废、硬上限到期、失活或长期空闲的条目。 */
    private void purge() {
        long hardTtlMs = entryTtlMs();
        long idleMs = idleCloseMs();
        // Iterating the ConcurrentHashMap while removing entries is allowed; the iteration may or
        // may not see entries added during the sweep.
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            synchronized (entry) {
                if (entry.retired) {
                    entries.remove(e.getKey(), entry);
                    continue;
                }
                boolean stale = entry.client == null
                        || !entry.client.alive()
                        || entry.hardExpired(hardTtlMs)
                        || entry.idleExpired(idleMs);
                if (!stale) {
                    continue;
                }
                closeQuietly(entry.client);
                entry.client = null;
                entry.retired = true;
            }
            // The two-argument remove deletes the key only if it still maps to this entry, so an
            // entry inserted under the same key in the meantime survives.
            entries.remove(e.getKey(), entry);
        }
    }

    private void closeQuietly(Client client) {
        if (client == null) {
            return;
        }
        try {
            client.closeQuietly();
        } catch (Exception e) {
            log.warn("关闭连接器客户端失败", e);
        }
    }

    /** 适配器内部客户端的可复用契约：能报活性、能关闭。 */
    public interface Client {
        boolean alive();

        void closeQuietly();
    }

    private static final class Entry {
        Client client;
        /**
         * Both timestamps start when the entry is built. acquire resets createdAt after each
         * rebuild, so hardExpired measures the age of the current client.
         */
        long createdAt = System.currentTimeMillis();
        /** 最近一次被取用的时间，用于空闲回收 */
        long touchedAt = System.currentTimeMillis();
        boolean retired;

        /** 创建后超过硬上限 {@code ttlMs}。 */
        boolean hardExpired(long ttlMs) {
            return System.currentTimeMillis() - createdAt > ttlMs;
        }

        /** 超过 {@code idleMs} 未被取用（空闲回收）。 */
        boolean idleExpired(long idleMs) {
            return System.currentTimeMillis() - touchedAt > idleMs;
        }
    }
}
