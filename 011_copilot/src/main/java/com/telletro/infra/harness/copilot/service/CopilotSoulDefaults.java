/*
 * Loads two markdown templates, the default persona and the user persona template, from ordered
 * classpath candidates. On first use of either getter, ensureLoaded runs load once under
 * double-checked locking. load reads both lists with readFirst and caches the results in volatile
 * fields. readFirst returns the first candidate that exists and holds non-blank UTF-8 text,
 * skipping resources that are missing, unreadable or empty. If none qualifies it returns an empty
 * string, so callers never get an exception.
 */
package com.telletro.infra.harness.copilot.service;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

/**
 * 默认人格模板（biz-soul-default.md）与用户人格模板（biz-soul-user-template.md）的加载器。
 * <p>
 * 依序尝试候选 classpath 资源，首次使用时加载并缓存。
 * </p>
 */
@Slf4j
@Component
public class CopilotSoulDefaults {

    /** 默认人格模板候选路径（优先 config，回退 copilot）。 */
    private static final String[] SOUL_CANDIDATES = {
            "classpath:config/biz-soul-default.md",
            "classpath:copilot/soul-default.md",
    };

    /** 用户人格模板候选路径（优先 config，回退 copilot）。 */
    private static final String[] USER_TEMPLATE_CANDIDATES = {
            "classpath:config/biz-soul-user-template.md",
            "classpath:copilot/soul-user-template.md",
    };

    private final ResourceLoader resourceLoader;

    /**
     * Volatile so the double-checked read in ensureLoaded sees the value written inside the
     * synchronized block.
     */
    private volatile String soulMarkdown;
    private volatile String userTemplate;

    public CopilotSoulDefaults(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    /** 默认人格正文。首次调用时加载并缓存。 */
    public String soulMarkdown() {
        ensureLoaded();
        return soulMarkdown;
    }

    /**
     * 用户人格模板正文。首次调用时加载并缓存。
     */
    public String userTemplate() {
        ensureLoaded();
        return userTemplate;
    }

    private void ensureLoaded() {
        // Only soulMarkdown is checked; load always sets it, to "" at worst, so loading happens
        // once even when no template is found.
        if (soulMarkdown == null) {
            synchronized (this) {
                if (soulMarkdown == null) {
                    load();
                }
            }
        }
    }

    private void load() {
        // Both template lists are read in the same pass, so one load fills both cached fields.
        Loaded soul = readFirst(SOUL_CANDIDATES);
        Loaded user = readFirst(USER_TEMPLATE_CANDIDATES);
        this.soulMarkdown = soul.content;
        this.userTemplate = user.content;
        log.info("[AgentSoul] \u9ed8\u8ba4\u4eba\u683c\u6765\u6e90: {}, \u504f\u597d\u6a21\u677f\u6765\u6e90: {}", soul.source, user.source);
    }

    /** 依序尝试候选路径，取第一个可读且非空的资源；全部失败返回空串（保底），不抛异常。 */
    private Loaded readFirst(String[] candidates) {
        // Order matters: the config path wins over the copilot path whenever both are usable.
        for (String location : candidates) {
            try {
                Resource resource = resourceLoader.getResource(location);
                if (!resource.exists()) {
                    continue;
                }
                try (InputStream in = resource.getInputStream()) {
                    // Content is stripped, so a file with only whitespace counts as empty and the
                    // next candidate is tried.
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).strip();
                    if (text.isEmpty()) {
                        continue;
                    }
                    // The source location is kept only for the log line in load.
                    return new Loaded(text, location);
                }
            } catch (Exception e) {
                log.warn("[AgentSoul] \u6a21\u677f\u8bfb\u53d6\u5931\u8d25, \u5c1d\u8bd5\u4e0b\u4e00\u4e2a\u5019\u9009: location={}, err={}", location, e.getMessage());
            }
        }
        log.warn("[AgentSoul] \u672a\u627e\u5230\u4efb\u4f55\u6a21\u677f\u8d44\u6e90\uff0c\u4f7f\u7528\u7a7a\u4e32: candidates={}", String.join(", ", candidates));
        // "none" marks in the log that neither template list produced content.
        return new Loaded("", "none");
    }

    /** 单个模板的加载结果。 */
    private record Loaded(String content, String source) {
    }
}
