/*
 * Builds the timestamped event objects for one copilot task, each carrying an event type and a
 * payload. Every static factory delegates to of(), which fills in taskId, type, payload and
 * creation time. The payload is either one of the nested data classes or a HashMap with fixed
 * string keys. The factories never set seq, blockId or blockSeq, so those stay 0 or null until a
 * caller sets them through the Lombok-generated setters; roundId is set only by the three-argument
 * userMessage.
 */
package com.telletro.infra.harness.copilot.dto;

import com.telletro.infra.harness.copilot.enums.CopilotEventType;
import com.telletro.infra.harness.toolkit.ToolReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 事件数据对象，每个事件包含类型、数据和时间戳。
 */
@Data
public class CopilotEventDto {

    private String taskId;
    private CopilotEventType eventType;
    private Object data;
    private long timestamp;
    /**
     * seq and blockSeq default to 0 because no factory assigns them, so a 0 here means the caller
     * has not numbered the event yet.
     */
    private long seq;
    private String roundId;
    private String blockId;
    private long blockSeq;

    // 静态工厂方法
    public static CopilotEventDto of(String taskId, CopilotEventType eventType, Object data) {
        // The timestamp is taken when the object is built, not when it is sent, so events created
        // in a batch can share the same millisecond value.
        CopilotEventDto dto = new CopilotEventDto();
        dto.setTaskId(taskId);
        dto.setEventType(eventType);
        dto.setData(data);
        dto.setTimestamp(System.currentTimeMillis());
        return dto;
    }

    // 便捷方法：Token事件
    public static CopilotEventDto token(String taskId, String content) {
        // token and thinking both wrap a TokenData; only the event type tells the two streams
        // apart.
        return of(taskId, CopilotEventType.TOKEN, new TokenData(content));
    }

    // 便捷方法：思考事件
    public static CopilotEventDto thinking(String taskId, String content) {
        return of(taskId, CopilotEventType.THINKING, new TokenData(content));
    }

    // 便捷方法：工具调用开始
    public static CopilotEventDto toolCallStart(String taskId, String toolCallId, String toolName, Object args) {
        return of(taskId, CopilotEventType.TOOL_CALL_START, new ToolCallData(toolCallId, toolName, args));
    }

    // 便捷方法：工具调用结束
    public static CopilotEventDto toolCallEnd(String taskId, String toolCallId, String toolName, boolean success, String output,
                                                List<ToolReference> references) {
        ToolCallResultData data = new ToolCallResultData(toolCallId, toolName, success, output, references);
        return of(taskId, CopilotEventType.TOOL_CALL_END, data);
    }

    // 便捷方法：完成事件
    public static CopilotEventDto complete(String taskId, String text, int iterations) {
        return of(taskId, CopilotEventType.COMPLETE, new CompleteData(text, iterations));
    }

    // 便捷方法：错误事件
    public static CopilotEventDto error(String taskId, String message) {
        return of(taskId, CopilotEventType.ERROR, new ErrorData(message));
    }

    // 便捷方法：中止事件
    public static CopilotEventDto abort(String taskId) {
        // An abort event carries no payload, so consumers must handle null data for ABORT.
        return of(taskId, CopilotEventType.ABORT, null);
    }

    // 便捷方法：Steer事件（用户插话）
    public static CopilotEventDto steer(String taskId, String text, String clientMsgId, String source) {
        // HashMap accepts null values, so a null clientMsgId or source is still stored under its
        // key rather than left out.
        Map<String, Object> data = new HashMap<>();
        data.put("text", text);
        data.put("clientMsgId", clientMsgId);
        data.put("source", source);
        return of(taskId, CopilotEventType.STEER, data);
    }

    // 便捷方法：Steer已应用
    public static CopilotEventDto steerApplied(String taskId, int iteration, String phase) {
        // The iteration is autoboxed to an Integer in the map.
        Map<String, Object> data = new HashMap<>();
        data.put("iteration", iteration);
        data.put("phase", phase);
        return of(taskId, CopilotEventType.STEER_APPLIED, data);
    }

    /**
     * This variant sets no roundId, either in the map or on the object, so both stay null.
     */
    @Deprecated
    public static CopilotEventDto userMessage(String taskId, String message) {
        Map<String, Object> data = new HashMap<>();
        data.put("message", message);
        return of(taskId, CopilotEventType.USER_MESSAGE, data);
    }

        public static CopilotEventDto userMessage(String taskId, String message, String roundId) {
            Map<String, Object> data = new HashMap<>();
            data.put("message", message);
            data.put("roundId", roundId);
            // The roundId is stored twice, inside the data map and on the object itself, so a
            // reader of either one sees the same round.
            CopilotEventDto dto = of(taskId, CopilotEventType.USER_MESSAGE, data);
            dto.setRoundId(roundId);
            return dto;
        }

    /** 沙箱环境准备开始 */
    public static CopilotEventDto envPrepareStart(String taskId, String message) {
        Map<String, Object> data = new HashMap<>();
        data.put("message", message);
        return of(taskId, CopilotEventType.ENV_PREPARE_START, data);
    }

