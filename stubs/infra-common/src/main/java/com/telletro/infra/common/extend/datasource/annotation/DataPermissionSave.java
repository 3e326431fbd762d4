// Stand-in for the platform library (infra-common): rows inserted during the annotated call get the signed-in organisation.
package com.telletro.infra.common.extend.datasource.annotation;

import java.lang.annotation.*;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DataPermissionSave {
}
