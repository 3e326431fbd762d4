/*
 * Parses an OpenAI-compatible chat-completion SSE stream (raw byte chunks, split anywhere) into
 * LlmEvents: content deltas become TextDelta, reasoning_content/reasoning deltas ThinkingDelta,
 * tool_calls deltas ToolCallDelta (accumulated per index), a usage object UsageReport, an error
 * object StreamError. When the stream ends ([DONE] or end of input) after a finish_reason or
 * [DONE], one StreamCompleted carries the finish reason, the full text and reasoning, and the
 * complete tool calls in index order.
 */
package com.telletro.infra.harness.toolkit.event.parser;

import com.telletro.infra.harness.toolkit.event.model.LlmEvent;
import com.telletro.infra.harness.toolkit.event.model.StreamCompleted;
import com.telletro.infra.harness.toolkit.event.model.StreamError;
import com.telletro.infra.harness.toolkit.event.model.TextDelta;
import com.telletro.infra.harness.toolkit.event.model.ThinkingDelta;
import com.telletro.infra.harness.toolkit.event.model.ToolCallDelta;
import com.telletro.infra.harness.toolkit.event.model.ToolCallInfo;
import com.telletro.infra.harness.toolkit.event.model.UsageReport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

@Slf4j
@Component
public class SseParser {

    /**
     * Used only for readTree on each payload, with no configuration changed after creation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DONE = "[DONE]";

    public Flux<LlmEvent> parseSseStream(Flux<byte[]> source) {
        // One parsing state per subscription, so a resubscribed stream starts clean.
        return Flux.defer(() -> {
            State state = new State();
            // Each chunk's events are emitted in order; finish runs only after the source
            // completes normally, so a stream that ends in error gets no StreamCompleted.
            return source.concatMapIterable(state::feed)
                    .concatWith(Flux.defer(() -> Flux.fromIterable(state.finish())));
        });
    }

    /**
     * Mutable and unsynchronised; it relies on Reactor delivering one chunk at a time to a single
     * subscription.
     */
    private static final class State {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        /**
         * Holds the data lines of the event being read; one event's lines are joined with '\n'
         * until a blank line dispatches them.
         */
        private final StringBuilder data = new StringBuilder();
        private final StringBuilder text = new StringBuilder();
        private final StringBuilder reasoning = new StringBuilder();
        /**
         * A TreeMap, so StreamCompleted lists tool calls by ascending index whatever order their
         * deltas arrived in.
         */
        private final Map<Integer, String[]> tools = new TreeMap<>(); // index -> {id, name, args}
        private String finishReason;
        /**
         * Set on [DONE]; every payload dispatched afterwards is ignored.
         */
        private boolean done;
        /**
         * Guards complete so at most one StreamCompleted is emitted, even though both [DONE] and
         * finish can reach it.
         */
        private boolean completed;
        /**
         * Sequence numbers of the emitted TextDelta and ThinkingDelta events, each counting from 0
         * on its own.
         */
        private int textIndex;
        private int thinkingIndex;

        /** Bytes are kept until a full line arrives, so a UTF-8 character split across chunks stays whole. */
        List<LlmEvent> feed(byte[] chunk) {
            List<LlmEvent> out = new ArrayList<>();
            for (byte b : chunk) {
                if (b == '\n') {
                    onLine(line.toString(StandardCharsets.UTF_8), out);
                    line.reset();
                } else {
                    line.write(b);
                }
            }
            return out;
        }

        List<LlmEvent> finish() {
            List<LlmEvent> out = new ArrayList<>();
            // Bytes after the last newline are handled as a final line, and dispatch then flushes
            // an event that had no closing blank line; e.g. a stream ending in data:
            // {...,"finish_reason":"stop"} with no newline still yields its deltas and a
            // StreamCompleted.
            if (line.size() > 0) {
                onLine(line.toString(StandardCharsets.UTF_8), out);
                line.reset();
            }
            dispatch(out);
            complete(out);
            return out;
        }

        private void onLine(String raw, List<LlmEvent> out) {
            // Lines are split on '\n' only, so a '\r' left by a CRLF ending is removed here.
            String l = raw.endsWith("\r") ? raw.substring(0, raw.length() - 1) : raw;
            if (l.isEmpty()) {
                dispatch(out);
            } else if (l.startsWith("data:")) {
                if (!data.isEmpty()) data.append('\n');
                // The "data:" prefix is five characters; all leading whitespace after it is
                // dropped.
                data.append(l.substring(5).stripLeading());
            }
            // "event:", "id:", "retry:" and ":" comment lines carry nothing the events need.
        }

