// Stand-in (stubs/opensandbox-pool) for the SDK's volume mount, which the served SDK 1.0.0 lacks:
// a named host directory mounted at a path inside the sandbox.
package com.alibaba.opensandbox.sandbox.domain.models.sandboxes;

public final class Volume {

    private final String name;
    private final Host host;
    private final String mountPath;
    private final boolean readOnly;

    private Volume(Builder b) {
        this.name = b.name;
        this.host = b.host;
        this.mountPath = b.mountPath;
        this.readOnly = b.readOnly;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public Host getHost() {
        return host;
    }

    public String getMountPath() {
        return mountPath;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public static final class Builder {
        private String name;
        private Host host;
        private String mountPath;
        private boolean readOnly;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder host(Host host) {
            this.host = host;
            return this;
        }

        public Builder mountPath(String mountPath) {
            this.mountPath = mountPath;
            return this;
        }

        public Builder readOnly(boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        public Volume build() {
            if (name == null || name.isBlank()) throw new IllegalArgumentException("Volume name cannot be blank");
            if (host == null) throw new IllegalArgumentException("Volume host must be specified");
            if (mountPath == null || !mountPath.startsWith("/")) {
                throw new IllegalArgumentException("Volume mountPath must be an absolute path");
            }
            return new Volume(this);
        }
    }
}
