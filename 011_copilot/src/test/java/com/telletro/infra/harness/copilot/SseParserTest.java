/*
 * Checks that SseParser turns a chat-completion SSE text into the same LlmEvents whatever the
 * chunk size. parse cuts the UTF-8 bytes into pieces of n, feeds them as a Flux and blocks for the
 * list. The cases cover reasoning, text and usage ending in one completion, tool-call fragments
 * merged by index, an error object, and a stream that stops at a malformed frame.
 */
package com.telletro.infra.harness.copilot;

import com.telletro.infra.harness.toolkit.event.model.LlmEvent;
import com.telletro.infra.harness.toolkit.event.model.StreamCompleted;
import com.telletro.infra.harness.toolkit.event.model.StreamError;
import com.telletro.infra.harness.toolkit.event.model.TextDelta;
import com.telletro.infra.harness.toolkit.event.model.ThinkingDelta;
import com.telletro.infra.harness.toolkit.event.model.ToolCallDelta;
import com.telletro.infra.harness.toolkit.event.model.ToolCallInfo;
import com.telletro.infra.harness.toolkit.event.model.UsageReport;
import com.telletro.infra.harness.toolkit.event.parser.SseParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

/** OpenAI-style SSE chunks into LlmEvents, however the bytes are split. */
class SseParserTest {

    final SseParser parser = new SseParser();

    /** The stream cut into pieces of n bytes. */
    List<LlmEvent> parse(String sse, int n) {
        // For example, 10 bytes with n = 4 give [0,4), [4,8) and [8,10); Math.min keeps the last
        // piece short.
        byte[] all = sse.getBytes(StandardCharsets.UTF_8);
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < all.length; i += n) chunks.add(Arrays.copyOfRange(all, i, Math.min(all.length, i + n)));
        return parser.parseSseStream(Flux.fromIterable(chunks)).collectList().block();
    }

    static String data(String json) {
        // One frame is a data line closed by a blank line.
        return "data: " + json + "\n\n";
    }

    @Test
    void textThinkingAndUsageSurviveChunksSplitInsideCharacters() {
        // The first line is an SSE comment and yields no event. Each Chinese character is three
        // UTF-8 bytes, so n = 1 and n = 5 split inside characters, while 4096 sends the whole
        // stream at once.
        String sse = ": keep-alive\n\n"
                + data("{\"choices\":[{\"delta\":{\"reasoning_content\":\"想一想\"}}]}")
                + data("{\"choices\":[{\"delta\":{\"content\":\"你好，\"}}]}")
                + data("{\"choices\":[{\"delta\":{\"content\":\"世界\"},\"finish_reason\":null}]}")
                + data("{\"choices\":[{\"delta\":{},\"finish_reason\":\"stop\"}]}")
                + data("{\"choices\":[],\"usage\":{\"prompt_tokens\":7,\"completion_tokens\":3,\"total_tokens\":10}}")
                + "data: [DONE]\n\n";
        for (int n : new int[]{1, 5, 4096}) {
            List<LlmEvent> events = parse(sse, n);
            // The index counts per kind: the thinking delta and the first text delta are both 0,
            // and the second text delta is 1.
            assertEquals(new ThinkingDelta("想一想", 0), events.get(0));
            assertEquals(new TextDelta("你好，", 0), events.get(1));
            assertEquals(new TextDelta("世界", 1), events.get(2));
            // Usage comes before the completion, and the finish chunk plus [DONE] give a single
            // StreamCompleted, so there are five events in all.
            assertEquals(new UsageReport(7, 3, 10), events.get(3));
            StreamCompleted done = assertInstanceOf(StreamCompleted.class, events.get(4));
            assertEquals("stop", done.finishReason());
            assertEquals("你好，世界", done.fullText());
            assertEquals("想一想", done.reasoning());
            assertFalse(done.hasToolCalls());
            assertEquals(5, events.size());
        }
    }

    @Test
    void toolCallDeltasAccumulatePerIndex() {
        // Index 0 opens c1 with empty arguments and index 1 brings c2 whole; then two fragments
        // add {"x": and 1} to c1. A chunk size of 7 splits every frame.
        String sse = data("{\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"id\":\"c1\",\"type\":\"function\",\"function\":{\"name\":\"a\",\"arguments\":\"\"}}]}}]}")
                + data("{\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":1,\"id\":\"c2\",\"function\":{\"name\":\"b\",\"arguments\":\"{}\"}}]}}]}")
                + data("{\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"function\":{\"arguments\":\"{\\\"x\\\":\"}}]}}]}")
                + data("{\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"function\":{\"arguments\":\"1}\"}}]},\"finish_reason\":\"tool_calls\"}]}");
        List<LlmEvent> events = parse(sse, 7);
        assertEquals(new ToolCallDelta(0, "c1", "a", ""), events.get(0));
        assertEquals(new ToolCallDelta(1, "c2", "b", "{}"), events.get(1));
        // later fragments of a started call carry no name
        assertNull(((ToolCallDelta) events.get(2)).name());
        // no [DONE]: the end of input after a finish_reason completes the stream
        StreamCompleted done = assertInstanceOf(StreamCompleted.class, events.getLast());
        // Fragments join per index, so "" + {"x": + 1} gives {"x":1}, and the calls come in index
        // order.
        assertEquals(List.of(new ToolCallInfo("c1", "a", "{\"x\":1}"), new ToolCallInfo("c2", "b", "{}")), done.toolCalls());
        assertEquals("tool_calls", done.finishReason());
    }

    @Test
    void errorsAndCutStreams() {
        // An error object yields only a StreamError of its code and message, with no completion.
        List<LlmEvent> failed = parse(data("{\"error\":{\"message\":\"quota exceeded\",\"code\":\"429\"}}"), 64);
        assertEquals(List.of(new StreamError("429", "quota exceeded")), failed);

        // a stream cut before any finish_reason or [DONE] yields its deltas but no completion
        List<LlmEvent> cut = parse(data("{\"choices\":[{\"delta\":{\"content\":\"half\"}}]}") + "data: {not json\n\n", 3);
        // The malformed frame after the text adds no event, not even an error.
        assertEquals(List.of(new TextDelta("half", 0)), cut);
    }
}
