// Stand-in for agents-flex: one generated image, held as bytes or as a URL to fetch.
package com.agentsflex.core.image;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import lombok.Data;

@Data
public class Image {
    private String url;
    private byte[] bytes;

    public static Image ofUrl(String url) {
        Image image = new Image();
        image.setUrl(url);
        return image;
    }

    public static Image ofBytes(byte[] bytes) {
        Image image = new Image();
        image.setBytes(bytes);
        return image;
    }

    public byte[] readBytes() {
        if (bytes != null) {
            return bytes;
        }
        try {
            HttpResponse<byte[]> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() / 100 != 2) {
                throw new IOException("HTTP " + response.statusCode() + " for " + url);
            }
            return response.body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public void writeToFile(File file) {
        try {
            Files.write(file.toPath(), readBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
