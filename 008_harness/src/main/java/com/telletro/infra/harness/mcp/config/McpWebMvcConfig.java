/*
 * Spring MVC configuration that sets the default timeout for asynchronous request handling, so an
 * async response still pending after 600,000 ms is ended by the container.
 */
package com.telletro.infra.harness.mcp.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 设置异步请求默认超时时间为 10 分钟
 */
@Configuration
public class McpWebMvcConfig implements WebMvcConfigurer {

    @Override
    public void configureAsyncSupport(AsyncSupportConfigurer configurer) {
        configurer.setDefaultTimeout(600_000L);
    }
}
