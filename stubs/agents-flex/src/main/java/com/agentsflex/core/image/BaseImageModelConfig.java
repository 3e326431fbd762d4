// Stand-in for agents-flex: settings shared by the image models. The endpoint (an OpenAI-style images API base,
// e.g. http://127.0.0.1:8090/v1) comes from the system property agentsflex.image.endpoint.
package com.agentsflex.core.image;

import lombok.Data;

@Data
public class BaseImageModelConfig {
    private String endpoint = System.getProperty("agentsflex.image.endpoint", "http://127.0.0.1:8090/v1");
    private String apiKey;
    private String model;

    protected BaseImageModelConfig(String defaultModel) {
        this.model = defaultModel;
    }
}
