// Stand-in for agents-flex: an image model speaking the OpenAI-style POST {endpoint}/images/generations.
package com.agentsflex.core.image;

import com.agentsflex.core.llm.client.HttpClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseImageModel<C extends BaseImageModelConfig> implements ImageModel {

    private static final ObjectMapper JSON = new ObjectMapper();

    protected final C config;
    private HttpClient httpClient = new HttpClient();

    protected BaseImageModel(C config) {
        this.config = config;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public ImageResponse generate(GenerateImageRequest request) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", config.getModel());
        body.put("prompt", request.getPrompt());
        body.put("negative_prompt", request.getNegativePrompt());
        body.put("n", request.getN());
        body.put("size", request.getSize());
        body.put("watermark", request.isWatermark());
        body.put("response_format", "b64_json");
        try {
            String text = httpClient.post(config.getEndpoint() + "/images/generations",
                    Map.of("Authorization", "Bearer " + config.getApiKey()), JSON.writeValueAsString(body));
            JsonNode root = JSON.readTree(text == null ? "{}" : text);
            if (root.hasNonNull("error")) {
                JsonNode error = root.get("error");
                return ImageResponse.error(error.isTextual() ? error.asText() : error.path("message").asText(error.toString()));
            }
            ImageResponse response = new ImageResponse();
            for (JsonNode item : root.path("data")) {
                response.getImages().add(item.hasNonNull("b64_json")
                        ? Image.ofBytes(Base64.getDecoder().decode(item.get("b64_json").asText()))
                        : Image.ofUrl(item.path("url").asText()));
            }
            return response;
        } catch (Exception e) {
            return ImageResponse.error(e.getMessage());
        }
    }
}
