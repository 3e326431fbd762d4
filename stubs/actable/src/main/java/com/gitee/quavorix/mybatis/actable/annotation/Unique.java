// Stand-in for the actable library (com.gitee.quavorix mybatis-actable): unique key; fields sharing a name form one composite key.
package com.gitee.quavorix.mybatis.actable.annotation;

import java.lang.annotation.*;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Unique {
    String value() default "";
}
