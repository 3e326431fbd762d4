package com.telletro.infra.harness.toolkit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 工具参数元信息注解，可标在方法参数或字段上。
 *
 * <pre>{@code
 * public ToolExecution searchUsers(
 *     @ToolParam("用户名") String name,
 *     @ToolParam(value = "状态", required = false) String status) {
 * }
 * }</pre>
 */
@Documented
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ToolParam {
    /**
     * 参数描述。
     *
     * @return 参数描述
     */
    String value();

    /**
     * 是否必填。默认 true。
     *
     * @return 是否必填
     */
    boolean required() default true;

    /**
     * 参数名。默认空。
     *
     * @return 参数名，默认空
     */
    String name() default "";

    /**
     * 参数示例值。
     *
     * @return 示例，默认空
     */
    String example() default "";

    /**
     * 可选的枚举值。
     *
     * @return 枚举值，默认空
     */
    String[] enumValues() default {};
}
