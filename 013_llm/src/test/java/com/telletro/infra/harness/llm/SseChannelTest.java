/*
 * Opens server-sent event channels through MockMvc, pushes data into them with ISSEService, and
 * checks what each channel's response body received. openConn and openConnChannel start async
 * requests whose bodies collect the events, while send, sendNotDone and sendDone write into them
 * by channel id. Once a channel is closed by closeConn, sendDone or closeAllConn, a later send
 * throws IOException.
 */
package com.telletro.infra.harness.llm;

import com.telletro.infra.harness.llm.service.ISSEService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MvcResult;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/** The job of /v1/api/infra/data/scheduler/sse/: open a channel, receive on it, close it. */
class SseChannelTest extends LlmTestBase {

    static final String API = "/v1/api/infra/data/scheduler/sse/";

    @Autowired ISSEService sse;

    @Test
    void channelReceivesDataUntilItIsClosed() throws Exception {
        MvcResult first = mvc.perform(get(API + "openConn/c1")).andReturn();
        MvcResult second = mvc.perform(get(API + "openConnChannel/c2")).andReturn();
        // The request stays open as an async request, which is why the later sends still reach its
        // body.
        assertTrue(first.getRequest().isAsyncStarted());
        sse.send("c1", "hello");
        sse.sendNotDone("c2", "part");
        // sendDone writes [DONE], and the later IOException on c2 shows it also closes the channel
        // without a closeConn call.
        sse.sendDone("c2");
        assertEquals("连接已关闭", json.readTree(mvc.perform(get(API + "closeConn/c1")).andReturn()
                .getResponse().getContentAsString()).path("msg").asText());

        // The bodies are read only after all sends, because events keep landing in the same open
        // response.
        assertTrue(first.getResponse().getContentAsString().contains("data:hello"));
        String c2 = second.getResponse().getContentAsString();
        assertTrue(c2.contains("data:part") && c2.contains("data:[DONE]"), c2);
        assertThrows(IOException.class, () -> sse.send("c1", "late"));
        assertThrows(IOException.class, () -> sse.send("c2", "late"));

        mvc.perform(get(API + "openConn/c3")).andReturn();
        mvc.perform(get(API + "closeAllConn")).andReturn();
        assertThrows(IOException.class, () -> sse.send("c3", "late"));
    }
}
