/*
 * Sends OpenAI-compatible streaming chat-completion requests and turns the response into a Flux of
 * LlmEvent. buildRequest and buildBody assemble the POST. httpBytes opens the response body and
 * reads it in chunks through Flux.generate, and SseParser turns those chunks into events.
 * streamChatReactive ties these steps together on boundedElastic threads with a timeout, and
 * optionally a soft stop. The callback-style streamChat blocks on that Flux and forwards each
 * event through dispatch to StreamCallbacks.
 */
package com.telletro.infra.harness.copilot.llm;

import com.telletro.infra.harness.llm.sampling.ChatParams;
import com.telletro.infra.harness.toolkit.event.model.LlmEvent;
import com.telletro.infra.harness.toolkit.event.model.StreamCompleted;
import com.telletro.infra.harness.toolkit.event.model.TextDelta;
import com.telletro.infra.harness.toolkit.event.model.ThinkingDelta;
import com.telletro.infra.harness.toolkit.event.model.ToolCallDelta;
import com.telletro.infra.harness.toolkit.event.model.ToolCallInfo;
import com.telletro.infra.harness.toolkit.event.model.UsageReport;
import com.telletro.infra.harness.toolkit.event.parser.SseParser;
import com.telletro.infra.harness.toolkit.event.pipeline.EventPipeline;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 * HTTP 流式聊天完成客户端 - EventV2 版本。
 *
 * <ol>
 *   <li>{@link SseParser}：OpenAI 兼容 SSE 协议解析器，将 byte[] 流解析为 {@link LlmEvent}。</li>
 *   <li>Reactor {@link Flux}：本类 {@link #streamChatReactive} 逐块读取 HTTP 响应并交给 parser。</li>
 * </ol>
 */
@Slf4j
@Component("copilotEventVLlmClient")
public class CopilotEventVLlmClient implements CopilotLlmStreamClient {

    /**
     * A single static mapper serializes every request body; Jackson's ObjectMapper can be shared
     * across threads once it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int READ_BUFFER = 8192;

    private final SseParser sseParser;
    /** 实例内共享的 JDK HttpClient。 */
    private final HttpClient httpClient;

    /**
     * 是否允许单响应多 tool_calls。null 表示走模型厂商默认（不显式传）。
     * 显式注入到 body 顶层 {@code parallel_tool_calls}。
     */
    @Value("${copilot.llm.parallel-tool-calls:}")
    private Boolean parallelToolCalls;

    public CopilotEventVLlmClient(SseParser sseParser) {
        this.sseParser = sseParser;
        // The 15-second connect timeout bounds only connection setup. Waiting for the response is
        // bounded by the per-request timeout set in buildRequest.
        this.httpClient = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(15))
                .build();
        log.info("CopilotEventVLlmClient 初始化完成 - 基于 SseParser 的真流式 EventV2 客户端");
    }

    @PreDestroy
    public void destroy() {
        // 生命周期占位，无需释放资源
    }

    // ==================== 公共 API ====================

    /**
     * 响应式流式聊天请求（返回 EventV2 的 {@link Flux}）。
     *
     * @param baseUrl    模型基础 URL
     * @param apiKey     API 密钥
     * @param model      模型名称
     * @param messages   消息列表
     * @param tools      工具定义（可为 null/空）
     * @param temperature 温度（可为 null）
     * @param maxTokens  max_tokens（可为 null）
     * @param chatParams 推理参数覆盖（可为 null）
     * @param toolChoice 工具选择策略
     * @param enableThinking 是否启用深度思考
     * @param timeout    超时时间（null=默认 5 分钟）
     */
    public Flux<LlmEvent> streamChatReactive(
            String baseUrl,
            String apiKey,
            String model,
            List<CopilotLlmMessage> messages,
            List<Map<String, Object>> tools,
            Double temperature,
            Integer maxTokens,
            ChatParams chatParams,
            Object toolChoice,
            Boolean enableThinking,
            Duration timeout) {

        // Passing null for stopAsking means this stream never soft-stops.
        return streamChatReactive(baseUrl, apiKey, model, messages, tools,
                temperature, maxTokens, chatParams, toolChoice, enableThinking, null, timeout);
    }

    /**
     * 响应式流式聊天请求（支持软停止）。
     *
     * <p>软停止：当 {@code stopAsking} 返回 true 时，读取端停止向 parser 喂字节并正常完成流，不抛异常。</p>
     *
     * @param stopAsking 软停止标记（true 则停止消费）；null 表示永不软停止
     */
    public Flux<LlmEvent> streamChatReactive(
            String baseUrl,
            String apiKey,
            String model,
            List<CopilotLlmMessage> messages,
            List<Map<String, Object>> tools,
            Double temperature,
            Integer maxTokens,
            ChatParams chatParams,
            Object toolChoice,
            Boolean enableThinking,
            BooleanSupplier stopAsking,
            Duration timeout) {

        // The same duration serves two purposes. It is the HttpRequest timeout, which covers
        // waiting for the response headers. It is also Reactor's Flux.timeout, which fails the
        // stream if no event arrives within that gap after subscription or after the previous
        // event.
        Duration effectiveTimeout = timeout != null ? timeout : Duration.ofMinutes(5);

        // Because of defer, the request is built and sent once per subscription, so resubscribing
        // sends a fresh POST. subscribeOn moves the blocking send and reads onto boundedElastic
        // threads, and publishOn delivers events to downstream operators on boundedElastic threads
        // as well.
        return Flux.defer(() -> {
                    HttpRequest req = buildRequest(
                            baseUrl, apiKey, model, messages, tools,
                            temperature, maxTokens, chatParams, toolChoice,
                            enableThinking, effectiveTimeout);
                    Flux<byte[]> raw = httpBytes(req, effectiveTimeout, stopAsking);
                    return sseParser.parseSseStream(raw);
                })
                .timeout(effectiveTimeout)
                .subscribeOn(Schedulers.boundedElastic())
                .publishOn(Schedulers.boundedElastic());
    }

    /**
     * 返回 {@link EventPipeline} 以便链式处理。
     */
    public EventPipeline<LlmEvent> streamChatPipeline(
            String baseUrl,
            String apiKey,
            String model,
            List<CopilotLlmMessage> messages,
            List<Map<String, Object>> tools,
            Double temperature,
            Integer maxTokens,
            ChatParams chatParams,
            Object toolChoice,
            Boolean enableThinking) {
        // The trailing null fills the timeout parameter, so pipelines always use the 5-minute
        // default and never soft-stop.
        return EventPipeline.from(streamChatReactive(
                baseUrl, apiKey, model, messages, tools,
                temperature, maxTokens, chatParams, toolChoice, enableThinking, null));
    }

    // ==================== 兼容层：基于回调的同步 API ====================

    /**
     * 同步流式聊天请求（基于回调）。
     */
    public void streamChat(
            String baseUrl,
            String apiKey,
            String model,
            List<CopilotLlmMessage> messages,
            List<Map<String, Object>> tools,
            Double temperature,
            Integer maxTokens,
            ChatParams chatParams,
            Object toolChoice,
            Boolean enableThinking,
            CopilotLlmStreamClient.StreamCallbacks callbacks) {

        streamChat(baseUrl, apiKey, model, messages, tools,
                temperature, maxTokens, chatParams, toolChoice, enableThinking, null, callbacks);
    }

    /**
     * 同步流式聊天请求（支持软停止）。
     *
     * @param stopAsking 软停止标记;true 则读取端停止消费(正常完成,不抛异常)
     */
    public void streamChat(
            String baseUrl,
            String apiKey,
            String model,
            List<CopilotLlmMessage> messages,
            List<Map<String, Object>> tools,
            Double temperature,
            Integer maxTokens,
            ChatParams chatParams,
            Object toolChoice,
            Boolean enableThinking,
            BooleanSupplier stopAsking,
            CopilotLlmStreamClient.StreamCallbacks callbacks) {

        try {
            // blockLast holds the calling thread until the stream ends. Callbacks therefore run on
            // boundedElastic threads while the caller waits. A null timeout again means 5 minutes.
            streamChatReactive(baseUrl, apiKey, model, messages, tools,
                            temperature, maxTokens, chatParams, toolChoice, enableThinking, stopAsking, null)
                    .doOnNext(event -> dispatch(event, callbacks))
                    .blockLast();
        } catch (Exception e) {
            log.error("流式请求异常: model={}", model, e);
            // Errors surface here through blockLast, including a non-200 status, an IOException
            // while reading, or the Flux timeout. They are handed to onError and are not rethrown
            // to the caller.
            callbacks.onError(e instanceof RuntimeException re ? re : new RuntimeException(e));
        }
    }

    /**
     * 阻塞式聊天：收集整段流式回复（文本、结束原因、工具调用、用量）；调用失败时抛出异常。
     */
    @Override
    public LlmResponse chat(
            String baseUrl,
            String apiKey,
            String model,
            List<CopilotLlmMessage> messages,
            List<Map<String, Object>> tools,
            Double temperature,
            Integer maxTokens,
            ChatParams chatParams,
            Object toolChoice,
            Boolean enableThinking) {
        LlmResponse resp = new LlmResponse();
        StringBuilder text = new StringBuilder();
        RuntimeException[] failure = {null};
        streamChat(baseUrl, apiKey, model, messages, tools, temperature, maxTokens, chatParams, toolChoice,
                enableThinking, new CopilotLlmStreamClient.StreamCallbacks() {
                    @Override
                    public void onTextDelta(String delta) {
                        text.append(delta);
                    }

                    @Override
                    public void onUsage(int promptTokens, int completionTokens, int totalTokens) {
                        resp.usage = new int[]{promptTokens, completionTokens, totalTokens};
                    }

                    @Override
                    public void onFinish(String finishReason, String fullText, List<CopilotLlmMessage.ToolCall> toolCalls) {
                        resp.finishReason = finishReason;
                        resp.toolCalls = toolCalls;
                    }

                    @Override
                    public void onError(Exception e) {
                        failure[0] = e instanceof RuntimeException re ? re : new RuntimeException(e);
                    }
                });
        if (failure[0] != null) {
            throw failure[0];
        }
        resp.text = text.toString();
        return resp;
    }

    /**
     * LlmEvent → CopilotLlmStreamClient.StreamCallbacks 的转发层。
     */
    private void dispatch(LlmEvent event, CopilotLlmStreamClient.StreamCallbacks callbacks) {
        if (event instanceof TextDelta td) {
            callbacks.onTextDelta(td.content());
        } else if (event instanceof ThinkingDelta th) {
            callbacks.onThinkingDelta(th.thought());
        } else if (event instanceof ToolCallDelta tc) {
            // A delta that carries a name marks the start of a tool call at that index. Later
            // deltas for the same index only add argument fragments.
            if (tc.name() != null) {
                callbacks.onToolCallStart(tc.index(), tc.id(), tc.name());
            }
            if (!tc.argsFragment().isEmpty()) {
                callbacks.onToolCallArgsDelta(tc.index(), tc.argsFragment());
            }
        } else if (event instanceof UsageReport ur) {
            callbacks.onUsage(ur.promptTokens(), ur.completionTokens(), ur.totalTokens());
        } else if (event instanceof StreamCompleted sc) {
            // StreamCompleted 携带完整 ToolCallInfo 列表，转换为对外的 ToolCall POJO
            callbacks.onFinish(sc.finishReason(), sc.fullText(), toToolCalls(sc.toolCalls()));
        }
        // 其他事件不向回调层转发
    }

    private List<CopilotLlmMessage.ToolCall> toToolCalls(List<ToolCallInfo> infos) {
        // Each ToolCallInfo keeps its id, name and accumulated arguments, and its type is always
        // set to "function".
        List<CopilotLlmMessage.ToolCall> out = new ArrayList<>(infos.size());
        for (ToolCallInfo info : infos) {
            out.add(CopilotLlmMessage.ToolCall.builder()
                    .id(info.id())
                    .type("function")
                    .function(CopilotLlmMessage.Function.builder()
                            .name(info.name())
                            .arguments(info.arguments())
                            .build())
                    .build());
        }
        return out;
    }

    // ==================== HTTP 调用（Flux 包装，背压 + 流式）====================

    /**
     * 用 Flux 包装阻塞 InputStream，支持背压 + cancel。
     *
     * <p>使用 {@link Flux#using} 保证 InputStream 在消费结束后被关闭。</p>
     */
    private Flux<byte[]> httpBytes(HttpRequest req, Duration timeout) {
        // Delegates with no soft stop.
        return httpBytes(req, timeout, null);
    }

    /**
     * 软停止:每轮读取前检查 stopAsking,为 true 则停止消费(完成流);
     * Flux.using 的 close 清理函数保证 InputStream 被关闭。
     */
    private Flux<byte[]> httpBytes(HttpRequest req, Duration timeout, BooleanSupplier stopAsking) {
        return Flux.using(
                // resourceSupplier：发起请求并获取 body 流
                () -> {
                    // The send blocks until the response headers arrive or the request timeout
                    // expires. It runs inside the resource supplier, so a failure here errors the
                    // Flux.
                    HttpResponse<InputStream> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofInputStream());
                    if (resp.statusCode() != 200) {
                        // readAll consumes and closes the error body. The thrown exception errors
                        // the Flux before any chunk is generated.
                        String errBody = readAll(resp.body());
                        log.error("LLM API 返回错误: status={}, body={}", resp.statusCode(), errBody);
                        throw new IllegalStateException("LLM API 错误(" + resp.statusCode() + "): " + errBody);
                    }
                    return resp.body();
                },
                // sourceSupplier：从 InputStream 逐块读取
                inputStream -> Flux.generate(
                        () -> new byte[READ_BUFFER],
                        (buffer, sink) -> {
                            // The stop flag is checked before each read, so a stop takes effect
                            // between chunks. A read that is already blocked is not interrupted.
                            // Completing here triggers closeQuietly, which closes the stream.
                            if (stopAsking != null && stopAsking.getAsBoolean()) {
                                // 软停止：停止消费并正常完成，不抛异常
                                sink.complete();
                                return buffer;
                            }
                            try {
                                // Blocks until at least one byte is available. It returns -1 at
                                // the end of the stream, and that ends the Flux normally.
                                int n = inputStream.read(buffer);
                                if (n <= 0) {
                                    sink.complete();
                                } else {
                                    // The same buffer is reused on the next round, so only the
                                    // bytes just read are copied out. For example, if 300 bytes
                                    // arrive into the 8192-byte buffer, a 300-byte array is
                                    // emitted.
                                    sink.next(Arrays.copyOf(buffer, n));
                                }
                            } catch (IOException e) {
                                // A read failure becomes an error signal. Flux.using still closes
                                // the stream afterwards.
                                sink.error(e);
                            }
                            return buffer;
                        }
                ),
                // close 清理函数：关闭 InputStream
                this::closeQuietly
        );
    }

    /**
     * Flux.using calls this on completion, error and cancellation alike. Failures while closing
     * are ignored so that they do not replace the stream's own outcome.
     */
    private void closeQuietly(InputStream is) {
        if (is == null) return;
        try {
            is.close();
        } catch (IOException ignored) {
        }
    }

    private String readAll(InputStream is) {
        // The body is closed when reading finishes. An IOException yields an empty string, so the
        // error message is still built.
        try (InputStream in = is; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[READ_BUFFER];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    // ==================== 请求构造 ====================

    private HttpRequest buildRequest(
            String baseUrl,
            String apiKey,
            String model,
            List<CopilotLlmMessage> messages,
            List<Map<String, Object>> tools,
            Double temperature,
            Integer maxTokens,
            ChatParams chatParams,
            Object toolChoice,
            Boolean enableThinking,
            Duration timeout) {

        // The body is always built with stream=true, because this client only issues streaming
        // requests.
        String url = buildChatCompletionsUrl(baseUrl);
        String reqBody = toJson(buildBody(
                model, messages, tools,
                temperature, maxTokens, chatParams,
                true, toolChoice, enableThinking));

        // Accept asks for server-sent events, and the key is sent as a Bearer token.
        return HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .header("Accept", "text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(reqBody, StandardCharsets.UTF_8))
                .build();
    }

    Map<String, Object> buildBody(
            String model,
            List<CopilotLlmMessage> messages,
            List<Map<String, Object>> tools,
            Double temperature,
            Integer maxTokens,
            ChatParams chatParams,
            boolean stream,
            Object toolChoice,
            Boolean enableThinking) {

        // LinkedHashMap keeps insertion order, so the JSON fields appear in the order they are put
        // here.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("messages", messages);
        body.put("stream", stream);
        // With stream=true the server is asked to add a final usage chunk, which the parser can
        // report as a UsageReport.
        if (stream) {
            // 让上游在流尾附加一个 usage chunk（OpenAI 标准字段）
            body.put("stream_options", Map.of("include_usage", true));
        }
        if (temperature != null) body.put("temperature", temperature);
        if (maxTokens != null) body.put("max_tokens", maxTokens);
        // Overrides are applied after temperature and max_tokens, so they replace those values.
        // For example, an override temperature of 0.2 beats an argument of 0.7. Keys put later
        // (tools, tool_choice, parallel_tool_calls, enable_thinking) win over any overrides of
        // those keys.
        if (chatParams != null) body.putAll(chatParams.bodyOverrides());
        if (tools != null && !tools.isEmpty()) {
            body.put("tools", tools);
            // tool_choice and parallel_tool_calls are sent only when tools are present, and
            // tool_choice defaults to "auto".
            body.put("tool_choice", toolChoice != null ? toolChoice : "auto");
            // 仅在配置时显式声明是否允许并行 tool_calls
            if (parallelToolCalls != null) {
                body.put("parallel_tool_calls", parallelToolCalls);
            }
        }
        // 顶层 enable_thinking 控制深度思考
        if (enableThinking != null) {
            // A null value leaves enable_thinking out of the body entirely, so the provider's own
            // default applies.
            body.put("enable_thinking", enableThinking);
        }
        return body;
    }

    private String buildChatCompletionsUrl(String baseUrl) {
        // Null is treated as empty. Whitespace and all trailing slashes are stripped, so a base
        // ending in "/v1//" becomes ".../v1" before the path is added.
        String url = baseUrl == null ? "" : baseUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // A base that already ends in "/chat/completions" is kept as-is, so the path is never
        // appended twice.
        return url.endsWith("/chat/completions") ? url : url + "/chat/completions";
    }

    private String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            // Serialization failures surface as an unchecked exception. Because this runs inside
            // defer, that exception errors the Flux.
            throw new RuntimeException("序列化请求体失败", e);
        }
    }
}
