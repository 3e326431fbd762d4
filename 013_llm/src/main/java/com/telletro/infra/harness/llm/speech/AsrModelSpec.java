/*
 * Holds, as an immutable record, everything the relay needs to open one recognition session; the
 * two accessors apply fallbacks when a value is used rather than when it is stored.
 */
package com.telletro.infra.harness.llm.speech;

/**
 * 在模型管理中配置的一条语音识别模型（category = asr）的完整可调用信息。
 *
 * @param providerId 模型配置ID
 * @param label      展示名
 * @param model      ASR 模型名（如 fun-asr-realtime）
 * @param apiKey     密钥
 * @param wsUrl      识别 WebSocket 地址（空则使用 {@link AsrParams#DEFAULT_WS_URL}）
 * @param format     音频格式（空则 pcm）
 * @param sampleRate 采样率（非正数则 16000）
 * @param language   识别语种（空则 zh）
 */
public record AsrModelSpec(String providerId,
                            String label,
                            String model,
                            String apiKey,
                            String wsUrl,
                            String format,
                            int sampleRate,
                            String language) {

    /** 展示用名称：无展示名时用模型名。 */
    public String displayLabel() {
        // A null or blank label gives the model name.
        return label == null || label.isBlank() ? model : label;
    }

    /** 实际使用的 WebSocket 地址（配置为空时走默认地址）。 */
    public String effectiveWsUrl() {
        // A blank URL from configJson resolves to DEFAULT_WS_URL here, so the resolver can store
        // an empty string unchanged.
        return wsUrl == null || wsUrl.isBlank() ? AsrParams.DEFAULT_WS_URL : wsUrl;
    }
}
