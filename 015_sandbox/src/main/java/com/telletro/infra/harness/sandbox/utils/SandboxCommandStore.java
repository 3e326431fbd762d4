/*
 * Keeps an in-memory command history for each chat session for as long as the bean lives. record
 * appends to a list that is created the first time a session id is used. getCommands and
 * getCommandCount read that list, and clear drops it so the next record starts a new list. Nothing
 * is persisted or trimmed.
 */
package com.telletro.infra.harness.sandbox.utils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 命令记录存储
 * <p>
 * 按会话存储沙箱执行的命令历史（命令、输出、状态、耗时、时间戳）。
 */
@Slf4j
@Component
public class SandboxCommandStore {

    /** key: chatSessionId → 该会话的命令记录列表 */
    private final ConcurrentHashMap<String, List<CommandRecord>> store = new ConcurrentHashMap<>();

    /** 记录一条命令 */
    public void record(String chatSessionId, CommandRecord record) {
        // computeIfAbsent creates the list atomically, so two first records for the same session
        // land in one synchronized list and neither is lost.
        store.computeIfAbsent(chatSessionId, k -> Collections.synchronizedList(new ArrayList<>()))
                .add(record);
        log.debug("[CommandStore] 记录命令: sessionId={}, type={}", chatSessionId, record.getType());
    }

    /** 获取会话的所有命令记录（时间正序） */
    public List<CommandRecord> getCommands(String chatSessionId) {
        List<CommandRecord> list = store.get(chatSessionId);
        // Returns a snapshot copied through the synchronized list, so callers can iterate while
        // records are still being added. The order is the order of record calls, and an unknown
        // session gets an immutable empty list.
        return list != null ? new ArrayList<>(list) : Collections.emptyList();
    }

    /** 获取命令数量 */
    public int getCommandCount(String chatSessionId) {
        List<CommandRecord> list = store.get(chatSessionId);
        return list != null ? list.size() : 0;
    }

    /** 清除指定会话的命令记录 */
    public void clear(String chatSessionId) {
        store.remove(chatSessionId);
        log.debug("[CommandStore] 已清除: sessionId={}", chatSessionId);
    }

    // ========== 嵌套类 ==========

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CommandRecord {
        /** 命令类型 */
        private String type;
        /** 执行的命令或操作描述 */
        private String command;
        /** 标准输出 */
        private String stdout;
        /** 标准错误 */
        private String stderr;
        /** 执行状态 */
        private String status;
        /** 耗时(ms) */
        private long durationMs;
        /**
         * The store never sets this field; the caller supplies it.
         */
        private Instant timestamp;
    }
}
