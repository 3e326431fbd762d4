/*
 * Starts the Spring Boot application with auto-configuration, except Quartz, so no scheduler is
 * set up automatically.
 */
package com.telletro.infra.seed;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.quartz.QuartzAutoConfiguration;

/**
 * 主启动类。
 *
 * <p>明确<b>排除 Quartz 自动装配</b>。
 */
@SpringBootApplication(exclude = {QuartzAutoConfiguration.class})
public class HarnessBootApplication {

    public static void main(String[] args) {
        // Command-line arguments are passed through, so they can override configured properties.
        SpringApplication.run(HarnessBootApplication.class, args);
    }

}
