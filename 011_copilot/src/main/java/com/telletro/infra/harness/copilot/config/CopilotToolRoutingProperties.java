/*
 * Binds the `agent.tool-routing` switch and the raw comma-separated preload category string.
 * `getPreloadCategories` parses the raw string on every call and builds a new set each time.
 */
package com.telletro.infra.harness.copilot.config;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Copilot 工具路由配置。
 *
 * <p>绑定 {@code application.yml} 中的 {@code agent.tool-routing.*}：</p>
 * <ul>
 *   <li>{@code enabled} - 工具路由开关。</li>
 *   <li>{@code preload-categories} - 预热类别（英文逗号分隔）。</li>
 * </ul>
 */
@Slf4j
@Getter
@Component
public class CopilotToolRoutingProperties {

    /**
     * Routing is on unless the property is explicitly set to false.
     */
    @Value("${agent.tool-routing.enabled:true}")
    private boolean routingEnabled;

    /** 逗号分隔的预热类别字符串（原文）。 */
    @Value("${agent.tool-routing.preload-categories:}")
    private String preloadCategoriesRaw;

    /** 解析后的预热类别集合（按逗号拆分、去空白、忽略空段；空串/全空白 → 空集）。 */
    public Set<String> getPreloadCategories() {
        if (preloadCategoriesRaw == null || preloadCategoriesRaw.isBlank()) {
            return Set.of();
        }
        // Example: " a, ,b,a " splits into " a", " ", "b", "a". Trimming and dropping empty
        // segments leaves {a, b}, since duplicates collapse in the set.
        return Arrays.stream(preloadCategoriesRaw.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
    }
}
