/*
 * Turns a model's config_json text into four optional sampling values and exposes them for
 * building requests. from parses the text, then readNumber checks each key in turn. A value that
 * is missing, non-numeric, out of range or equal to the protocol default becomes null, and nothing
 * throws. bodyOverrides then emits only the set non-temperature values under their snake_case
 * keys, while callers read temperature from the record directly. describe combines both for
 * logging.
 */
package com.telletro.infra.harness.llm.sampling;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多模态能力统一的采样参数值对象。
 * <p>只承载 temperature / top_p / frequency_penalty / presence_penalty 四个采样旋钮。
 * 配置来源为模型配置的 {@code config_json} JSON。
 *
 * <h2>"未配置" 的语义</h2>
 * 任一旋钮在 JSON 中缺失 → 该字段为 {@code null} → 对下游代表"未配置"。
 * 调用方因此可以用 {@code if (params.temperature() != null)} 来区分"显式配置了 0"和"完全没配置"。
 * 区间校验也遵循同样规则：
 * <ul>
 *     <li>{@code temperature} 不在 {@code [0, 2]} → 视为未配置；</li>
 *     <li>{@code topP} 不在 {@code [0, 1]} → 视为未配置；</li>
 *     <li>{@code frequencyPenalty / presencePenalty} 不在 {@code [-2, 2]} → 视为未配置；</li>
 *     <li>top_p / frequency_penalty / presence_penalty 等于协议默认值 → 视为未配置。</li>
 * </ul>
 *
 */
