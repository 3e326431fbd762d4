// Stand-in: a plain speech-to-text WebSocket server for runs and tests, speaking the duplex
// protocol that 013_llm's ASR relay uses (run-task -> task-started, binary audio ->
// result-generated, finish-task -> task-finished; task-failed and close on a bad request). It does no
// recognition: each partial and final sentence says how much audio it got. A sentence ends at
// every second of 16-bit mono audio and at finish-task.
package com.telletro.infra.standin.asr;

import com.telletro.infra.standin.llm.Json;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import static com.telletro.infra.standin.llm.Json.obj;

public final class AsrServer extends WebSocketServer {

    private static final Set<String> FORMATS = Set.of("pcm", "wav", "mp3", "opus", "speex", "aac", "amr");

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    /** One recognition task on a connection. */
    private static final class Task {
        String apiKey;
        String id;
        int bytesPerSecond;
        long total;
        long sentenceStart;
        int sentences;
    }

    private AsrServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port: read it from getPort()); stop() ends it. */
    public static AsrServer start(int port) {
        AsrServer server = new AsrServer(port);
        server.start();
        try {
            if (!server.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("ASR stand-in did not start");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (server.startError != null) throw new IllegalStateException("ASR stand-in did not start", server.startError);
        return server;
    }

    public static void main(String[] args) {
        AsrServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("ASR stand-in on ws://127.0.0.1:" + server.getPort() + "/api-ws/v1/inference");
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Task task = new Task();
        String auth = handshake.getFieldValue("Authorization");
        task.apiKey = auth.regionMatches(true, 0, "bearer ", 0, 7) ? auth.substring(7).trim() : "";
        conn.setAttachment(task);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Task task = conn.getAttachment();
        Object msg;
        try {
            msg = Json.parse(message);
        } catch (RuntimeException e) {
            fail(conn, task.id, "InvalidParameter", "message is not JSON: " + e.getMessage());
            return;
        }
        String action = String.valueOf(Json.get(msg, "header", "action"));
        String taskId = (String) Json.get(msg, "header", "task_id");
        if ("run-task".equals(action)) {
            String problem = task.apiKey.isEmpty() ? "InvalidApiKey" : task.id != null ? "task already running" : check(msg);
            if (problem != null) {
                fail(conn, taskId, problem.equals("InvalidApiKey") ? problem : "InvalidParameter",
                        problem.equals("InvalidApiKey") ? "no API key in the Authorization header" : problem);
                return;
            }
            task.id = taskId;
            // Audio is counted as 16-bit samples whatever format run-task named. For mp3, opus and
            // the other compressed formats, the byte counts, sentence breaks and times here do not
            // follow the real length of the audio.
            task.bytesPerSecond = ((Number) Json.get(msg, "payload", "parameters", "sample_rate")).intValue() * 2;
            send(conn, task.id, "task-started", obj());
        } else if ("finish-task".equals(action)) {
            if (task.id == null || !task.id.equals(taskId)) {
                fail(conn, taskId, "InvalidParameter", "finish-task for a task that was not started: " + taskId);
                return;
            }
            if (task.total > task.sentenceStart) sentence(conn, task, true);
            send(conn, task.id, "task-finished", obj("output", obj(),
                    "usage", obj("duration", Math.round(task.total / (double) task.bytesPerSecond))));
            task.id = null;
        } else {
            fail(conn, taskId, "InvalidParameter", "unknown action: " + action);
        }
    }

    /** Why a run-task is refused, or null when it is good. */
    private static String check(Object msg) {
        if (!(Json.get(msg, "header", "task_id") instanceof String id) || id.isBlank()) return "header.task_id is missing";
        if (!"duplex".equals(Json.get(msg, "header", "streaming"))) return "header.streaming must be duplex";
        Map<?, ?> payload = Json.get(msg, "payload") instanceof Map<?, ?> p ? p : Map.of();
        for (List<String> kv : List.of(List.of("task_group", "audio"), List.of("task", "asr"), List.of("function", "recognition"))) {
            if (!kv.get(1).equals(payload.get(kv.get(0)))) return "payload." + kv.get(0) + " must be " + kv.get(1);
        }
        if (!(payload.get("model") instanceof String model) || model.isBlank()) return "payload.model is missing";
        Object format = Json.get(payload, "parameters", "format");
        if (!FORMATS.contains(String.valueOf(format))) return "unsupported audio format: " + format + ", use one of " + FORMATS;
        if (!(Json.get(payload, "parameters", "sample_rate") instanceof Long rate) || rate <= 0) {
            return "payload.parameters.sample_rate must be a positive integer";
        }
        return null;
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer audio) {
        Task task = conn.getAttachment();
        if (task.id == null) {
            fail(conn, null, "InvalidParameter", "audio received before run-task / task-started");
            return;
        }
        task.total += audio.remaining();
        boolean end = task.total - task.sentenceStart >= task.bytesPerSecond;
        sentence(conn, task, end);
    }

    /** Sends the current sentence as a partial result, or as a final one that closes it. */
    private void sentence(WebSocket conn, Task task, boolean end) {
        long bytes = task.total - task.sentenceStart;
        long begin = task.sentenceStart * 1000 / task.bytesPerSecond;
        long endMs = task.total * 1000 / task.bytesPerSecond;
        String text = end
                ? String.format("sentence %d: %d bytes of audio (%.2f s)", task.sentences + 1, bytes, bytes / (double) task.bytesPerSecond)
                : "heard " + bytes + " bytes";
        Map<String, Object> sentence = obj("begin_time", begin, "end_time", end ? endMs : null, "text", text,
                "sentence_end", end);
        send(conn, task.id, "result-generated", obj("output", obj("sentence", sentence), "usage", null));
        if (end) {
            task.sentences++;
            task.sentenceStart = task.total;
        }
    }

    private void fail(WebSocket conn, String taskId, String code, String message) {
        conn.send(Json.write(obj("header", obj("task_id", taskId, "event", "task-failed",
                "error_code", code, "error_message", message), "payload", obj())));
        conn.close(1000, "task failed");
    }

    private void send(WebSocket conn, String taskId, String event, Map<String, Object> payload) {
        conn.send(Json.write(obj("header", obj("task_id", taskId, "event", event, "attributes", obj()), "payload", payload)));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // nothing kept beyond the connection
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
    }
}
