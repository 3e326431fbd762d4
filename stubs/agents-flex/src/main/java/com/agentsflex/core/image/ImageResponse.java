// Stand-in for agents-flex: the images a model returned, or its error.
package com.agentsflex.core.image;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ImageResponse {
    private List<Image> images = new ArrayList<>();
    private boolean error;
    private String errorMessage;

    public static ImageResponse error(String message) {
        ImageResponse response = new ImageResponse();
        response.setError(true);
        response.setErrorMessage(message);
        return response;
    }
}