public record ChatParams(Double temperature,
                         Double topP,
                         Double frequencyPenalty,
                         Double presencePenalty) {

    private static final Logger log = LoggerFactory.getLogger(ChatParams.class);

    /** temperature 字段在 config_json 里的键名。 */
    public static final String CFG_TEMPERATURE = "temperature";
    /** top_p 字段在 config_json 里的键名。 */
    public static final String CFG_TOP_P = "top_p";
    /** frequency_penalty 字段在 config_json 里的键名。 */
    public static final String CFG_FREQUENCY_PENALTY = "frequency_penalty";
    /** presence_penalty 字段在 config_json 里的键名。 */
    public static final String CFG_PRESENCE_PENALTY = "presence_penalty";

    // ───────── 校验区间 ─────────
    // 数值落在区间外 → 视为未配置（不抛错）。

    private static final double TEMPERATURE_MIN      = 0.0;
    /**
     * Bounds are inclusive: a temperature of 2.0 is kept and 2.0001 is dropped.
     */
    private static final double TEMPERATURE_MAX      = 2.0;
    private static final double TOP_P_MIN            = 0.0;
    private static final double TOP_P_MAX            = 1.0;
    private static final double PENALTY_MIN          = -2.0;
    private static final double PENALTY_MAX          = 2.0;

    /**
     * 协议默认值。配置的 top_p / frequency_penalty / presence_penalty 等于此值时归到"未配置"。
     */
    private static final double DEFAULT_TOP_P         = 1.0;
    /**
     * Compared with exact double equality, so top_p 0.9999 is kept while 1 or 1.0 becomes null.
     */
    private static final double DEFAULT_PENALTY       = 0.0;
    /** temperature 不按协议默认值省略，按字面含义采用。 */
    private static final Double NO_OMISSION_DEFAULT   = null;

    /** 空实例——所有旋钮都按"未配置"处理。 */
    public static final ChatParams UNSET = new ChatParams(null, null, null, null);

    /**
     * 从 {@code configJson} 字符串解析采样参数。
     * 解析失败 / 字段缺失 / 类型错误 / 越界均静默降级为 {@code null}（未配置）。
     *
     * @param configJson 模型配置 {@code config_json} 字段（可为 null/空/非 JSON）
     * @return ChatParams 实例；解析失败时返回 {@link #UNSET}
     */
    public static ChatParams from(String configJson) {
        // Null, blank or non-object text and parse failures all come back as an empty object,
        // never null.
        JSONObject obj = parse(configJson);
        // An empty object, including literal {}, returns the shared UNSET instance. A non-empty
        // object whose values all fail still builds a new all-null record, so compare with equals
        // rather than ==.
        if (obj.isEmpty()) {
            return UNSET;
        }
        // Example: {"temperature":0.7,"top_p":1,"frequency_penalty":3,"presence_penalty":"0.5"}
        // gives temperature 0.7, topP null because it is the default, frequencyPenalty null
        // because it is out of range, and presencePenalty 0.5 parsed from the string.
        return new ChatParams(
                readNumber   (obj, CFG_TEMPERATURE,       TEMPERATURE_MIN, TEMPERATURE_MAX, NO_OMISSION_DEFAULT),
                readNumber   (obj, CFG_TOP_P,             TOP_P_MIN,       TOP_P_MAX,       DEFAULT_TOP_P),
                readNumber   (obj, CFG_FREQUENCY_PENALTY, PENALTY_MIN,     PENALTY_MAX,     DEFAULT_PENALTY),
                readNumber   (obj, CFG_PRESENCE_PENALTY,  PENALTY_MIN,     PENALTY_MAX,     DEFAULT_PENALTY)
        );
    }

    /**
     * 把"非 temperature 旋钮"按 snake_case 字段名放进 Map。字段值只有"已配置"才入 Map，
     * 没配置的字段一律不出现。temperature 不在 Map 里。
     *
     * @return 新建的 Map；空 Map 表示"完全没有可附加旋钮"
     */
    public Map<String, Object> bodyOverrides() {
        // Insertion order fixes the keys as top_p, frequency_penalty, presence_penalty, and each
        // call returns a fresh map the caller may add to. For the example above the result is
        // {presence_penalty=0.5}.
        Map<String, Object> overrides = new LinkedHashMap<>();
        putIfSet(overrides, CFG_TOP_P,             topP);
        putIfSet(overrides, CFG_FREQUENCY_PENALTY, frequencyPenalty);
        putIfSet(overrides, CFG_PRESENCE_PENALTY,  presencePenalty);
        return overrides;
    }

    /**
     * 单行可读描述，输出各旋钮的键和值以及请求体附加字段。
     *
     * <p>未配置的字段输出为 {@code 未配置}。
     */
    public String describe() {
        return "temperature=" + shown(temperature)
                + ", top_p="             + shown(topP)
                + ", frequency_penalty=" + shown(frequencyPenalty)
                + ", presence_penalty="  + shown(presencePenalty)
                + ", 请求体附加="          + bodyOverrides();
    }

    private static String shown(Double value) {
        return value == null ? "未配置" : String.valueOf(value);
    }

    private static void putIfSet(Map<String, Object> target, String key, Double value) {
        if (value != null) target.put(key, value);
    }

    // ───────── 私有解析小块 ─────────

    /**
     * 从 JSON 对象里读出一个数值旋钮；区间外 / 类型错误 / 缺失 → 返回 null（未配置）；
     * 等于协议默认值（top_p=1 / penalty=0）→ 同样返回 null。
     */
    private static Double readNumber(JSONObject obj, String key,
                                     double min, double max, Double protocolDefault) {
        // A missing key is silent; only values that are present but unusable are logged below.
        if (!obj.containsKey(key)) {
            return null;
        }
        // Booleans, nested objects and unparseable strings all become null here.
        Double value = toDouble(obj.get(key));
        if (value == null) {
            log.warn("采样参数 {} 不是数值，按未配置处理: value={}", key, obj.get(key));
            return null;
        }
        if (value < min || value > max) {
            log.warn("采样参数 {} 越出协议区间 [{}, {}], 按未配置处理: value={}", key, min, max, value);
            return null;
        }
        // Temperature passes null as its default, so a temperature of 0 or 1 is kept as
        // configured.
        if (protocolDefault != null && value.doubleValue() == protocolDefault.doubleValue()) {
            // 等于协议默认值 → 等于"未配置"。
            return null;
        }
        return value;
    }

    private static Double toDouble(Object raw) {
        if (raw instanceof Number n) {
            return n.doubleValue();
        }
        // Numeric strings are accepted after trimming, so " 0.5 " reads as 0.5.
        if (raw instanceof CharSequence cs) {
            try {
                return Double.parseDouble(cs.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static JSONObject parse(String configJson) {
        // Text that is not shaped as a JSON object, such as an array, is rejected before parsing.
        if (configJson == null || configJson.isBlank() || !JSONUtil.isTypeJSONObject(configJson)) {
            return new JSONObject();
        }
        // Catches text that looks like an object but is malformed, so from never throws because of
        // parsing.
        try {
            return JSONUtil.parseObj(configJson);
        } catch (Exception e) {
            log.warn("模型 configJson 解析失败, 采样参数按未配置处理: {}", e.getMessage());
            return new JSONObject();
        }
    }
}
