// Stand-in for the actable library (com.gitee.quavorix mybatis-actable): column comment.
package com.gitee.quavorix.mybatis.actable.annotation;

import java.lang.annotation.*;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ColumnComment {
    String value();
}
