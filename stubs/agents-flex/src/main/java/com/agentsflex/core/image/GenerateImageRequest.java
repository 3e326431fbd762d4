// Stand-in for agents-flex: a request for generated images (prompt, size, count, watermark).
package com.agentsflex.core.image;

import lombok.Data;

@Data
public class GenerateImageRequest {
    private String prompt;
    private String negativePrompt;
    private Integer n;
    private Integer width;
    private Integer height;
    private boolean watermark;

    public void setSize(Integer width, Integer height) {
        this.width = width;
        this.height = height;
    }

    /** "WxH", or null when no size was set. */
    public String getSize() {
        return width == null || height == null ? null : width + "x" + height;
    }
}
