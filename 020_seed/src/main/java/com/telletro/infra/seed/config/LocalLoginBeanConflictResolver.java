/*
 * When the login mode is local, or the property is absent, registers a registry post-processor. It
 * removes every bean definition whose declared class is the platform's CommonLoginController
 * before any bean is created. That class is then never instantiated, so its /getInfo and
 * /getRouters mappings never exist. Definitions are matched by comparing the fully qualified class
 * name with each definition's bean class name.
 */
package com.telletro.infra.seed.config;

import com.telletro.infra.common.web.adapter.login.controller.CommonLoginController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * local 登录模式的 Bean 冲突消解。
 *
 * <p>{@code harness.seed.login-mode=local}（默认）时，把平台自带的
 * {@link CommonLoginController} 的 Bean 定义整个移除：
 * 其 {@code /getInfo}、{@code /getRouters} 交由本地演示接口处理。
 *
 * <p>其他登录模式下本配置不生效。
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(name = "harness.seed.login-mode", havingValue = "local", matchIfMissing = true)
public class LocalLoginBeanConflictResolver {

    private static final Logger log = LoggerFactory.getLogger(LocalLoginBeanConflictResolver.class);

    /** 平台 {@code /getInfo}、{@code /getRouters} 所在类，按类名定位 */
    private static final String PLATFORM_LOGIN_CONTROLLER = CommonLoginController.class.getName();

    /**
     * Static, so Spring can create this post-processor early without first instantiating the
     * enclosing configuration class.
     */
    @Bean
    static BeanDefinitionRegistryPostProcessor dropPlatformCommonLoginController() {
        return new BeanDefinitionRegistryPostProcessor() {
            @Override
            public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
                // Iterates the returned array of names, so removing definitions inside the loop
                // does not disturb the iteration.
                for (String beanName : registry.getBeanDefinitionNames()) {
                    // The constant is on the left because a definition's class name can be null,
                    // for example with factory-method beans. Such beans, and any that only
                    // subclass the controller, are left in place.
                    if (PLATFORM_LOGIN_CONTROLLER.equals(registry.getBeanDefinition(beanName).getBeanClassName())) {
                        registry.removeBeanDefinition(beanName);
                        log.info("[harness-boot] local 模式已移除平台 {}（bean 名 {}），/getInfo、/getRouters 交由本地演示接口",
                                PLATFORM_LOGIN_CONTROLLER, beanName);
                    }
                }
            }

            // Left empty because all the work must happen at the definition-registration stage.
            @Override
            public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
            }
        };
    }
}
