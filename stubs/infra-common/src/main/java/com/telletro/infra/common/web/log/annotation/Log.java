// Stand-in for the platform library (infra-common): marks a controller call for the operation log (LogAspect).
package com.telletro.infra.common.web.log.annotation;

import com.telletro.infra.common.web.log.enums.BusinessType;
import com.telletro.infra.common.web.log.enums.OperatorType;

import java.lang.annotation.*;

@Target({ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Log {
    String title() default "";
    BusinessType businessType() default BusinessType.OTHER;
    OperatorType operatorType() default OperatorType.MANAGE;
    boolean isSaveRequestData() default true;
}
