package com.telletro.infra.harness.point.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 点数模块 Web 配置，仅在 telletro.point.enabled=true 时加载
 */
@Configuration
@ConditionalOnProperty(name = "telletro.point.enabled", havingValue = "true", matchIfMissing = false)
public class PointWebConfig implements WebMvcConfigurer {

}
