// Stand-in (stubs/opensandbox-pool) for the SDK's host-path volume source, which the served SDK
// 1.0.0 lacks: a directory on the machine that runs the sandboxes.
package com.alibaba.opensandbox.sandbox.domain.models.sandboxes;

public final class Host {

    private final String path;

    private Host(String path) {
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("Host path cannot be blank");
        }
        this.path = path;
    }

    public static Host of(String path) {
        return new Host(path);
    }

    public String getPath() {
        return path;
    }
}
