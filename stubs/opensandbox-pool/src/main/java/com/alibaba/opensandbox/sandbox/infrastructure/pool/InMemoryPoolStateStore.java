// Stand-in (stubs/opensandbox-pool) for the SDK's in-memory pool state store: per pool, the ids of
// the idle sandboxes, oldest first, with the time each became idle. State ends with the process.
package com.alibaba.opensandbox.sandbox.infrastructure.pool;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryPoolStateStore {

    private record IdleEntry(UUID sandboxId, Instant idleSince) {
    }

    private final Map<String, Deque<IdleEntry>> idle = new ConcurrentHashMap<>();

    private Deque<IdleEntry> of(String poolName) {
        return idle.computeIfAbsent(poolName, k -> new ArrayDeque<>());
    }

    public void putIdle(String poolName, UUID sandboxId) {
        Deque<IdleEntry> q = of(poolName);
        synchronized (q) {
            q.addLast(new IdleEntry(sandboxId, Instant.now()));
        }
    }

    /** Takes the oldest idle sandbox id, or null when none waits. */
    public UUID tryTakeIdle(String poolName) {
        Deque<IdleEntry> q = of(poolName);
        synchronized (q) {
            IdleEntry e = q.pollFirst();
            return e == null ? null : e.sandboxId();
        }
    }

    /** Removes and returns the ids that have been idle since before the cutoff. */
    public List<UUID> removeIdleSince(String poolName, Instant cutoff) {
        Deque<IdleEntry> q = of(poolName);
        List<UUID> expired = new ArrayList<>();
        synchronized (q) {
            q.removeIf(e -> {
                boolean old = e.idleSince().isBefore(cutoff);
                if (old) expired.add(e.sandboxId());
                return old;
            });
        }
        return expired;
    }

    public int idleCount(String poolName) {
        Deque<IdleEntry> q = of(poolName);
        synchronized (q) {
            return q.size();
        }
    }

    /** Removes and returns every idle id of the pool. */
    public List<UUID> drain(String poolName) {
        Deque<IdleEntry> q = of(poolName);
        synchronized (q) {
            List<UUID> all = q.stream().map(IdleEntry::sandboxId).toList();
            q.clear();
            return all;
        }
    }
}
