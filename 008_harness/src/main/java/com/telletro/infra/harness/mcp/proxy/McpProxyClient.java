/*
 * Relays JSON-RPC calls to a remote MCP server over one of two transports, chosen once at
 * construction. In plain POST mode the reply comes back as either a JSON body or an event-stream
 * body. In SSE mode a long-lived GET stream first yields an "endpoint" event that gives the POST
 * target, and every later event is queued as a reply. All public calls go through sendRequest,
 * which picks the transport, and the replies are unwrapped by parseJsonRpcResponse or
 * parseSseResponseBody. initialize must come first: in SSE mode it opens the stream and sets
 * messageEndpointUrl, without which every request throws, and in HTTP mode its reply may supply
 * the Mcp-Session-Id reused afterwards.
 */
package com.telletro.infra.harness.mcp.proxy;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * 远程 MCP 服务代理客户端
 *
 * <p>支持两种传输方式：
 * <ul>
 *   <li><b>Streamable HTTP</b> — JSON-RPC over HTTP POST，Accept: application/json, text/event-stream</li>
 *   <li><b>SSE</b> — 标准 HTTP SSE 协议（GET 建立流 + POST 发送请求 + 异步接收响应）</li>
 * </ul>
 */
@Slf4j
public class McpProxyClient implements AutoCloseable {

    /**
     * Target of every HTTP POST and of the SSE GET, and the base URI against which a relative SSE
     * endpoint is resolved.
     */
    private final String baseUrl;
    /**
     * Parsed once in the constructor and copied onto every outgoing request in both modes; it is
     * an empty map when the headers JSON is blank or unparsable.
     */
    private final Map<String, String> customHeaders;
    /**
     * True only when proxyType equals "SSE" ignoring case; any other value, including null,
     * selects the HTTP path.
     */
    private final boolean sseTransport;
    private final RestTemplate restTemplate;
    /**
     * Used only on the HTTP path; it is replaced by every non-blank Mcp-Session-Id response header
     * and sent back on later requests and notifications.
     */
    private String sessionId;

    // ---- SSE 连接状态 ----
    private HttpClient sseHttpClient;       // SSE 长连接专用
    private HttpClient ssePostHttpClient;    // SSE POST 请求专用
    /**
     * Virtual thread that owns the SSE response stream; it is the only producer for
     * sseMessageQueue and endpointFuture.
     */
    private Thread sseReaderThread;
    /**
     * Absolute POST URL built from the endpoint event; it stays null until connectSse succeeds.
     */
    private String messageEndpointUrl;
    /**
     * Unbounded queue holding the data of every non-endpoint event; sendSseRequest takes the first
     * element whose id matches its request as the reply and skips the others.
     */
    private final BlockingQueue<String> sseMessageQueue = new LinkedBlockingQueue<>();
    /**
     * Completed at most once: the first endpoint event wins, and later complete calls do nothing,
     * as does the failure that close applies to an already completed future.
     */
    private volatile CompletableFuture<String> endpointFuture = new CompletableFuture<>();
    /**
     * Set only after the endpoint URL is resolved, so a true value guarantees that
     * messageEndpointUrl is non-null until close clears it.
     */
    private volatile boolean sseConnected = false;
    /**
     * Mirrors whether the reader thread is still running, so a request can fail fast instead of
     * waiting out its poll timeout.
     */
    private volatile boolean sseReaderAlive = false;
    /**
     * Starts at 1 and advances on every SSE send, including notifications, which never carry the
     * id.
     */
    private final AtomicLong sseRequestIdCounter = new AtomicLong(1);

    /**
     * Defaults to the HTTP transport.
     */
    public McpProxyClient(String baseUrl, String headersJson) {
        this(baseUrl, headersJson, "HTTP");
    }

    /**
     * Performs no network I/O; connections happen only in initialize or the first request.
     */
    public McpProxyClient(String baseUrl, String headersJson, String proxyType) {
        this.baseUrl = baseUrl;
        this.customHeaders = parseHeaders(headersJson);
        this.sseTransport = "SSE".equalsIgnoreCase(proxyType);
        this.restTemplate = new RestTemplate();
    }

