package com.telletro.infra.harness.mcp.executor;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解参数定义（用于 {@link BuiltinHandlerDef}）
 * <p>
 * 用于在注解中声明处理器的连通性测试参数或执行输入参数，
 * 前端据此动态生成配置表单或参数输入列表。
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BuiltinParamDef {

    /**
     * 参数标识名称（程序内部使用，如 accessKey、toPhone）
     */
    String name();

    /**
     * 参数展示标题（前端显示用，如 "密钥"、"目标手机"）
     */
    String label();

    /**
     * 参数描述（前端显示说明，如 "用于访问阿里云接口的密钥"）
     */
    String description() default "";

    /**
     * 是否加密参数
     */
    boolean encrypted() default false;

    /**
     * 是否必填
     */
    boolean required() default false;

    /**
     * 默认值（可选）
     */
    String defaultValue() default "";

    /**
     * 参数类型（用于前端渲染及 inputSchema），默认 "string"
     * <p>
     * "number"、"integer"、"boolean" 类型的默认值会按类型转换后写入 inputSchema。
     */
    String type() default "string";
}
