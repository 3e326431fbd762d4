// Stand-in (stubs/opensandbox-pool) for the SDK's pool acquire policy: what acquire does when no
// idle sandbox is waiting.
package com.alibaba.opensandbox.sandbox.domain.pool;

public enum AcquirePolicy {
    /** Fail at once with POOL_EMPTY. */
    FAIL_FAST,
    /** Create a sandbox from the pool's creation spec and hand it out. */
    DIRECT_CREATE
}
