/*
 * Builds metadata for every bean that carries BuiltinHandlerDef and also implements
 * BuiltinToolHandler, and runs a test call against one of them. listHandlers rescans the
 * application context on every call and turns each annotation into JSON, including a JSON Schema
 * string built from inputParams. getHandlerInfo reuses that full scan to find a single entry.
 * testHandler finds the handler by getName(), parses the form-style [{name, value}] arrays into
 * maps, and then calls either execute with both maps or, when no input arguments are given,
 * testConnection. Nothing is cached between calls.
 */
package com.telletro.infra.harness.mcp.executor;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 内置处理器注册中心
 * <p>
 * 负责扫描所有实现了 {@link BuiltinToolHandler} 的 Spring Bean，
 * 并读取其上标注的 {@link BuiltinHandlerDef} 注解，
 * 将完整元数据（名称、描述、连通性测试参数、执行输入参数）提供给前端展示。
 */
@Slf4j
@Component
public class BuiltinHandlerRegistry {

    /**
     * Handlers are looked up from the context at call time, so each call sees the beans that
     * currently exist.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 扫描并返回所有已注册的内置处理器信息
     * <p>
     * 包含连通性测试参数（params）和执行输入参数（inputParams）
     *
     * @return 处理器信息列表（JSON数组）
     */
    public JSONArray listHandlers() {
        JSONArray result = new JSONArray();

        // 通过带 @BuiltinHandlerDef 注解的 Bean 进行扫描
        Map<String, Object> beans = applicationContext.getBeansWithAnnotation(BuiltinHandlerDef.class);

        for (Map.Entry<String, Object> entry : beans.entrySet()) {
            Object bean = entry.getValue();

            // 必须实现 BuiltinToolHandler 才能作为可执行处理器
            if (!(bean instanceof BuiltinToolHandler)) {
                // A bean can carry the annotation without implementing the interface; such beans
                // are left out of the list.
                continue;
            }

            // getAnnotation on the runtime class finds only an annotation declared on that class,
            // because BuiltinHandlerDef is not @Inherited; a null result means the bean is left
            // out.
            BuiltinHandlerDef def = bean.getClass().getAnnotation(BuiltinHandlerDef.class);
            if (def == null) {
                continue;
            }

            JSONObject item = new JSONObject();
            // handlerName comes from getName(), not the annotation, and is the key that
            // getHandlerInfo, testHandler and BuiltinToolExecutor match on; displayName is only
            // for display.
            item.set("handlerName", ((BuiltinToolHandler) bean).getName());
            item.set("displayName", def.name());
            item.set("description", def.description());
            item.set("params", buildParamDefs(def.params()));
            item.set("inputParams", buildParamDefs(def.inputParams()));
            // 构建 inputSchema（JSON Schema 格式）
            item.set("inputSchema", buildInputSchema(def.inputParams()));

            result.add(item);
        }

        log.debug("发现 {} 个内置处理器", result.size());
        return result;
    }

    /**
     * 根据处理器名称获取完整元数据
     *
     * @param handlerName 处理器名称
     * @return 处理器元数据，未找到返回 null
     */
    public JSONObject getHandlerInfo(String handlerName) {
        // Each lookup repeats the whole scan and JSON build; handlerName must be non-null, or the
        // equals call below throws NullPointerException.
        JSONArray all = listHandlers();
        for (int i = 0; i < all.size(); i++) {
            JSONObject obj = all.getJSONObject(i);
            // If two handlers return the same name, the first one in scan order is returned.
            if (handlerName.equals(obj.getStr("handlerName"))) {
                return obj;
            }
        }
        return null;
    }

    /**
     * 测试连通性：解析用户输入的参数，分发给处理器执行 testConnection
     * <p>
     * 或者模拟执行：当传入了 inputArgs 时，直接以模拟参数触发 execute()。
     *
     * @param handlerName    处理器名称
     * @param paramsJson     用户输入的参数列表（JSON 数组）
     * @param inputArgsJson  用户输入的模拟调用参数（JSON 数组），可空
     * @return 测试结果信息
     */
    public String testHandler(String handlerName, String paramsJson, String inputArgsJson) {
        // 查找对应的处理器实例
        Map<String, BuiltinToolHandler> handlers = applicationContext.getBeansOfType(BuiltinToolHandler.class);
        BuiltinToolHandler handler = null;

        // The first bean whose getName() matches wins, in the iteration order of the map that
        // getBeansOfType returns.
        for (BuiltinToolHandler h : handlers.values()) {
            if (handlerName.equals(h.getName())) {
                handler = h;
                break;
            }
        }

        if (handler == null) {
            throw new IllegalArgumentException("未找到内置处理器: " + handlerName);
        }

        // 解析连通性测试参数
        Map<String, String> configParams = parseParams(paramsJson);

        // 如果提供了 inputArgs，则模拟执行 execute()
        if (inputArgsJson != null && !inputArgsJson.isBlank()) {
            // Any non-blank text selects this path, so "[]" still runs execute, with an empty
            // argument map.
            Map<String, Object> inputArgs = parseInputArgs(inputArgsJson);
            try {
                // With the default two-argument execute, config values are added only for keys the
                // input lacks: input {content: "hi"} with config {accessKey: "k", content: "x"}
                // becomes {content: "hi", accessKey: "k"}.
                Object result = handler.execute(inputArgs, configParams);
                return "测试成功! 执行结果: " + result;
            } catch (Exception e) {
                // Any handler exception is rethrown with its message prefixed, and the original is
                // kept as the cause.
                throw new RuntimeException("执行失败: " + e.getMessage(), e);
            }
        }

        // 否则执行连通性测试
        return handler.testConnection(configParams);
    }

