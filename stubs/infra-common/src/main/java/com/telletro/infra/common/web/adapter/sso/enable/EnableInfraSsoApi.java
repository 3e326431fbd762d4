// Stand-in for the platform library (infra-common): switches on the Sa-Token sign-in support (roles/permissions, /api guard, login endpoints).
package com.telletro.infra.common.web.adapter.sso.enable;

import com.telletro.infra.common.web.adapter.login.controller.CommonLoginController;

import java.lang.annotation.*;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({InfraSsoConfiguration.class, CommonLoginController.class})
public @interface EnableInfraSsoApi {
}
