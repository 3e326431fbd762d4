// Stand-in (stubs/opensandbox-pool) for the SDK's sandbox pool, which the served SDK 1.0.0 lacks.
// A small working pool over the served SDK: start() launches a reconciler that keeps maxIdle idle
// sandboxes warm (created from the creation spec, each ready within warmupReadyTimeout) and kills
// those idle longer than idleTimeout; acquire() hands out the oldest idle one, or on an empty pool
// creates one (DIRECT_CREATE) or fails with POOL_EMPTY (FAIL_FAST); shutdown() stops the reconciler
// and kills the idle sandboxes. Idle ids live in the state store; a handed-out sandbox is the
// caller's. The 1.0.0 create request has no volumes field, so each volume travels as sandbox
// metadata "opensandbox.volume.<name>" = "<host path>|<mount path>|rw or ro" (the OpenSandbox
// stand-in server in stubs/opensandbox-server mounts it from there).
package com.alibaba.opensandbox.sandbox.pool;

import com.alibaba.opensandbox.sandbox.Sandbox;
import com.alibaba.opensandbox.sandbox.SandboxManager;
import com.alibaba.opensandbox.sandbox.config.ConnectionConfig;
import com.alibaba.opensandbox.sandbox.domain.exceptions.SandboxError;
import com.alibaba.opensandbox.sandbox.domain.exceptions.SandboxException;
import com.alibaba.opensandbox.sandbox.domain.models.sandboxes.Volume;
import com.alibaba.opensandbox.sandbox.domain.pool.AcquirePolicy;
import com.alibaba.opensandbox.sandbox.domain.pool.PoolCreationSpec;
import com.alibaba.opensandbox.sandbox.infrastructure.pool.InMemoryPoolStateStore;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SandboxPool {

    public static final String VOLUME_METADATA_PREFIX = "opensandbox.volume.";
    public static final String POOL_EMPTY = "POOL_EMPTY";

    private static final Logger log = LoggerFactory.getLogger(SandboxPool.class);
    /** Pooled sandboxes live long; whoever acquires one renews it as needed. */
    private static final Duration SANDBOX_TIMEOUT = Duration.ofHours(24);
    private static final long RECONCILE_INTERVAL_SECONDS = 5;

    private final String poolName;
    private final int maxIdle;
    private final Duration idleTimeout;
    private final Duration warmupReadyTimeout;
    private final InMemoryPoolStateStore stateStore;
    private final ConnectionConfig connectionConfig;
    private final PoolCreationSpec creationSpec;

    private volatile boolean running;
    private ScheduledExecutorService reconciler;
    private SandboxManager manager;

    private SandboxPool(Builder b) {
        this.poolName = b.poolName;
        this.maxIdle = b.maxIdle;
        this.idleTimeout = b.idleTimeout;
        this.warmupReadyTimeout = b.warmupReadyTimeout;
        this.stateStore = b.stateStore;
        this.connectionConfig = b.connectionConfig;
        this.creationSpec = b.creationSpec;
    }

    public static Builder builder() {
        return new Builder();
    }

    public synchronized void start() {
        if (running) return;
        manager = SandboxManager.builder().connectionConfig(connectionConfig).build();
        reconciler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sandbox-pool-" + poolName);
            t.setDaemon(true);
            return t;
        });
        running = true;
        reconciler.scheduleWithFixedDelay(this::reconcile, 0, RECONCILE_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /** Hands out an idle sandbox; with none idle, creates one (DIRECT_CREATE) or fails (FAIL_FAST). */
    public Sandbox acquire(Duration timeout, AcquirePolicy policy) {
        if (!running) throw new IllegalStateException("Sandbox pool " + poolName + " is not running");
        try {
            UUID id;
            while ((id = stateStore.tryTakeIdle(poolName)) != null) {
                try {
                    return Sandbox.connector().sandboxId(id).connectionConfig(connectionConfig).connect();
                } catch (SandboxException e) {
                    log.warn("Idle sandbox {} of pool {} is gone: {}", id, poolName, e.getMessage());
                    kill(id);
                }
            }
            if (policy == AcquirePolicy.FAIL_FAST) {
                String message = "Sandbox pool " + poolName + " has no idle sandbox";
                throw new SandboxException(message, null, new SandboxError(POOL_EMPTY, message));
            }
            return create(timeout);
        } finally {
            replenishSoon();
        }
    }

    public void shutdown(boolean graceful) {
        synchronized (this) {
            if (!running) return;
            running = false;
        }
        reconciler.shutdown();
        try {
            if (!graceful || !reconciler.awaitTermination(warmupReadyTimeout.toMillis(), TimeUnit.MILLISECONDS)) {
                reconciler.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        stateStore.drain(poolName).forEach(this::kill);
        manager.close();
    }

    private void replenishSoon() {
        try {
            if (running) reconciler.execute(this::reconcile);
        } catch (RejectedExecutionException ignored) {
            // shut down meanwhile
        }
    }

    private void reconcile() {
        try {
            for (UUID id : stateStore.removeIdleSince(poolName, Instant.now().minus(idleTimeout))) {
                kill(id);
            }
            while (running && stateStore.idleCount(poolName) < maxIdle) {
                Sandbox sandbox = create(warmupReadyTimeout);
                stateStore.putIdle(poolName, sandbox.getId());
                sandbox.close();
            }
        } catch (Exception e) {
            log.warn("Sandbox pool {} could not refill: {}", poolName, e.getMessage());
        }
    }

    private Sandbox create(Duration readyTimeout) {
        Map<String, String> metadata = new LinkedHashMap<>();
        for (Volume v : creationSpec.getVolumes()) {
            metadata.put(VOLUME_METADATA_PREFIX + v.getName(),
                    v.getHost().getPath() + "|" + v.getMountPath() + "|" + (v.isReadOnly() ? "ro" : "rw"));
        }
        return Sandbox.builder()
                .image(creationSpec.getImage())
                .metadata(metadata)
                .timeout(SANDBOX_TIMEOUT)
                .readyTimeout(readyTimeout)
                .connectionConfig(connectionConfig)
                .build();
    }

    private void kill(UUID id) {
        try {
            manager.killSandbox(id);
        } catch (Exception e) {
            log.warn("Could not kill sandbox {} of pool {}: {}", id, poolName, e.getMessage());
        }
    }

    public static final class Builder {
        private String poolName;
        private int maxIdle;
        private Duration idleTimeout;
        private Duration warmupReadyTimeout;
        private InMemoryPoolStateStore stateStore;
        private ConnectionConfig connectionConfig;
        private PoolCreationSpec creationSpec;

        public Builder poolName(String poolName) {
            this.poolName = poolName;
            return this;
        }

        public Builder maxIdle(int maxIdle) {
            this.maxIdle = maxIdle;
            return this;
        }

        public Builder idleTimeout(Duration idleTimeout) {
            this.idleTimeout = idleTimeout;
            return this;
        }

        public Builder warmupReadyTimeout(Duration warmupReadyTimeout) {
            this.warmupReadyTimeout = warmupReadyTimeout;
            return this;
        }

        public Builder stateStore(InMemoryPoolStateStore stateStore) {
            this.stateStore = stateStore;
            return this;
        }

        public Builder connectionConfig(ConnectionConfig connectionConfig) {
            this.connectionConfig = connectionConfig;
            return this;
        }

        public Builder creationSpec(PoolCreationSpec creationSpec) {
            this.creationSpec = creationSpec;
            return this;
        }

        public SandboxPool build() {
            if (poolName == null || poolName.isBlank()) throw new IllegalArgumentException("poolName must be specified");
            if (maxIdle < 0) throw new IllegalArgumentException("maxIdle must not be negative");
            if (idleTimeout == null || warmupReadyTimeout == null) {
                throw new IllegalArgumentException("idleTimeout and warmupReadyTimeout must be specified");
            }
            if (stateStore == null || connectionConfig == null || creationSpec == null) {
                throw new IllegalArgumentException("stateStore, connectionConfig and creationSpec must be specified");
            }
            return new SandboxPool(this);
        }
    }
}
