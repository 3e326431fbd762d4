// Stand-in for the actable library (com.gitee.quavorix mybatis-actable): column definition.
package com.gitee.quavorix.mybatis.actable.annotation;

import com.gitee.quavorix.mybatis.actable.constants.MySqlTypeConstant;
import java.lang.annotation.*;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Column {
    String name() default "";
    MySqlTypeConstant type() default MySqlTypeConstant.DEFAULT;
    int length() default 255;
    int decimalLength() default 0;
    boolean isNull() default true;
    String comment() default "";
}