    /** 沙箱环境准备就绪 */
    public static CopilotEventDto envPrepareReady(String taskId, java.util.List<String> details) {
        Map<String, Object> data = new HashMap<>();
        // A null details list becomes an empty immutable list, so the "details" entry is never
        // null; a non-null list is stored by reference.
        data.put("details", details != null ? details : java.util.List.of());
        return of(taskId, CopilotEventType.ENV_PREPARE_READY, data);
    }

    // 内部数据类
    @Data
    public static class TokenData {
        private final String content;
        public TokenData(String content) { this.content = content; }
    }

    @Data
    public static class ToolCallData {
        private final String toolCallId;
        private final String toolName;
        private final Object args;
        private final String displayName;
        private final String category;
        private final String categoryLabel;
        private final String purpose;

        public ToolCallData(String toolCallId, String toolName, Object args) {
            // The three-argument constructor, which toolCallStart uses, leaves displayName,
            // category, categoryLabel and purpose null. Every constructor chains down to the
            // seven-argument one.
            this(toolCallId, toolName, args, null, null, null, null);
        }

        public ToolCallData(String toolCallId, String toolName, Object args,
                            String displayName, String category, String categoryLabel) {
            this(toolCallId, toolName, args, displayName, category, categoryLabel, null);
        }

        /**
         * All fields are final, so this is the only place they are assigned.
         */
        public ToolCallData(String toolCallId, String toolName, Object args,
                String displayName, String category, String categoryLabel, String purpose) {
            this.toolCallId = toolCallId;
            this.toolName = toolName;
            this.args = args;
            this.displayName = displayName;
            this.category = category;
            this.categoryLabel = categoryLabel;
            this.purpose = purpose;
        }
    }

    @Data
    public static class ToolCallResultData {
        private final String toolCallId;
        private final String toolName;
        private final boolean success;
        private final String output;
        private final java.util.List<ToolReference> references;
        private final String trust;

        public ToolCallResultData(String toolCallId, String toolName, boolean success, String output,
                                  java.util.List<ToolReference> references) {
            // The five-argument form, which toolCallEnd uses, always fills in "internal" as the
            // trust value.
            this(toolCallId, toolName, success, output, references, "internal");
        }

        public ToolCallResultData(String toolCallId, String toolName, boolean success, String output,
                                  java.util.List<ToolReference> references, String trust) {
            this.toolCallId = toolCallId;
            this.toolName = toolName;
            this.success = success;
            this.output = output;
            this.references = references;
            // A null or blank trust, for example "  ", falls back to "internal", so trust is never
            // null or blank after construction.
            this.trust = (trust == null || trust.isBlank()) ? "internal" : trust;
        }
    }

    @Data
    public static class CompleteData {
        private final String text;
        /**
         * The iteration count is passed through unchanged from complete(); nothing here checks its
         * range.
         */
        private final int iterations;
        public CompleteData(String text, int iterations) {
            this.text = text;
            this.iterations = iterations;
        }
    }

    @Data
    public static class ErrorData {
        private final String message;
        /**
         * The error message is stored as given and may be null.
         */
        public ErrorData(String message) { this.message = message; }
    }

    /**
     * 文件产出事件数据，包含文件名、大小、业务 ID、下载链接等。
     */
    @Data
    public static class FileArtifactData {
        /**
         * No factory in this class builds a FileArtifactData, so callers create it directly and
         * pass it to of() or setData.
         */
        private final String fileName;
        private final long fileSize;
        private final String storageId;
        private final String downloadUrl;
        private final String mimeType;

        /**
         * fileSize is a primitive long, so an unknown size cannot be null and must be passed as
         * some number such as 0.
         */
        public FileArtifactData(String fileName, long fileSize, String storageId, String downloadUrl, String mimeType) {
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.storageId = storageId;
            this.downloadUrl = downloadUrl;
            this.mimeType = mimeType;
        }
    }

    /**
     * Token / 上下文用量事件数据。
     */
    @Data
    public static class ContextUsageData {

        /** 本轮 prompt tokens */
        private int promptTokens;

        /** 本轮 completion tokens */
        private int completionTokens;

        /** 本轮总 tokens */
        private int totalTokens;

        /** 会话累计总 tokens */
        private long sessionTotalTokens;

        /** 会话累计 model 调用次数 */
        private int sessionModelCalls;

        /** 模型上下文窗口上限 */
        private int maxContextTokens;

        /** 当前上下文占窗口比例 */
        private double percent;

        /** 消息总数 */
        private int messageCount;

        /** 上下文估算 tokens */
        private int estimatedTokens;

        /** 触发压缩的阈值 tokens */
        private int compressThresholdTokens;

        /** 是否发生过上下文压缩 */
        private boolean compressed;

        /** 压缩次数 */
        private int compressCount;

        /** 最近一次压缩前估算 tokens */
        private int lastCompressBefore;

        /** 最近一次压缩后估算 tokens */
        private int lastCompressAfter;

        /** 有效模型名 */
        private String model;

        /** 模型别名 */
        private String modelAlias;

        /** 用量为估算值 */
        private boolean approximate;
    }
}
