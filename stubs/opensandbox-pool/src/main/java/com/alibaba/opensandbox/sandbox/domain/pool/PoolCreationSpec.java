// Stand-in (stubs/opensandbox-pool) for the SDK's pool creation template: the image every pooled
// sandbox starts from and the volumes it mounts.
package com.alibaba.opensandbox.sandbox.domain.pool;

import com.alibaba.opensandbox.sandbox.domain.models.sandboxes.Volume;

import java.util.List;

public final class PoolCreationSpec {

    private final String image;
    private final List<Volume> volumes;

    private PoolCreationSpec(String image, List<Volume> volumes) {
        this.image = image;
        this.volumes = volumes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getImage() {
        return image;
    }

    public List<Volume> getVolumes() {
        return volumes;
    }

    public static final class Builder {
        private String image;
        private List<Volume> volumes = List.of();

        public Builder image(String image) {
            this.image = image;
            return this;
        }

        public Builder volumes(List<Volume> volumes) {
            this.volumes = volumes == null ? List.of() : List.copyOf(volumes);
            return this;
        }

        public PoolCreationSpec build() {
            if (image == null || image.isBlank()) {
                throw new IllegalArgumentException("PoolCreationSpec image must be specified");
            }
            return new PoolCreationSpec(image, volumes);
        }
    }
}