        private void dispatch(List<LlmEvent> out) {
            // A blank line with no data before it, e.g. after comment lines, emits nothing.
            if (data.isEmpty()) return;
            String payload = data.toString().trim();
            data.setLength(0);
            if (done || payload.isEmpty()) return;
            if (DONE.equals(payload)) {
                done = true;
                // [DONE] completes the stream even when no finish_reason was seen, leaving the
                // reason null in StreamCompleted.
                complete(out);
                return;
            }
            JsonNode root;
            try {
                root = MAPPER.readTree(payload);
            } catch (Exception e) {
                log.warn("SSE 数据块不是合法 JSON，已跳过: {}", payload.length() > 200 ? payload.substring(0, 200) : payload);
                return;
            }
            JsonNode error = root.get("error");
            // An error object ends handling of this payload, so any choices or usage beside it are
            // not read; code falls back to "error" and message to the error object's JSON.
            if (error != null && !error.isNull()) {
                String code = error.hasNonNull("code") ? error.get("code").asText() : "error";
                String message = error.hasNonNull("message") ? error.get("message").asText() : error.toString();
                out.add(new StreamError(code, message));
                return;
            }
            JsonNode choices = root.get("choices");
            if (choices != null && choices.isArray()) {
                for (JsonNode choice : choices) {
                    onChoice(choice, out);
                }
            }
            JsonNode usage = root.get("usage");
            if (usage != null && usage.isObject()) {
                // Missing token counts become 0.
                out.add(new UsageReport(usage.path("prompt_tokens").asInt(0),
                        usage.path("completion_tokens").asInt(0), usage.path("total_tokens").asInt(0)));
            }
        }

        private void onChoice(JsonNode choice, List<LlmEvent> out) {
            // Reads delta for streamed chunks and falls back to message, so a whole non-streamed
            // response in one payload is also handled.
            JsonNode delta = choice.has("delta") ? choice.get("delta") : choice.get("message");
            if (delta != null && delta.isObject()) {
                String thought = textOf(delta, "reasoning_content");
                // The reasoning field is read only when reasoning_content is absent or null; an
                // empty reasoning_content stops the fallback and emits nothing.
                if (thought == null) thought = textOf(delta, "reasoning");
                if (thought != null && !thought.isEmpty()) {
                    reasoning.append(thought);
                    out.add(new ThinkingDelta(thought, thinkingIndex++));
                }
                String content = textOf(delta, "content");
                if (content != null && !content.isEmpty()) {
                    text.append(content);
                    out.add(new TextDelta(content, textIndex++));
                }
                JsonNode calls = delta.get("tool_calls");
                if (calls != null && calls.isArray()) {
                    for (JsonNode call : calls) {
                        onToolCall(call, out);
                    }
                }
            }
            JsonNode finish = choice.get("finish_reason");
            if (finish != null && !finish.isNull() && !finish.asText().isEmpty()) {
                // The last non-empty finish_reason seen across all choices and payloads wins.
                finishReason = finish.asText();
            }
        }

        private void onToolCall(JsonNode call, List<LlmEvent> out) {
            // A call without an index takes the next free slot; e.g. with no calls yet, two
            // unindexed calls in one delta become 0 and 1, but a later unindexed continuation
            // opens a new slot instead of joining one.
            int index = call.path("index").asInt(tools.size());
            // Arguments start as "" so appending never yields the text "null".
            String[] acc = tools.computeIfAbsent(index, k -> new String[]{null, null, ""});
            String id = textOf(call, "id");
            // A later non-empty id replaces an earlier one.
            if (id != null && !id.isEmpty()) acc[0] = id;
            JsonNode fn = call.get("function");
            String name = fn != null ? textOf(fn, "name") : null;
            // Only the first delta naming the call reports the name: it marks the call's start.
            String newName = null;
            if (name != null && !name.isEmpty() && acc[1] == null) {
                acc[1] = name;
                newName = name;
            }
            String args = fn != null ? textOf(fn, "arguments") : null;
            if (args == null) args = "";
            // Argument fragments join in arrival order, e.g. {"a" then :1} gives {"a":1}.
            acc[2] = acc[2] + args;
            // One delta event per call entry, even when this fragment carries no arguments.
            out.add(new ToolCallDelta(index, acc[0], newName, args));
        }

        private void complete(List<LlmEvent> out) {
            // Runs only once a finish reason or [DONE] has been seen; without either, the end of
            // input emits no StreamCompleted.
            if (completed || (finishReason == null && !done)) return;
            completed = true;
            List<ToolCallInfo> calls = new ArrayList<>();
            for (String[] acc : tools.values()) {
                calls.add(new ToolCallInfo(acc[0], acc[1], acc[2]));
            }
            out.add(new StreamCompleted(finishReason, text.toString(), reasoning.toString(), calls));
        }

        private static String textOf(JsonNode node, String field) {
            JsonNode v = node.get(field);
            // asText gives a number's text, e.g. 3 becomes "3", and an object or array gives "".
            return v == null || v.isNull() ? null : v.asText();
        }
    }
}