    // ==================== 公共 API ====================

    public JSONObject initialize() {
        // The SSE stream has to be open and the endpoint known before the initialize request,
        // because sendSseRequest rejects calls while sseConnected is false.
        if (sseTransport) {
            connectSse();
        }

        JSONObject params = new JSONObject();
        params.set("protocolVersion", "2024-11-05");
        params.set("capabilities", new JSONObject());
        JSONObject clientInfo = new JSONObject();
        clientInfo.set("name", "Telletro MCP Proxy");
        clientInfo.set("version", "1.0.0");
        params.set("clientInfo", clientInfo);

        // Returns the server's result object, or null when HTTP mode gets a blank body; a JSON-RPC
        // error throws instead.
        JSONObject result = sendRequest("initialize", params);

        // A failed initialized notification is swallowed, so initialize still returns the
        // handshake result.
        try {
            sendNotification("notifications/initialized", new JSONObject());
        } catch (Exception e) {
            log.debug("发送 initialized 通知失败（可忽略）: {}", e.getMessage());
        }

        return result;
    }

    /**
     * A null result or a missing "tools" key yields an empty list, never null.
     */
    public List<RemoteToolInfo> listTools() {
        JSONObject result = sendRequest("tools/list", new JSONObject());
        List<RemoteToolInfo> tools = new ArrayList<>();

        if (result != null && result.containsKey("tools")) {
            JSONArray toolsArray = result.getJSONArray("tools");
            if (toolsArray != null) {
                for (int i = 0; i < toolsArray.size(); i++) {
                    JSONObject toolJson = toolsArray.getJSONObject(i);
                    RemoteToolInfo info = new RemoteToolInfo();
                    info.setName(toolJson.getStr("name"));
                    info.setDescription(toolJson.getStr("description"));
                    // Keeps the schema as the raw JSONObject without validating it.
                    info.setInputSchema(toolJson.getJSONObject("inputSchema"));
                    tools.add(info);
                }
            }
        }
        return tools;
    }

    public Object callTool(String toolName, Map<String, Object> arguments) {
        JSONObject params = new JSONObject();
        params.set("name", toolName);
        // Null arguments are sent as an empty JSON object so that the "arguments" field is always
        // present.
        params.set("arguments", arguments != null ? arguments : new JSONObject());

        JSONObject result = sendRequest("tools/call", params);

        // Only the first content item whose type is "text" is used; its text is returned as a
        // parsed JSON value when JSONUtil.parse succeeds, and as the raw string when parsing
        // throws.
        if (result != null && result.containsKey("content")) {
            JSONArray contentArray = result.getJSONArray("content");
            if (contentArray != null && !contentArray.isEmpty()) {
                for (int i = 0; i < contentArray.size(); i++) {
                    JSONObject content = contentArray.getJSONObject(i);
                    if ("text".equals(content.getStr("type"))) {
                        String text = content.getStr("text");
                        try {
                            return JSONUtil.parse(text);
                        } catch (Exception e) {
                            return text;
                        }
                    }
                }
            }
        }
        // Reached when no text item exists; the whole result object is returned, or null when the
        // result was null.
        return result;
    }

    /**
     * Fails endpointFuture so that a connectSse blocked waiting for the endpoint stops waiting,
     * and interrupts the reader thread.
     */
    @Override
    public void close() {
        sseConnected = false;
        if (sseReaderThread != null) {
            sseReaderThread.interrupt();
        }
        endpointFuture.completeExceptionally(new RuntimeException("Client closed"));
        if (sseHttpClient != null) {
            sseHttpClient.shutdownNow();
        }
        if (ssePostHttpClient != null) {
            ssePostHttpClient.shutdownNow();
        }
    }

    // ==================== SSE 连接 ====================

