/*
 * Defines a named in-process tool. getName is the key that the executor and the registry match on,
 * execute(Map) does the work, and testConnection checks the supplied configuration. Both callers
 * enter through the two-argument execute, which folds configuration values into the argument map
 * and then delegates to the one-argument form.
 */
package com.telletro.infra.harness.mcp.executor;

import java.util.Map;

/**
 * 内置工具处理器接口
 * <p>
 * 所有内置工具实现此接口来具体处理业务逻辑（如发送短信、创建工单等）。
 * BUILTIN 类型工具由此接口的实现类处理。
 * <p>
 * 实现类使用 {@link BuiltinHandlerDef} 注解声明名称、描述和所需参数；
 * 该注解带有 {@link org.springframework.stereotype.Component} 元注解，
 * 实现类因此作为 Spring Bean 注册，用起来和普通 Spring Bean 完全一致。
 * <p>
 * 示例:
 * <pre>{@code
 * @BuiltinHandlerDef(
 *     name = "阿里云短信发送",
 *     description = "通过阿里云短信服务发送模板短信",
 *     params = {
 *         @BuiltinParamDef(name = "accessKey", label = "密钥", description = "用于访问阿里云API的密钥", encrypted = true, required = true),
 *         @BuiltinParamDef(name = "accessSecret", label = "密码", description = "用于访问阿里云API的密码", encrypted = true, required = true)
 *     },
 *     inputParams = {
 *         @BuiltinParamDef(name = "toPhone", label = "目标手机", description = "接收短信的手机号码", required = true),
 *         @BuiltinParamDef(name = "content", label = "内容", description = "短信模板内容", required = true)
 *     }
 * )
 * public class AliyunSmsHandler implements BuiltinToolHandler {
 * }
 * }</pre>
 */
public interface BuiltinToolHandler {

    /**
     * 链接有效时间（小时）
     */
    int LINK_EXPIRE_HOURS = 24;

    /**
     * 获取处理器名称（用于标识和路由）
     */
    String getName();

    /**
     * 合并配置参数后执行内置工具逻辑
     * <p>
     * configParams 中 arguments 尚无值的键会补入 arguments，再调用 {@link #execute(Map)}。
     *
     * @param arguments    AI 运行时传入的参数
     * @param configParams 工具预置参数
     * @return 执行结果（将序列化为 JSON 返回给大模型）
     */
    default Object execute(Map<String, Object> arguments, Map<String, String> configParams) {
        // If either map is null, no merge happens, and a null arguments map is passed straight to
        // execute(Map).
        if (configParams != null && arguments != null) {
            // putIfAbsent also fills keys that are present but mapped to null: arguments
            // {accessKey: null} with config {accessKey: "k"} becomes {accessKey: "k"}. The
            // caller's map is changed in place.
            configParams.forEach((k, v) -> arguments.putIfAbsent(k, v));
        }
        return execute(arguments);
    }

    /**
     * 执行内置工具逻辑
     *
     * @param arguments 执行参数
     * @return 执行结果（将序列化为 JSON 返回给大模型）
     */
    Object execute(Map<String, Object> arguments);

    /**
     * 测试连通性（可选实现）
     * <p>
     * 接收用户输入的参数值（如 API Key、服务器地址等），
     * 由 Handler 自行决定如何验证连通性。
     * <p>
     * 默认返回"未实现连通性测试"的提示。
     *
     * @param configParams 用户输入的参数键值对
     * @return 连通性测试结果信息
     */
    default String testConnection(Map<String, String> configParams) {
        // Returns a fixed message instead of throwing, so the registry's testHandler passes it
        // back as the test result.
        return "该处理器未实现连通性测试";
    }
}
