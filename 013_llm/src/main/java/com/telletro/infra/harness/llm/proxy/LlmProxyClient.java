/*
 * Plain OpenAI-compatible chat call to one configured provider: POSTs the request body to
 * {baseUrl}/chat/completions with the provider's key and timeout and returns the response body.
 * A non-2xx answer throws "上游API错误 {status} - {reason}: {body}"; a failed connection throws
 * "上游API连接失败: ...".
 */
package com.telletro.infra.harness.llm.proxy;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpStatus;

import com.telletro.infra.harness.llm.entity.LlmModelProviderEntity;

import org.springframework.stereotype.Component;

@Component
public class LlmProxyClient {

    public String proxyChatCompletion(String requestJson, LlmModelProviderEntity provider) {
        String base = StrUtil.removeSuffix(provider.getBaseUrl().trim(), "/");
        // The timeout is in seconds: a null, zero or negative value falls back to 60. For example,
        // 30 gives 30000 ms.
        int timeoutMs = (provider.getTimeout() != null && provider.getTimeout() > 0 ? provider.getTimeout() : 60) * 1000;
        HttpRequest request = HttpRequest.post(base + "/chat/completions")
                .timeout(timeoutMs)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .body(requestJson);
        // A blank key sends no Authorization header at all instead of an empty bearer token.
        if (StrUtil.isNotBlank(provider.getApiKey())) {
            request.header("Authorization", "Bearer " + provider.getApiKey().trim());
        }
        try (HttpResponse response = request.execute()) {
            int status = response.getStatus();
            String body = response.body();
            // Only 200 through 299 pass, so a 3xx answer also counts as an upstream error.
            if (status < HttpStatus.HTTP_OK || status >= HttpStatus.HTTP_MULT_CHOICE) {
                throw new RuntimeException("上游API错误 " + status + " - " + reason(status) + ": " + body);
            }
            return body;
        } catch (cn.hutool.http.HttpException e) {
            throw new RuntimeException("上游API连接失败: " + e.getMessage(), e);
        }
    }

    private static String reason(int status) {
        // Codes Spring does not know, such as 599, get "Unknown" as their reason.
        org.springframework.http.HttpStatus known = org.springframework.http.HttpStatus.resolve(status);
        return known != null ? known.getReasonPhrase() : "Unknown";
    }
}
