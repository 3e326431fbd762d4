// Stand-in for the actable library (com.gitee.quavorix mybatis-actable): plain index on the column (name defaults to actable_idx_<column>).
package com.gitee.quavorix.mybatis.actable.annotation;

import java.lang.annotation.*;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Index {
    String value() default "";
}
