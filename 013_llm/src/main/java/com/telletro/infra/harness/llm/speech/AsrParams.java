/*
 * Holds the constants shared by the model resolver and the relay. They are the category value that
 * marks speech-recognition models, the defaults used when configJson leaves a key out, the action,
 * field and event names of the duplex WebSocket protocol, and the configJson key names.
 */
package com.telletro.infra.harness.llm.speech;

/**
 * 语音输入（ASR）流式识别参数与协议常量。
 *
 * <p>语音识别走 WebSocket 全双工协议；模型管理可通过 configJson 自定义
 * wsUrl/format/sampleRate/language，缺省使用本类常量。</p>
 */
public final class AsrParams {

    // ------------------------------------------------------------------------
    //  默认值（用户在模型管理中未配置时生效）
    // ------------------------------------------------------------------------

    /** 模型分类值：语音识别（ASR）。 */
    public static final String CATEGORY_ASR = "asr";

    /** 默认 WebSocket 地址。 */
    public static final String DEFAULT_WS_URL = "wss://maas.qianwenaiapi.com/api-ws/v1/inference";

    /** 默认识别模型。 */
    public static final String DEFAULT_MODEL = "fun-asr-realtime";

    /** 默认音频容器格式：原始 PCM。 */
    public static final String DEFAULT_FORMAT = "pcm";

    /** 默认采样率（Hz）。 */
    public static final int DEFAULT_SAMPLE_RATE = 16000;

    /** 默认识别语种。 */
    public static final String DEFAULT_LANGUAGE = "zh";

    // ------------------------------------------------------------------------
    //  全双工协议动作 / 取值 / 事件
    // ------------------------------------------------------------------------

    public static final String ACTION_RUN_TASK = "run-task";
    /**
     * run-task opens the recognition task and finish-task asks the service to end it; both carry
     * the session id as task_id.
     */
    public static final String ACTION_FINISH_TASK = "finish-task";

    /**
     * Sent as header.streaming in both run-task and finish-task.
     */
    public static final String STREAMING_DUPLEX = "duplex";

    /**
     * These three fill payload.task_group, payload.task and payload.function of run-task.
     */
    public static final String TASK_GROUP_AUDIO = "audio";
    public static final String TASK_ASR = "asr";
    public static final String FUNCTION_RECOGNITION = "recognition";

    /**
     * Until this event arrives the relay buffers audio instead of sending it.
     */
    public static final String EVENT_TASK_STARTED = "task-started";

    /** 识别结果事件（增量/句末均经此事件下发，差异在 sentence_end 字段）。 */
    public static final String EVENT_RESULT_GENERATED = "result-generated";

    /**
     * task-finished releases a waiting finish call; task-failed records the error and also
     * releases it.
     */
    public static final String EVENT_TASK_FINISHED = "task-finished";
    public static final String EVENT_TASK_FAILED = "task-failed";

    // ------------------------------------------------------------------------
    //  configJson 可读键
    // ------------------------------------------------------------------------

    public static final String CFG_WS_URL = "wsUrl";
    /**
     * Keys read from a model's configJson; blank or non-positive values fall back to the defaults
     * above.
     */
    public static final String CFG_FORMAT = "format";
    public static final String CFG_SAMPLE_RATE = "sampleRate";
    public static final String CFG_LANGUAGE = "language";

    /**
     * Not instantiable.
     */
    private AsrParams() {}
}
