// Stand-in for the actable library (com.gitee.quavorix mybatis-actable): table name and comment of an entity.
package com.gitee.quavorix.mybatis.actable.annotation;

import java.lang.annotation.*;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Table {
    String value() default "";
    String name() default "";
    String comment() default "";
}