    /**
     * 将注解参数定义转为 JSON 数组
     */
    private JSONArray buildParamDefs(BuiltinParamDef[] defs) {
        JSONArray arr = new JSONArray();
        if (defs == null) return arr;
        for (BuiltinParamDef d : defs) {
            JSONObject p = new JSONObject();
            p.set("name", d.name());
            p.set("label", d.label());
            p.set("description", d.description());
            p.set("encrypted", d.encrypted());
            p.set("required", d.required());
            p.set("defaultValue", d.defaultValue());
            p.set("type", d.type());
            arr.add(p);
        }
        return arr;
    }

    /**
     * 根据 inputParams 构建标准 JSON Schema
     * <p>
     * 生成符合 MCP 协议的 inputSchema 格式
     */
    private String buildInputSchema(BuiltinParamDef[] defs) {
        if (defs == null || defs.length == 0) {
            // A handler with no inputParams gets an empty string rather than null as its
            // inputSchema value.
            return "";
        }

        JSONObject schema = new JSONObject();
        // The schema declares draft-07 and an object type whose properties are the input
        // parameters.
        schema.set("$schema", "http://json-schema.org/draft-07/schema#");
        schema.set("type", "object");

        JSONObject properties = new JSONObject();
        JSONArray required = new JSONArray();

        for (BuiltinParamDef d : defs) {
            JSONObject prop = new JSONObject();
            prop.set("type", d.type());
            prop.set("description", d.description());

            // 添加默认值（如果有）
            if (d.defaultValue() != null && !d.defaultValue().isEmpty()) {
                // The default is converted to the declared type first, so the schema holds 5
                // rather than "5" for an integer.
                prop.set("default", convertValue(d.defaultValue(), d.type()));
            }

            properties.set(d.name(), prop);

            // 收集必填字段
            if (d.required()) {
                required.add(d.name());
            }
        }

        schema.set("properties", properties);
        // When no parameter is required, the "required" key is left out entirely instead of being
        // written as an empty array.
        if (!required.isEmpty()) {
            schema.set("required", required);
        }

        // The schema is returned as a pretty-printed string, so the list item holds text, not a
        // nested JSON object.
        return cn.hutool.json.JSONUtil.toJsonPrettyStr(schema);
    }

    /**
     * 根据类型转换默认值
     */
    private Object convertValue(String value, String type) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        switch (type) {
            case "number":
                try {
                    // "number" is parsed as BigDecimal, so fractional and large values stay numeric.
                    return new BigDecimal(value);
                } catch (NumberFormatException e) {
                    return value;
                }
            case "integer":
                try {
                    // "integer" goes through Integer.parseInt: "3" becomes 3,
                    // while "2.5" or a value beyond int range throws and stays a string.
                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    return value;
                }
            case "boolean":
                // parseBoolean ignores case: "TRUE" gives true, and any other text such as "yes"
                // gives false.
                return Boolean.parseBoolean(value);
            default:
                return value;
        }
    }

    /**
     * 解析前端传入的测试参数
     */
    private Map<String, String> parseParams(String paramsJson) {
        Map<String, String> params = new HashMap<>();
        // Blank input yields an empty map, so the handler receives no configuration.
        if (StrUtil.isBlank(paramsJson)) {
            return params;
        }
        // Malformed JSON is logged without its content, and the entries parsed before the failure
        // are still returned, so the test goes on with partial or empty parameters.
        try {
            JSONArray array = JSONUtil.parseArray(paramsJson);
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.getStr("name");
                String value = obj.getStr("value");
                if (!StrUtil.isBlank(name)) {
                    // Entries with blank names are dropped, a missing value is stored as null, and
                    // a repeated name keeps its last value.
                    params.put(name, value);
                }
            }
        } catch (Exception e) {
            // 参数中可能含有密钥，不记录原始内容
            log.error("解析测试参数失败", e);
        }
        return params;
    }

    /**
     * 解析模拟执行参数（与 parseParams 不同，这里允许 value 是 Object 类型）
     */
    private Map<String, Object> parseInputArgs(String inputArgsJson) {
        Map<String, Object> args = new HashMap<>();
        if (StrUtil.isBlank(inputArgsJson)) {
            return args;
        }
        try {
            JSONArray array = JSONUtil.parseArray(inputArgsJson);
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.getStr("name");
                // get() keeps numbers, booleans and nested objects or arrays in their parsed form,
                // where parseParams reduces every value to a string.
                Object value = obj.get("value");
                if (!StrUtil.isBlank(name)) {
                    args.put(name, value);
                }
            }
        } catch (Exception e) {
            log.error("解析输入参数失败: {}", inputArgsJson, e);
            throw new IllegalArgumentException("解析输入参数失败: " + e.getMessage(), e);
        }
        return args;
    }
}
