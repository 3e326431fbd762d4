// Stand-in for agents-flex: an image generation model.
package com.agentsflex.core.image;

public interface ImageModel {

    ImageResponse generate(GenerateImageRequest request);
}
