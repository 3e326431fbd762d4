// Stand-in for the actable library (com.gitee.quavorix mybatis-actable): column SQL type; DEFAULT maps from the Java type.
package com.gitee.quavorix.mybatis.actable.annotation;

import com.gitee.quavorix.mybatis.actable.constants.MySqlTypeConstant;
import java.lang.annotation.*;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ColumnType {
    MySqlTypeConstant value() default MySqlTypeConstant.DEFAULT;
    int length() default 255;
    int decimalLength() default 0;
}
