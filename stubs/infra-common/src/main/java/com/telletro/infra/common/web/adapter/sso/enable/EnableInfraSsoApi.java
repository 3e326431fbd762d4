// Stand-in for the platform library (infra-common): switches on the Sa-Token sign-in support (roles/permissions, /api guard, login endpoints)
// and the answer to failed request checks.
package com.telletro.infra.common.web.adapter.sso.enable;

import com.telletro.infra.common.web.adapter.exception.ValidationExceptionHandler;
import com.telletro.infra.common.web.adapter.login.controller.CommonLoginController;

import java.lang.annotation.*;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({InfraSsoConfiguration.class, CommonLoginController.class, ValidationExceptionHandler.class})
public @interface EnableInfraSsoApi {
}
