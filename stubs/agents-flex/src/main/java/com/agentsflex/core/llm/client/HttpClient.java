// Stand-in for agents-flex: the OkHttp-backed HTTP client that models send their calls through.
package com.agentsflex.core.llm.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient okHttpClient;

    public HttpClient() {
        this(new OkHttpClient());
    }

    public HttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    /** POSTs a JSON payload and answers the response body, whatever the status. */
    public String post(String url, Map<String, String> headers, String payload) {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(payload, JSON));
        if (headers != null) {
            headers.forEach(builder::header);
        }
        try (Response response = okHttpClient.newCall(builder.build()).execute()) {
            return response.body() == null ? null : response.body().string();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
