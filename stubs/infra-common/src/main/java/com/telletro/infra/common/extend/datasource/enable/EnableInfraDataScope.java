// Stand-in for the platform library (infra-common): switches on paging, entity auto-fill and the data-permission annotations.
package com.telletro.infra.common.extend.datasource.enable;

import java.lang.annotation.*;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(InfraDataScopeConfiguration.class)
public @interface EnableInfraDataScope {
}
