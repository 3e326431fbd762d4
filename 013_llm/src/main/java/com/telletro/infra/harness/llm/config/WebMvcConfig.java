/*
 * Sets the default timeout that Spring MVC applies to asynchronous requests.
 */
package com.telletro.infra.harness.llm.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Web MVC 异步请求超时配置
 * <p>
 * 将异步请求的默认超时设为 5 分钟。
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    @Override
    public void configureAsyncSupport(AsyncSupportConfigurer configurer) {
        // 300_000 ms is 5 minutes; requests that set their own timeout are not affected.
        configurer.setDefaultTimeout(300_000);
    }
}
