// Stand-in for the actable library (com.gitee.quavorix mybatis-actable): table comment.
package com.gitee.quavorix.mybatis.actable.annotation;

import java.lang.annotation.*;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TableComment {
    String value();
}
