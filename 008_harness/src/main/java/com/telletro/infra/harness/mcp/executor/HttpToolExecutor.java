/*
 * Runs a tool of type "HTTP" by sending one request to the tool's endpointUrl through a
 * RestTemplate held for the life of this bean. The method defaults to POST. A GET sends every
 * argument as a query parameter, and any other method sends the arguments as a JSON body. The
 * response becomes a parsed JSON value when possible, raw text otherwise, or null when blank.
 * Every failure, including non-2xx statuses that RestTemplate raises as exceptions, is rethrown as
 * a RuntimeException.
 */
package com.telletro.infra.harness.mcp.executor;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.mcp.entity.McpToolEntity;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * HTTP 协议工具执行器
 * <p>
 * 通过 REST API 调用外部工具：
 * - 请求方法由 endpointMethod 指定，默认 POST
 * - 支持自定义请求头（endpointHeaders）
 * - arguments 自动转为 query 参数（GET）或 JSON Body（其他方法）
 */
@Slf4j
@Component
public class HttpToolExecutor implements McpToolExecutor {

    private final RestTemplate restTemplate = new RestTemplate();

    @Override
    public String getType() {
        return "HTTP";
    }

    @Override
    public Object execute(McpToolEntity tool, Map<String, Object> arguments) {
        String url = tool.getEndpointUrl();
        if (StrUtil.isBlank(url)) {
            throw new IllegalArgumentException("HTTP 工具缺少 endpointUrl 配置");
        }

        // The method is upper-cased, so a stored "get" is treated the same as "GET".
        String method = StrUtil.blankToDefault(tool.getEndpointMethod(), "POST").toUpperCase();

        // 构建请求头
        HttpHeaders headers = new HttpHeaders();
        // Set before the custom headers, so a Content-Type entry in endpointHeaders replaces it,
        // because set overwrites.
        headers.set("Content-Type", "application/json");

        // endpointHeaders must be a JSON object such as {"X-Trace": "1"}, and each value is sent
        // as a string.
        if (StrUtil.isNotBlank(tool.getEndpointHeaders())) {
            try {
                JSONObject headerJson = JSONUtil.parseObj(tool.getEndpointHeaders());
                for (String key : headerJson.keySet()) {
                    headers.set(key, headerJson.getStr(key));
                }
            } catch (Exception e) {
                // If the header JSON cannot be parsed, only a warning is logged and the request
                // still goes out with the default Content-Type.
                log.warn("解析 endpointHeaders 失败，忽略自定义头: {}", e.getMessage());
            }
        }

        try {
            ResponseEntity<String> response;

            if ("GET".equals(method)) {
                // GET 请求：将 arguments 转为 URL 查询参数
                UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
                if (arguments != null) {
                    // Null argument values become empty strings, so {q: null} is sent as ?q=.
                    arguments.forEach((k, v) -> builder.queryParam(k, v != null ? v.toString() : ""));
                }
                HttpEntity<Void> entity = new HttpEntity<>(headers);
                response = restTemplate.exchange(builder.build().encode().toUri(), HttpMethod.GET, entity, String.class);
            } else {
                // 非 GET 请求：arguments 转为 JSON Body
                String body = arguments != null ? JSONUtil.toJsonStr(arguments) : "{}";
                // A null arguments map is sent as the body "{}".
                HttpEntity<String> entity = new HttpEntity<>(body, headers);
                response = restTemplate.exchange(url, HttpMethod.valueOf(method), entity, String.class);
            }

            String responseBody = response.getBody();
            log.info("HTTP工具调用完成: toolCode={}, status={}, body={}",
                    tool.getToolCode(), response.getStatusCode(), responseBody);

            // Here the double negation means "blank": an empty or whitespace-only body returns
            // null.
            if (!StrUtil.isNotBlank(responseBody)) {
                return null;
            }

            // 尝试将响应解析为 JSON 对象返回
            try {
                // JSONUtil.parse may yield an object or an array, so callers receive either one.
                return JSONUtil.parse(responseBody);
            } catch (Exception e) {
                // 非 JSON 响应直接返回文本
                return responseBody;
            }

        } catch (Exception e) {
            // Errors from building the URL, sending the request or reading the response all end
            // here; the blank-URL check above runs before the try block and is not wrapped.
            log.error("HTTP工具调用异常: toolCode={}", tool.getToolCode(), e);
            throw new RuntimeException("HTTP 工具调用失败: " + e.getMessage(), e);
        }
    }
}
