/*
 * Turns a profile's free-form configJson capability pack into fields on a task-creation DTO.
 * assertParsable is the strict check and throws when the text is not a JSON object. apply is the
 * lenient loader used at run time: it logs a warning on bad JSON and leaves the DTO untouched.
 * Blank config is valid for both methods. stringList gives every list field the same rules:
 * trimmed, blanks dropped, and null instead of an empty list.
 */
package com.telletro.infra.harness.copilot.assistant.support;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.telletro.infra.harness.copilot.dto.CopilotCreateTaskDto;
import com.telletro.infra.harness.copilot.enums.CopilotExecutionMode;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 能力包解析（纯逻辑，无依赖可单测）。
 * <p>
 * 副驾的 configJson 是个自由 JSON：可写模型、执行模式、技能 / 工具套件等。
 * 本类把它解析成 {@link CopilotCreateTaskDto} 上的字段。
 * <p>
 * 执行时解析失败只 WARN 不上抛：能力包写坏了不该让规划整轮失败。
 */
@Slf4j
public final class AssistantCapability {

    /**
     * This key is only checked for presence so that a warning can be logged; its value never
     * reaches the DTO.
     */
    private static final String KEY_VISION_MODEL_ID = "visionModelId";

    private AssistantCapability() {
    }

    /**
     * 校验能力包能否解析为 JSON 对象，不能则抛 IllegalArgumentException。
     * 空串算可解析（副驾档案没有能力包是合法的）。
     */
    public static void assertParsable(String configJson) {
        if (StrUtil.isBlank(configJson)) {
            return;
        }
        // This shape check rejects text that is not an object, such as a JSON array, before the
        // full parse. The error message quotes at most 80 characters of the trimmed input.
        if (!JSONUtil.isTypeJSONObject(configJson)) {
            throw new IllegalArgumentException(
                    "能力包必须是一段 JSON 对象（形如 {\"modelId\":\"...\",\"skillNames\":[\"...\"]}），"
                            + "当前内容不是 JSON 对象：" + StrUtil.maxLength(configJson.trim(), 80));
        }
        try {
            // The parsed object is thrown away, because this call exists only to surface a parse
            // exception.
            JSONUtil.parseObj(configJson);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "能力包必须是一段 JSON 对象（形如 {\"modelId\":\"...\",\"skillNames\":[\"...\"]}），"
                            + "当前内容解析不出来：" + StrUtil.maxLength(configJson.trim(), 80)
                            + "（" + e.getMessage() + "）");
        }
    }

    /**
     * 把档案的能力包载入执行请求。dto / configJson 任一为空时静默跳过（空能力包是合法态）。
     */
    public static void apply(String configJson, CopilotCreateTaskDto dto) {
        if (dto == null || StrUtil.isBlank(configJson)) {
            return;
        }
        JSONObject config;
        try {
            config = JSONUtil.parseObj(configJson);
        } catch (Exception e) {
            log.warn("[Assistant] 能力包解析失败，本轮按最小配置执行: error={}", e.getMessage());
            return;
        }
        // modelId, the four lists and maxIterations are set even when their keys are absent, so a
        // missing key writes null over any value the DTO already held.
        dto.setModelId(config.getStr("modelId"));
        String mode = config.getStr("executionMode");
        // executionMode, unlike the other fields, is only set when non-blank, so the DTO keeps its
        // existing mode when the key is missing.
        if (StrUtil.isNotBlank(mode)) {
            dto.setExecutionMode(CopilotExecutionMode.fromCode(mode));
        }
        dto.setSkillNames(stringList(config, "skillNames"));
        dto.setSuiteNames(stringList(config, "suiteNames"));
        dto.setMcpServerIds(stringList(config, "mcpServerIds"));
        dto.setConnectorIds(stringList(config, "connectorIds"));
        dto.setMaxIterations(config.get("maxIterations", Integer.class));
        // 视觉模型配置：能力包里写了只告警，不随副驾生效
        if (config.getObj(KEY_VISION_MODEL_ID) != null) {
            log.warn("[Assistant] 能力包里写了 {}，但视觉模型在本仓是全平台单行配置，"
                    + "本期不随副驾生效（要改请到「视觉模型」配置页）", KEY_VISION_MODEL_ID);
        }
    }

    /**
     * Absent, empty and all-blank arrays all give null, never an empty list. For example, [" a ",
     * "", null] becomes ["a"], and ["", " "] becomes null.
     */
    private static List<String> stringList(JSONObject config, String key) {
        JSONArray array = config.getJSONArray(key);
        if (array == null || array.isEmpty()) {
            return null;
        }
        List<String> values = new ArrayList<>(array.size());
        for (Object item : array) {
            if (item != null && StrUtil.isNotBlank(item.toString())) {
                values.add(item.toString().trim());
            }
        }
        return values.isEmpty() ? null : values;
    }
}
