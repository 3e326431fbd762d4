/*
 * Holds constants for retrying and for the message types, command types and response statuses,
 * each of the last three groups in its own nested class.
 */
package com.telletro.infra.harness.llm.constants;

/**
 * 客户端Agent模块常量
 */
public class ClientAgentConstants {

    // 重试配置
    public static final int DEFAULT_MAX_RETRY = 3;
    /**
     * Wait between retries in milliseconds, so 1000L is one second.
     */
    public static final long DEFAULT_RETRY_INTERVAL = 1000L; // ms

    /**
     * 消息类型常量
     */
    public static class MessageType {
        /**
         * Each constant's value equals its own name, so incoming values can be matched against the
         * name directly.
         */
        public static final String CONNECT = "CONNECT";
        /**
         * Same value as CommandType.HEARTBEAT, so a plain string comparison cannot tell the two
         * apart.
         */
        public static final String HEARTBEAT = "HEARTBEAT";
        public static final String COMMAND = "COMMAND";
        public static final String RESPONSE = "RESPONSE";
        public static final String ERROR = "ERROR";
    }

    /**
     * 命令类型常量
     */
    public static class CommandType {
        public static final String EXEC_CMD = "EXEC_CMD";
        public static final String FILE_OPERATE = "FILE_OPERATE";
        public static final String FILE_UPLOAD = "FILE_UPLOAD";
        public static final String SYS_INFO = "SYS_INFO";
        public static final String HEARTBEAT = "HEARTBEAT";
        public static final String EXEC_PYTHON = "EXEC_PYTHON";      // 执行 Python 脚本
        public static final String DB_QUERY = "DB_QUERY";
        public static final String DB_TEST_CONNECTION = "DB_TEST_CONNECTION";
        public static final String DB_LIST_TABLES = "DB_LIST_TABLES";
    }

    /**
     * 响应状态常量
     */
    public static class ResponseStatus {
        public static final String SUCCESS = "SUCCESS";
        public static final String FAIL = "FAIL";
    }
}