    private void connectSse() {
        // Makes repeated initialize calls reuse an established stream instead of opening a second
        // one.
        if (sseConnected) return;
        endpointFuture = new CompletableFuture<>();

        try {
            // The GET stream stays open for the client's lifetime, and POSTs go through the
            // separate ssePostHttpClient.
            sseHttpClient = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();

            // POST 请求用独立的 HttpClient
            ssePostHttpClient = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();

            HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl))
                    .timeout(Duration.ofSeconds(30))
                    .header("Accept", "text/event-stream")
                    .GET();

            for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
                reqBuilder.header(entry.getKey(), entry.getValue());
            }

            // send returns once the response headers arrive; the body is consumed incrementally by
            // the reader thread below.
            HttpResponse<InputStream> response = sseHttpClient.send(
                    reqBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());

            // Any status other than 200 aborts here and is rewrapped by the generic catch at the
            // end.
            if (response.statusCode() != 200) {
                response.body().close();
                throw new RuntimeException("SSE 连接失败: HTTP " + response.statusCode());
            }

            // Set before the thread starts, so the flag never reads false between a successful
            // connect and the reader's first line.
            sseReaderAlive = true;
            // Implements SSE framing: "event:" sets the type, "data:" lines accumulate joined by
            // newlines, and a blank line dispatches the event and resets the type to "message".
            // For example, "event: endpoint", "data: /messages" and a blank line give
            // dispatchSseEvent("endpoint", "/messages"). Other lines, such as id: or comments, are
            // ignored.
            sseReaderThread = Thread.ofVirtual().name("mcp-sse-reader").start(() -> {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {

                    String line;
                    String currentEventType = "message";
                    StringBuilder dataBuffer = new StringBuilder();

                    while ((line = reader.readLine()) != null) {
                        log.debug("SSE RAW: [{}]", line);

                        if (line.startsWith("event:")) {
                            currentEventType = line.substring(6).trim();
                        } else if (line.isEmpty()) {
                            // 空行 = 事件结束，分发消息
                            if (dataBuffer.length() > 0) {
                                String data = dataBuffer.toString();
                                dataBuffer.setLength(0);
                                dispatchSseEvent(currentEventType, data);
                            }
                            currentEventType = "message";
                        } else if (line.startsWith("data:")) {
                            if (dataBuffer.length() > 0) {
                                dataBuffer.append("\n");
                            }
                            // Trimming removes the optional space after the colon and any trailing
                            // whitespace; leading spaces in the payload are lost as well.
                            dataBuffer.append(line.substring(5).trim());
                        }
                    }

                    // 流结束时处理残留数据
                    if (dataBuffer.length() > 0) {
                        dispatchSseEvent(currentEventType, dataBuffer.toString());
                    }

                } catch (Exception e) {
                    log.warn("SSE 读取线程异常退出: {}", e.getMessage(), e);
                    // A reader failure before the endpoint arrives fails the future, so connectSse
                    // ends at once instead of waiting the full 15 seconds; a normal end of stream
                    // does not, and connectSse then waits until it times out.
                    if (!endpointFuture.isDone()) {
                        endpointFuture.completeExceptionally(e);
                    }
                } finally {
                    // Runs on every exit path, so sendSseRequest detects a dead stream.
                    sseReaderAlive = false;
                    log.info("SSE 读取线程已退出");
                }
            });

            // 等待 endpoint 事件
            String endpoint = endpointFuture.get(15, TimeUnit.SECONDS);

            if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
                URI baseUri = URI.create(baseUrl);
                messageEndpointUrl = baseUri.resolve(endpoint).toString();
            } else {
                messageEndpointUrl = endpoint;
            }

            sseConnected = true;
            log.info("SSE 连接成功，消息端点: {}", messageEndpointUrl);

        } catch (TimeoutException e) {
            throw new RuntimeException("SSE 连接超时：未能获取消息端点", e);
        } catch (Exception e) {
            throw new RuntimeException("SSE 连接失败: " + e.getMessage(), e);
        } finally {
            if (!sseConnected) {
                close();
            }
        }
    }

    /**
     * 分发 SSE 事件到对应处理器
     */
    private void dispatchSseEvent(String eventType, String data) {
        // Events without data are dropped, so they never occupy a reply slot in the queue.
        if (data.isEmpty()) return;

        log.debug("SSE DISPATCH: event={}, data={}", eventType, data);

        // Every event type other than "endpoint" is queued, including server notifications, which
        // sendSseRequest skips while waiting for a reply.
        if ("endpoint".equals(eventType)) {
            endpointFuture.complete(data);
        } else {
            try {
                sseMessageQueue.put(data);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the reader loop's caller can observe it.
                Thread.currentThread().interrupt();
                log.warn("SSE 消息入队被中断");
            }
        }
    }

    // ==================== SSE 协议 ====================

    private JSONObject sendSseRequest(String method, JSONObject params) {
        // Requires a successful connectSse; close clears sseConnected, so a closed client always
        // fails here.
        if (!sseConnected || messageEndpointUrl == null) {
            throw new RuntimeException("SSE 连接未建立");
        }

        if (!sseReaderAlive) {
            throw new RuntimeException("SSE 读取线程已断开，无法发送请求");
        }

        // Notifications are recognised solely by the method prefix and are sent without an id.
        boolean isNotification = method.startsWith("notifications/");
        long requestId = sseRequestIdCounter.getAndIncrement();

        JSONObject requestBody = new JSONObject();
        requestBody.set("jsonrpc", "2.0");
        requestBody.set("method", method);
        requestBody.set("params", params);
        if (!isNotification) {
            requestBody.set("id", requestId);
        }

        log.info("SSE POST: method={}, id={}, url={}", method, requestId, messageEndpointUrl);
        log.debug("SSE POST body: {}", requestBody);

        try {
            // 清空队列中的旧消息（notification 不需要等待响应，也不 drain）
            if (!isNotification) {
                // Discards everything queued before this request, so only a message arriving after
                // the drain can become the reply.
                drainNotifications();
            }

            HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(messageEndpointUrl))
                    .timeout(Duration.ofSeconds(120))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString(), StandardCharsets.UTF_8));

            for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
                reqBuilder.header(entry.getKey(), entry.getValue());
            }

            HttpResponse<String> postResponse = ssePostHttpClient.send(
                    reqBuilder.build(), HttpResponse.BodyHandlers.ofString());

            log.debug("SSE POST response: status={}", postResponse.statusCode());

            // 200 and 202 are both accepted, and the POST body is otherwise ignored because the
            // real reply arrives on the stream.
            if (postResponse.statusCode() != 200 && postResponse.statusCode() != 202) {
                throw new RuntimeException("SSE POST 失败: HTTP " + postResponse.statusCode() +
                        " - " + postResponse.body());
            }

            // notification 不等待响应
            if (isNotification) {
                return null;
            }

            // tools/call waits 120 seconds and every other method waits 60, on top of the POST's
            // own 120-second limit.
            int timeoutSec = method.equals("tools/call") ? 120 : 60;
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSec);
            String responseData = null;
            while (responseData == null) {
                long remaining = deadline - System.nanoTime();
                String message = remaining > 0 ? sseMessageQueue.poll(remaining, TimeUnit.NANOSECONDS) : null;
                if (message == null) {
                    break;
                }
                if (isReplyTo(message, requestId)) {
                    responseData = message;
                } else {
                    log.debug("SSE 跳过非本请求消息: {}", message);
                }
            }

            // An empty poll is reported as a disconnect when the reader has died and as a timeout
            // otherwise.
            if (responseData == null && !sseReaderAlive) {
                throw new RuntimeException("SSE 读取线程已断开，未能获取响应");
            }
            if (responseData == null) {
                throw new RuntimeException("SSE 等待响应超时（" + timeoutSec + "秒）");
            }

            log.info("SSE Response: method={}, id={}, dataLen={}", method, requestId, responseData.length());
            log.debug("SSE Response data: {}", responseData);

            return parseJsonRpcResponse(responseData);

        } catch (Exception e) {
            log.error("SSE 请求失败: method={}, id={}", method, requestId, e);
            throw new RuntimeException("SSE 代理请求失败: " + e.getMessage(), e);
        }
    }

    /**
     * 清空队列中的残留消息（避免旧响应串位）
     */
    private void drainNotifications() {
        String msg;
        // Uses a non-blocking poll, so the drain returns as soon as the queue is empty.
        while ((msg = sseMessageQueue.poll()) != null) {
            log.debug("SSE 清空残留消息: {}", msg);
        }
    }

    private boolean isReplyTo(String message, long requestId) {
        try {
            JSONObject json = JSONUtil.parseObj(message);
            return !json.containsKey("method") && String.valueOf(requestId).equals(json.getStr("id"));
        } catch (Exception e) {
            return false;
        }
    }

    // ==================== Streamable HTTP 协议 ====================

    private JSONObject sendHttpRequest(String method, JSONObject params) {
        JSONObject requestBody = new JSONObject();
        requestBody.set("jsonrpc", "2.0");
        requestBody.set("method", method);
        requestBody.set("params", params);
        // Uses the current millisecond as the id, so two requests sent in the same millisecond
        // share an id.
        requestBody.set("id", System.currentTimeMillis());

        HttpHeaders reqHeaders = new HttpHeaders();
        reqHeaders.set("Content-Type", "application/json");
        // Lets the server answer either as JSON or as an event stream; the branch at the end
        // checks which one came back.
        reqHeaders.set("Accept", "application/json, text/event-stream");
        // Custom headers are applied after the defaults, and because HttpHeaders.set replaces
        // existing values, they can override Content-Type and Accept.
        for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
            reqHeaders.set(entry.getKey(), entry.getValue());
        }
        if (StrUtil.isNotBlank(sessionId)) {
            reqHeaders.set("Mcp-Session-Id", sessionId);
        }

        HttpEntity<String> entity = new HttpEntity<>(requestBody.toString(), reqHeaders);

        log.debug("HTTP Proxy Request: method={}, url={}, body={}", method, baseUrl, requestBody);

        try {
            ResponseEntity<String> response = restTemplate.exchange(baseUrl, HttpMethod.POST, entity, String.class);
            String responseBody = response.getBody();
            String contentType = response.getHeaders().getFirst("Content-Type");
            // Any response carrying a non-blank session header replaces the stored session,
            // including responses that later fail to parse.
            String newSessionId = response.getHeaders().getFirst("Mcp-Session-Id");
            if (StrUtil.isNotBlank(newSessionId)) {
                this.sessionId = newSessionId;
                log.debug("获取到 MCP Session ID: {}", this.sessionId);
            }

            log.debug("HTTP Proxy Response: status={}, contentType={}, body={}",
                    response.getStatusCode(), contentType, responseBody);

            // A blank body yields null, which makes listTools return an empty list and callTool
            // return null.
            if (StrUtil.isBlank(responseBody)) {
                return null;
            }

            // Content-Type is matched by substring, so a parameter such as a charset still selects
            // the event-stream parser.
            if (contentType != null && contentType.contains("text/event-stream")) {
                return parseSseResponseBody(responseBody);
            }
            return parseJsonRpcResponse(responseBody);

        } catch (Exception e) {
            log.error("HTTP Proxy 请求失败: method={}, url={}", method, baseUrl, e);
            throw new RuntimeException("MCP 代理请求失败: " + e.getMessage(), e);
        }
    }

    /**
     * Sent without an id or an Accept header; the response is ignored and any failure is only
     * logged at debug level.
     */
    private void sendHttpNotification(String method, JSONObject params) {
        JSONObject requestBody = new JSONObject();
        requestBody.set("jsonrpc", "2.0");
        requestBody.set("method", method);
        requestBody.set("params", params);

        HttpHeaders reqHeaders = new HttpHeaders();
        reqHeaders.set("Content-Type", "application/json");
        for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
            reqHeaders.set(entry.getKey(), entry.getValue());
        }
        if (StrUtil.isNotBlank(sessionId)) {
            reqHeaders.set("Mcp-Session-Id", sessionId);
        }

        HttpEntity<String> entity = new HttpEntity<>(requestBody.toString(), reqHeaders);

        try {
            restTemplate.exchange(baseUrl, HttpMethod.POST, entity, String.class);
        } catch (Exception e) {
            log.debug("HTTP 通知发送失败（可忽略）: method={}", method, e);
        }
    }

    // ==================== 协议分发 ====================

    private JSONObject sendRequest(String method, JSONObject params) {
        // Requests and notifications both branch on the same transport flag fixed in the
        // constructor.
        if (sseTransport) {
            return sendSseRequest(method, params);
        }
        return sendHttpRequest(method, params);
    }

    private void sendNotification(String method, JSONObject params) {
        if (sseTransport) {
            // SSE 模式下通过 POST 发送 notification（无 id）
            // notification 不等待响应
            sendSseRequest(method, params);
        } else {
            // In HTTP mode notifications never throw, whereas the SSE branch above can.
            sendHttpNotification(method, params);
        }
    }

    // ==================== 响应解析 ====================

    private JSONObject parseJsonRpcResponse(String responseBody) {
        // Throws on an "error" key, using its message or "Unknown error"; otherwise it returns the
        // "result" object, or null when the key is absent.
        JSONObject json = JSONUtil.parseObj(responseBody);
        if (json.containsKey("error")) {
            JSONObject error = json.getJSONObject("error");
            String errorMsg = error != null ? error.getStr("message", "Unknown error") : "Unknown error";
            throw new RuntimeException("MCP 远程服务返回错误: " + errorMsg);
        }
        return json.getJSONObject("result");
    }

    private JSONObject parseSseResponseBody(String sseBody) {
        // Only the last result seen is kept: data lines carrying results A then B return B, and no
        // result line at all returns null.
        JSONObject lastResult = null;
        try (BufferedReader reader = new BufferedReader(new StringReader(sseBody))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Requires "data: " with exactly one space, so a "data:" line without the space is
                // skipped.
                if (line.startsWith("data: ")) {
                    String data = line.substring(6).trim();
                    if (data.isEmpty() || "[DONE]".equals(data)) continue;
                    try {
                        JSONObject json = JSONUtil.parseObj(data);
                        // An error in any data line aborts at once, even if earlier lines carried
                        // a result.
                        if (json.containsKey("error")) {
                            JSONObject error = json.getJSONObject("error");
                            String errorMsg = error != null ? error.getStr("message", "Unknown error") : "Unknown error";
                            throw new RuntimeException("MCP 远程服务返回错误: " + errorMsg);
                        }
                        if (json.containsKey("result")) {
                            lastResult = json.getJSONObject("result");
                        }
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        log.debug("解析 SSE data 行失败: {}", data);
                    }
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            log.error("解析 SSE 响应失败", e);
            throw new RuntimeException("解析 SSE 响应失败: " + e.getMessage(), e);
        }
        return lastResult;
    }

    // ==================== 工具方法 ====================

    private Map<String, String> parseHeaders(String headersJson) {
        // LinkedHashMap keeps the JSON key order, and getStr turns non-string values into strings:
        // {"X-Tenant":"a","Retry":3} gives X-Tenant=a and Retry="3".
        Map<String, String> result = new LinkedHashMap<>();
        if (StrUtil.isNotBlank(headersJson)) {
            try {
                JSONObject customHeaders = JSONUtil.parseObj(headersJson);
                for (String key : customHeaders.keySet()) {
                    result.put(key, customHeaders.getStr(key));
                }
            } catch (Exception e) {
                // Invalid JSON only logs a warning, leaving an empty map so the client still works
                // without custom headers.
                log.warn("解析 proxyHeaders 失败: {}", e.getMessage());
            }
        }
        return result;
    }
}
