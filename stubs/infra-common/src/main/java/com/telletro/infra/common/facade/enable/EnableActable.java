// Stand-in for the platform library (infra-common): switches on the actable creator of missing entity tables.
package com.telletro.infra.common.facade.enable;

import com.gitee.quavorix.mybatis.actable.manager.ActableAutoCreate;

import java.lang.annotation.*;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(EnableActable.ActableConfiguration.class)
public @interface EnableActable {

    @Configuration(proxyBeanMethods = false)
    class ActableConfiguration {

        @Bean
        static ActableAutoCreate actableAutoCreate() {
            return new ActableAutoCreate();
        }
    }
}
