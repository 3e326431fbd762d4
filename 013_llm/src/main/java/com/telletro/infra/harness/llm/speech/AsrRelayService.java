/*
 * Relays streaming speech recognition between callers and a remote duplex WebSocket service,
 * keeping the API key on the server. start registers a Session, opens the socket and queues
 * run-task. frame decodes base64 PCM and either buffers it until task-started or queues it, then
 * returns an incremental snapshot. finish queues finish-task, waits for task-finished or a
 * timeout, then closes. Every outgoing frame goes through one per-session outbox pumped one send
 * at a time, while listener callbacks update the shared transcript state under the session's lock.
 * probe runs a throwaway session that ends as soon as the task starts or fails.
 */
package com.telletro.infra.harness.llm.speech;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 语音转写转发服务（语音输入的「识别通道」）。
 *
 * <p>服务端持有 API Key，维持到识别服务的全双工 WebSocket；调用方以 base64 PCM 帧
 * 写入音频，并取回半成品/完成态文本。</p>
 *
 * <ul>
 *   <li>start：按模型建会话，发送 run-task（streaming=duplex）；</li>
 *   <li>task-started 之前到达的音频帧先缓存，收到后按序回放；</li>
 *   <li>所有帧经 outbox 串行发送，下一帧在上一帧发送的 future 完成后再发；</li>
 *   <li>result-generated 只增量写状态，snapshot 只返回尚未下发的完成段落；</li>
 *   <li>finish：发 finish-task → 最多等 {@link #FINISH_WAIT_MS} 的 task-finished，
 *       再关通道，返回最终文本。</li>
 * </ul>
 *
 * <p>会话绑定发起人 ownerKey 防串话；空闲 60s 或存活 120s 的会话在新建会话时回收。</p>
 */
@Service
public class AsrRelayService {

    private static final Logger log = LoggerFactory.getLogger(AsrRelayService.class);

    /** task-started 前缓存的音频帧数上限。 */
    private static final int MAX_BUFFERED = 400;

    /** 无活动这么久视为失活会话，予以回收。 */
    private static final long IDLE_MS = 60_000;

    /** 单个会话的最长存活时间。 */
    private static final long MAX_LIFE_MS = 120_000;

    /** 并发识别会话上限（probe 会话不计入）。 */
    private static final int MAX_SESSIONS = 32;

    /** finish 后等 task-finished 的最长时间：超时仍返回已收文本。 */
    private static final long FINISH_WAIT_MS = 4000;

    /** 测试连接最长等待。 */
    private static final long PROBE_TIMEOUT_MS = 10000;

    /**
     * One shared client builds every session's WebSocket.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();

    /** sessionId -> 识别会话。 */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /**
     * 开启识别会话：按模型建 WebSocket + 发 run-task。返回会话标识，后续音频帧 /
     * 收尾 / 取消都凭它寻址（绑定发起人 ownerKey 防串话）。
     */
    public String start(AsrModelSpec spec, String ownerKey) {
        // Expired sessions are reclaimed only here, lazily, so the cap is checked against the map
        // after the purge.
        purgeExpired();
        if (sessions.size() >= MAX_SESSIONS) {
            throw new AsrRelayException("并发识别会话已达上限，请稍后重试");
        }
        // 32 hex characters, also sent to the service as task_id.
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        Session session = new Session(sessionId, spec, ownerKey, false);
        // Registered before connecting and removed if connect throws, so a failed connect never
        // holds a slot.
        sessions.put(sessionId, session);
        try {
            session.connect();
        } catch (RuntimeException e) {
            sessions.remove(sessionId);
            throw e;
        }
        log.info("[ASR] 识别会话已建立: session={}, model={}, provider={}",
                sessionId, spec.model(), spec.providerId());
        return sessionId;
    }

    /**
     * 写入一帧音频（PCM16 base64）。通道未就绪时缓存，就绪后自动回放；之后串行转发。
     * 返回当前累积的识别状态。
     */
    public Map<String, Object> frame(String sessionId, String pcmBase64, String ownerKey) {
        Session session = require(sessionId, ownerKey);
        // A blank frame decodes to an empty array, turning the call into a pure status poll that
        // does not refresh lastTouch.
        byte[] pcm = decode(pcmBase64);
        if (pcm.length > 0) {
            session.pushAudio(pcm);
        }
        // Each completed segment appears in exactly one response, because snapshot advances its
        // delivery index.
        return session.snapshot();
    }

    /**
     * 收尾识别：发 finish-task，等 task-finished 或超时，之后回收会话并返回最终状态。
     */
    public Map<String, Object> finish(String sessionId, String ownerKey) {
        Session session = require(sessionId, ownerKey);
        // Order matters: finish-task is queued, the wait happens, and only then is the socket
        // closed, so the service can flush its last results first.
        session.requestStop();
        boolean graceful = session.awaitFinish();
        sessions.remove(sessionId);
        session.close();
        if (!graceful) {
            log.warn("[ASR] 收尾未在 {}ms 内等到 task-finished: session={}", FINISH_WAIT_MS, sessionId);
        }
        // Text collected before the close is still returned, including after a timeout.
        return session.snapshot();
    }

    /** 取消识别，立即回收，不回传数据。 */
    public void cancel(String sessionId, String ownerKey) {
        // The session is removed before the owner is compared, so a mismatch is only logged.
        Session session = sessions.remove(sessionId);
        if (session == null) {
            return;
        }
        if (!session.ownerKey.equals(ownerKey)) {
            log.warn("[ASR] 取消会话归属不符, 已直接回收: session={}", sessionId);
        }
        session.close();
    }

    /**
     * 测试连接：短暂建会话 → 等 task-started 或 task-failed → 关闭通道并返回结果。
     */
    public String probe(AsrModelSpec spec) {
        // Probe sessions never enter the map, so they neither count toward the cap nor get purged;
        // finally closes them on every outcome.
        String sessionId = "probe-" + System.currentTimeMillis();
        Session session = new Session(sessionId, spec, "probe", true);
        session.connect();
        try {
            // Completed by onTaskStarted on success or by fail on task-failed, channel error or
            // send error.
            return session.probeOutcome.get(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new AsrRelayException("连接超时（" + (PROBE_TIMEOUT_MS / 1000) + "s）");
        } catch (Exception e) {
            // The failure arrives wrapped in an ExecutionException, so the cause's message is
            // preferred.
            String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            throw new AsrRelayException(msg == null || msg.isBlank() ? "连接失败" : msg);
        } finally {
            session.close();
        }
    }

    private Session require(String sessionId, String ownerKey) {
        // A null id, an unknown id and an owner mismatch all give the same message.
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null || !session.ownerKey.equals(ownerKey)) {
            throw new AsrRelayException("识别会话不存在或已结束");
        }
        return session;
    }

    private static byte[] decode(String pcmBase64) {
        if (pcmBase64 == null || pcmBase64.isBlank()) {
            return new byte[0];
        }
        try {
            // Input is trimmed first; malformed base64 becomes an AsrRelayException.
            return Base64.getDecoder().decode(pcmBase64.trim());
        } catch (IllegalArgumentException e) {
            throw new AsrRelayException("音频帧解码失败: " + e.getMessage());
        }
    }

    /** 回收空闲过久或存活超时的会话。 */
    private void purgeExpired() {
        long now = System.currentTimeMillis();
        sessions.entrySet().removeIf(entry -> {
            Session session = entry.getValue();
            long idle = now - session.lastTouch;
            long age = now - session.createdAt;
            // Example: a session created 130s ago but touched 5s ago is reclaimed by age, since
            // 130000 > 120000.
            if (idle > IDLE_MS || age > MAX_LIFE_MS) {
                log.info("[ASR] 回收失活识别会话: session={}, idle={}ms, age={}ms",
                        entry.getKey(), idle, age);
                session.close();
                return true;
            }
            return false;
        });
    }

    /** 识别转发的业务异常（消息可直接展示）。 */
    public static class AsrRelayException extends RuntimeException {
        public AsrRelayException(String message) {
            super(message);
        }
    }

    // ========================================================================
    //  内部：单条识别会话
    // ========================================================================

    private class Session implements WebSocket.Listener {

        final String sessionId;
        final AsrModelSpec spec;
        final String ownerKey;
        /** probe 会话：连通即结束。 */
        final boolean probeMode;

        /**
         * lastTouch starts at creation time and only pushAudio and requestStop move it.
         */
        final long createdAt = System.currentTimeMillis();
        volatile long lastTouch = createdAt;

        /**
         * Set by onOpen and again from connect's future; volatile because listener callbacks run
         * on client threads.
         */
        volatile WebSocket webSocket;
        volatile boolean closed;

        /** 待发帧队列；同一时刻只有一个发送在进行。 */
        private final Deque<Object> outbox = new ArrayDeque<>();
        /**
         * True while a send chain is in flight; read and written only under the session lock.
         */
        private boolean pumping;

        /** onText 多帧消息的分片拼接缓冲。 */
        private final StringBuilder textBuf = new StringBuilder();

        /** task-finished 到达（或通道关闭/出错）时释放的闸。 */
        final CountDownLatch finishedLatch = new CountDownLatch(1);

        /** probe 结果（连通 / 错误，以先到者为准）。 */
        final CompletableFuture<String> probeOutcome = new CompletableFuture<>();

        // ---- 状态区 ----
        volatile boolean started;
        /**
         * Records a finish request made before task-started, so onTaskStarted can send finish-task
         * after replaying audio.
         */
        volatile boolean wantStop;
        volatile boolean ended;
        volatile String error;

        /** task-started 前到达的待回放音频帧。 */
        final List<byte[]> buffered = new ArrayList<>();

        /**
         * partial is replaced by each interim result; segments only grows; deliveredSegments
         * indexes the first segment not yet returned.
         */
        private String partial = "";
        private final List<String> segments = new ArrayList<>();
        private int deliveredSegments;

        Session(String sessionId, AsrModelSpec spec, String ownerKey, boolean probeMode) {
            this.sessionId = sessionId;
            this.spec = spec;
            this.ownerKey = ownerKey;
            this.probeMode = probeMode;
        }

        /** 建 WebSocket + 发 run-task；建连失败直接抛。 */
        void connect() {
            CompletableFuture<WebSocket> pending = null;
            try {
                // Sends the key as a bearer Authorization header and waits at most 10 seconds; any
                // failure, including the timeout, becomes an AsrRelayException.
                pending = httpClient.newWebSocketBuilder()
                        .header("Authorization", "bearer " + spec.apiKey())
                        .buildAsync(URI.create(spec.effectiveWsUrl()), this);
                webSocket = pending.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                if (pending != null) {
                    pending.thenAccept(WebSocket::abort);
                }
                String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                throw new AsrRelayException("无法连接识别服务: " + (msg == null ? e.toString() : msg));
            }
            // run-task is always the first frame in the outbox, ahead of any audio.
            enqueue(buildRunTask());
        }

        /** 写入一帧：未就绪则缓存，就绪后直接入发送队列。 */
        void pushAudio(byte[] pcm) {
            touch();
            synchronized (this) {
                // Before task-started at most MAX_BUFFERED frames are kept; the 401st and later
                // are dropped without an error.
                if (!started) {
                    if (buffered.size() < MAX_BUFFERED) {
                        buffered.add(pcm);
                    }
                    return;
                }
            }
            enqueue(ByteBuffer.wrap(pcm));
        }

        /** 标记收尾：已就绪则排队 finish-task，否则待 task-started 回放缓存后再发。 */
        synchronized void requestStop() {
            touch();
            wantStop = true;
            if (started) {
                enqueue(buildFinishTask());
            }
        }

        /** 等 task-finished；超时返回 false（仍应取已收文本）。 */
        boolean awaitFinish() {
            try {
                // The latch is also released by close, onClose and fail, so true means only that
                // one of those happened in time.
                return finishedLatch.await(FINISH_WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        /** 当前累积状态（增量：自上次 snapshot 后新增的完成段落 + 当前半成品）。 */
        synchronized Map<String, Object> snapshot() {
            Map<String, Object> result = new LinkedHashMap<>();
            // The sublist view is copied before the index moves. Example: 3 segments with 1
            // delivered returns the last two and sets the index to 3.
            List<String> fresh = segments.subList(deliveredSegments, segments.size());
            result.put("ready", started);
            result.put("partial", partial);
            result.put("segments", new ArrayList<>(fresh));
            deliveredSegments = segments.size();
            result.put("ended", ended);
            result.put("error", error);
            return result;
        }

        /** 主动回收：通道正常关闭，解除可能的 finish 等待。 */
        void close() {
            // Setting closed first makes enqueue drop any later frames; a failing sendClose falls
            // back to abort.
            closed = true;
            WebSocket ws = webSocket;
            if (ws != null) {
                try {
                    ws.sendClose(WebSocket.NORMAL_CLOSURE, "client done")
                            .exceptionally(t -> {
                                ws.abort();
                                return null;
                            });
                } catch (Exception ignored) {
                    ws.abort();
                }
            }
            // Releases a finish call still waiting.
            finishedLatch.countDown();
        }

        private void touch() {
            lastTouch = System.currentTimeMillis();
        }

        // ---- WebSocket.Listener ----

        @Override
        public void onOpen(WebSocket webSocket) {
            // Requests unlimited messages so every incoming frame is delivered without further
            // demand calls.
            webSocket.request(Long.MAX_VALUE);
            this.webSocket = webSocket;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Fragments are accumulated until the last one, so handleEvent always sees one whole
            // message.
            textBuf.append(data);
            if (last) {
                String raw = textBuf.toString();
                textBuf.setLength(0);
                handleEvent(raw);
            }
            // Null tells the WebSocket the text may be reclaimed at once, which holds because it
            // was copied into textBuf.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // 通道关闭：视为流结束，释放所有等待方。
            ended = true;
            // Any close from the service counts as end of stream.
            finishedLatch.countDown();
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            fail("识别通道异常: " + (error.getMessage() == null ? error.toString() : error.getMessage()));
        }

        // ---- 服务端事件处理 ----

        private void handleEvent(String raw) {
            JSONObject json;
            try {
                // Text that is not JSON is ignored at debug level.
                json = JSONUtil.parseObj(raw);
            } catch (Exception ignored) {
                log.debug("[ASR] 非 JSON 控制帧已忽略: session={}", sessionId);
                return;
            }

            JSONObject header = json.getJSONObject("header");
            // A missing header yields an empty event, which falls to the default branch.
            String event = header == null ? "" : header.getStr("event", "");
            switch (event) {
                case AsrParams.EVENT_TASK_STARTED -> onTaskStarted();
                case AsrParams.EVENT_RESULT_GENERATED -> onResult(json);
                case AsrParams.EVENT_TASK_FINISHED -> {
                    ended = true;
                    finishedLatch.countDown();
                }
                case AsrParams.EVENT_TASK_FAILED -> {
                    // In probe mode the message is prefixed, with a generic fallback when the
                    // service gives none.
                    String message = header == null ? null : header.getStr("error_message");
                    fail(probeMode
                            ? "服务拒绝: " + (message == null ? "鉴权或参数错误" : message)
                            : (message == null || message.isBlank() ? "识别任务失败" : message));
                }
                default -> {
                    // 其他事件忽略
                }
            }
        }

        private synchronized void onTaskStarted() {
            started = true;
            // A probe only needs proof of connection, so it completes and releases the latch
            // without touching audio.
            if (probeMode) {
                probeOutcome.complete("已连通");
                finishedLatch.countDown();
                return;
            }
            // 按序回放缓存期音频帧；期间已请求收尾则随后发 finish-task。
            List<byte[]> pending;
            boolean stopNow;
            // Buffered frames are copied, cleared and queued under the lock.
            synchronized (this) {
                pending = new ArrayList<>(buffered);
                buffered.clear();
                stopNow = wantStop;
            }
            for (byte[] frame : pending) {
                enqueue(ByteBuffer.wrap(frame));
            }
            // finish-task is queued after the replayed frames, so the service receives all audio
            // before the stop.
            if (stopNow) {
                enqueue(buildFinishTask());
            }
        }

        private void onResult(JSONObject json) {
            JSONObject payload = json.getJSONObject("payload");
            JSONObject output = payload == null ? null : payload.getJSONObject("output");
            if (output == null) {
                return;
            }
            JSONObject sentence = output.getJSONObject("sentence");
            // Text may sit under output.sentence or directly under output.
            JSONObject node = sentence != null ? sentence : output;

            String text = node.getStr("text");
            // Only a missing text is skipped; an empty string is still recorded.
            if (text == null) {
                return;
            }
            boolean sentenceEnd = node.getBool("sentence_end", false);
            synchronized (this) {
                // Example: interim "hel", then interim "hello", then a final "hello." appends
                // "hello." to segments and clears partial.
                if (sentenceEnd) {
                    segments.add(text);
                    partial = "";
                } else {
                    partial = text;
                }
            }
        }

        private void fail(String message) {
            // The first error wins; later failures do not overwrite it.
            if (error == null) {
                error = message;
            }
            ended = true;
            if (probeMode) {
                // Has no effect if the probe already completed.
                probeOutcome.completeExceptionally(new AsrRelayException(message));
            }
            finishedLatch.countDown();
        }

        // ---- 请求构造 ----

        /** duplex 全双工 run-task 请求。 */
        private String buildRunTask() {
            // task_id ties run-task, finish-task and server events to this session.
            JSONObject header = new JSONObject()
                    .set("action", AsrParams.ACTION_RUN_TASK)
                    .set("task_id", sessionId)
                    .set("streaming", AsrParams.STREAMING_DUPLEX);
            JSONObject parameters = new JSONObject()
                    .set("format", spec.format())
                    .set("sample_rate", spec.sampleRate());
            JSONObject payload = new JSONObject()
                    .set("task_group", AsrParams.TASK_GROUP_AUDIO)
                    .set("task", AsrParams.TASK_ASR)
                    .set("function", AsrParams.FUNCTION_RECOGNITION)
                    .set("model", spec.model())
                    .set("parameters", parameters)
                    .set("input", new JSONObject());
            // Serialized as the {header, payload} envelope the service expects.
            return new JSONObject().set("header", header).set("payload", payload).toString();
        }

        private String buildFinishTask() {
            // Reuses the same task_id with an empty input.
            JSONObject header = new JSONObject()
                    .set("action", AsrParams.ACTION_FINISH_TASK)
                    .set("task_id", sessionId)
                    .set("streaming", AsrParams.STREAMING_DUPLEX);
            return new JSONObject()
                    .set("header", header)
                    .set("payload", new JSONObject().set("input", new JSONObject()))
                    .toString();
        }

        // ---- 串行发送：音频帧与文本帧同一队列，发送 future 完成后再发下一帧 ----

        private void enqueue(Object frame) {
            boolean shouldPump;
            synchronized (this) {
                // Frames for a closed session are dropped silently.
                if (closed) {
                    return;
                }
                outbox.add(frame);
                // Only the caller that flips pumping starts the pump; other callers just append,
                // so sends never overlap.
                shouldPump = !pumping;
                if (shouldPump) {
                    pumping = true;
                }
            }
            if (shouldPump) {
                pump();
            }
        }

        private void pump() {
            Object frame;
            synchronized (this) {
                frame = outbox.poll();
                // An empty queue clears pumping under the lock, so a concurrent enqueue starts a
                // new chain.
                if (frame == null) {
                    pumping = false;
                    return;
                }
            }
            WebSocket ws = webSocket;
            if (ws == null) {
                // With no socket the session is failed.
                fail("识别通道尚未建立");
                return;
            }
            // Strings go out as text frames and buffers as binary, each as a complete final frame.
            CompletableFuture<?> sent = frame instanceof String text
                    ? ws.sendText(text, true)
                    : ws.sendBinary((ByteBuffer) frame, true);
            // The next frame is sent only after the previous send completes; a send error fails
            // the session and stops the chain.
            sent.whenComplete((ignored, error) -> {
                if (error != null) {
                    fail("转发音频失败: " + error.getMessage());
                    return;
                }
                pump();
            });
        }
    }
}
