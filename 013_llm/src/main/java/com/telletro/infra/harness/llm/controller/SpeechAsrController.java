/*
 * Runs a streaming speech-to-text session through start, frame, finish and cancel, plus a probe
 * that tests one model's connection. start asks AsrModelResolver for the current org's resolution.
 * Only when that resolution is ready does it hand the spec and an owner key to AsrRelayService,
 * which returns a session id. Frame, finish and cancel send that id back with an owner key rebuilt
 * from the current org and operator. Every relay call sits in a try block that turns exceptions
 * into an error AjaxResult carrying the exception's message or a fallback text.
 */
package com.telletro.infra.harness.llm.controller;

import com.telletro.infra.common.facade.response.AjaxResult;
import com.telletro.infra.harness.llm.speech.AsrModelResolver;
import com.telletro.infra.harness.llm.speech.AsrModelSpec;
import com.telletro.infra.harness.llm.speech.AsrRelayService;
import com.telletro.infra.harness.llm.speech.AsrResolution;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 语音识别（ASR）控制器，提供流式语音转文字的会话接口。
 *
 * <p>组织与操作者信息取自
 * {@link com.telletro.infra.harness.llm.controller.LlmAccountContext}；
 * 音频帧由 {@link AsrRelayService} 转发到解析出的识别模型。
 */
@Slf4j
@RestController
@RequestMapping("/api/infra/harness/asr")
public class SpeechAsrController {

    /**
     * Holds the live sessions; every endpoint except start's readiness check goes through it.
     */
    @Autowired
    private AsrRelayService relay;

    /**
     * Decides which model start uses and which model probe may test.
     */
    @Autowired
    private AsrModelResolver resolver;

    /** 开始一路识别会话。 */
    @PostMapping("/start")
    public AjaxResult start() {

        // The org id may be null here. It is still passed to resolve, and only ownerKey rejects a
        // missing org later.
        Long orgId = LlmAccountContext.orgId();

        // ready 前置校验
        AsrResolution resolution = resolver.resolve(orgId);
        // A resolution that is not ready returns its reason as the error, and no session is
        // opened.
        if (!resolution.ready()) {
            return AjaxResult.error(resolution.reason());
        }

        try {
            // ownerKey is evaluated before relay.start runs. A missing org or operator throws
            // inside the try, so the caller gets that message as an error and no session starts.
            String sessionId = relay.start(resolution.spec(), ownerKey(orgId));
            Map<String, Object> result = new HashMap<>();
            result.put("sessionId", sessionId);
            // The response pairs the session id with the spec's model, sample rate and format.
            result.put("model", resolution.spec().model());
            result.put("sampleRate", resolution.spec().sampleRate());
            result.put("format", resolution.spec().format());
            return AjaxResult.success("识别已开始", result);
        } catch (Exception e) {
            log.error("建立语音识别会话失败", e);
            return AjaxResult.error(message(e));
        }
    }

    /** 转发一帧音频。 */
    @PostMapping("/frame")
    public AjaxResult frame(@RequestBody Map<String, Object> params) {
        try {
            // Missing sessionId or pcm keys become null and are passed to the relay as is. The
            // owner key ties the frame to the caller who started the session.
            Map<String, Object> result = relay.frame(
                    asText(params.get("sessionId")),
                    asText(params.get("pcm")),
                    ownerKey(LlmAccountContext.orgId()));
            return AjaxResult.success(result);
        } catch (Exception e) {
            // Frame failures log only the message at debug level, without a stack trace.
            log.debug("[ASR] 转发音频帧失败: {}", e.getMessage());
            return AjaxResult.error(message(e));
        }
    }

    /** 结束识别并取回最终文本。 */
    @PostMapping("/finish")
    public AjaxResult finish(@RequestBody Map<String, Object> params) {
        try {
            // finish returns the relay's result map unchanged as the success data.
            Map<String, Object> result = relay.finish(
                    asText(params.get("sessionId")),
                    ownerKey(LlmAccountContext.orgId()));
            return AjaxResult.success(result);
        } catch (Exception e) {
            log.warn("[ASR] 收尾失败: {}", e.getMessage());
            return AjaxResult.error(message(e));
        }
    }

    /** 取消识别会话。 */
    @PostMapping("/cancel")
    public AjaxResult cancel(@RequestBody Map<String, Object> params) {
        try {
            // Cancel uses the same session id and owner key pair as frame and finish.
            relay.cancel(asText(params.get("sessionId")), ownerKey(LlmAccountContext.orgId()));
            return AjaxResult.success("已取消");
        } catch (Exception e) {
            log.debug("[ASR] 取消会话失败: {}", e.getMessage());
            return AjaxResult.error(message(e));
        }
    }

    /**
     * 测试连接：对用户选定的模型做一次连接校验，用于 ASR 模型配置页。
     * 仅允许测试当前组织可访问、且为 asr 分类的语音识别模型。
     */
    @PostMapping("/probe")
    public AjaxResult probe(@RequestBody Map<String, Object> params) {
        Long orgId = LlmAccountContext.orgId();
        String providerId = asText(params.get("providerId"));

        // A null spec covers every rejection case with one message. A missing providerId arrives
        // here as null.
        AsrModelSpec spec = resolver.specOf(providerId, orgId);
        if (spec == null) {
            return AjaxResult.error("模型不存在、不属于当前组织，或不是 asr 分类的语音识别模型");
        }

        try {
            // probe never calls resolve, so it tests the chosen model even when the org's ASR
            // setting is not ready.
            return AjaxResult.success(relay.probe(spec));
        } catch (Exception e) {
            log.warn("[ASR] 测试连接失败, provider={}: {}", providerId, e.getMessage());
            return AjaxResult.error(message(e));
        }
    }

    /** 会话归属键：org|operator。 */
    private String ownerKey(Long orgId) {
        // The key joins org and operator: org 12 with operator 34 gives "12|34". Later calls must
        // rebuild the same string to reach the same session.
        Long operatorId = LlmAccountContext.operatorId();
        if (orgId == null || operatorId == null) {
            throw new AsrRelayService.AsrRelayException("缺少登录组织或操作者信息，无法使用语音输入");
        }
        return orgId + "|" + operatorId;
    }

    private static String asText(Object value) {
        // Non-string JSON values are turned into text with toString, so the number 5 becomes "5".
        return value == null ? null : value.toString();
    }

    private static String message(Exception e) {
        // A null or blank exception message falls back to the generic speech-recognition failure
        // text.
        return e.getMessage() != null && !e.getMessage().isBlank() ? e.getMessage() : "语音识别失败";
    }
}
