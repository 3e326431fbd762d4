/*
 * Keeps each task's conversation history as a synchronized list inside a concurrent map. Appends
 * go through getOrCreate, so the list is created on first use. get hands out a copy taken under
 * the list's lock, and set replaces the whole history with a new list. Nothing is evicted until
 * remove.
 */
package com.telletro.infra.harness.copilot.session;

import com.telletro.infra.harness.copilot.llm.CopilotLlmMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CopilotSessionStore {

    private final Map<String, List<CopilotLlmMessage>> sessions = new ConcurrentHashMap<>();

    /**
     * Returns the live list. Per the Collections.synchronizedList contract, iterating it directly
     * needs synchronized(list).
     */
    public List<CopilotLlmMessage> getOrCreate(String taskId) {
        return sessions.computeIfAbsent(taskId, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public void append(String taskId, CopilotLlmMessage message) {
        getOrCreate(taskId).add(message);
    }

    public void appendAll(String taskId, List<CopilotLlmMessage> messages) {
        getOrCreate(taskId).addAll(messages);
    }

    public List<CopilotLlmMessage> get(String taskId) {
        List<CopilotLlmMessage> session = sessions.get(taskId);
        if (session == null) {
            return Collections.emptyList();
        }
        // Copying under the list's monitor stops a concurrent append from causing a
        // ConcurrentModificationException while the constructor iterates.
        synchronized (session) {
            return new ArrayList<>(session);
        }
    }

    public void set(String taskId, List<CopilotLlmMessage> messages) {
        // Copies the given messages into a new list, so later changes to the caller's list do not
        // show up here.
        sessions.put(taskId, Collections.synchronizedList(new ArrayList<>(messages)));
    }

    public void remove(String taskId) {
        sessions.remove(taskId);
    }

    /**
     * Returns 0 for an unknown task without creating an entry.
     */
    public int size(String taskId) {
        List<CopilotLlmMessage> session = sessions.get(taskId);
        return session != null ? session.size() : 0;
    }
}
