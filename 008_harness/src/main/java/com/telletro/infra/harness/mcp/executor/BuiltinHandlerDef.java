package com.telletro.infra.harness.mcp.executor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * 内置处理器注解
 * <p>
 * 实现 {@link BuiltinToolHandler} 的类通过此注解声明自身的完整元数据：
 * - 展示名称和描述
 * - 连通性测试所需参数（params）
 * - 执行时可用的输入参数（inputParams）
 * <p>
 * 注解同时具备 {@code @Component} 元注解，
 * 实现类无需再单独标注 {@code @Component}。
 *
 * <pre>{@code
 * @BuiltinHandlerDef(
 *     name = "阿里云短信发送",
 *     description = "通过阿里云短信服务发送模板短信",
 *     params = {
 *         @BuiltinParamDef(name = "accessKey", label = "密钥", description = "用于访问阿里云接口的密钥", encrypted = true, required = true),
 *         @BuiltinParamDef(name = "accessSecret", label = "密码", description = "用于访问阿里云接口的密码", encrypted = true, required = true)
 *     },
 *     inputParams = {
 *         @BuiltinParamDef(name = "toPhone", label = "目标手机", description = "接收短信的手机号码", required = true),
 *         @BuiltinParamDef(name = "content", label = "内容", description = "短信模板内容", required = true)
 *     }
 * )
 * public class AliyunSmsHandler implements BuiltinToolHandler { ... }
 * }</pre>
 *
 * @see BuiltinParamDef
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface BuiltinHandlerDef {

    /**
     * 工具展示名称
     */
    String name();

    /**
     * 工具描述（AI理解用途）
     */
    String description() default "";

    /**
     * 连通性测试参数定义
     * <p>
     * 用于"连通性测试"时，由用户填写的参数。
     * 用户填写后，平台调用实现类的 {@link BuiltinToolHandler#testConnection(java.util.Map)} 方法。
     */
    BuiltinParamDef[] params() default {};

    /**
     * 执行时输入参数定义
     * <p>
     * 用于AI调用时传入的参数描述，同时据此生成 inputSchema。
     */
    BuiltinParamDef[] inputParams() default {};
}
