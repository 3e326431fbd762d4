/*
 * Binds every setting under the telletro.spec prefix into one bean. Each nested group is created
 * with its defaults, so a group missing from configuration still yields usable limits.
 * SpecItemController reads this bean to report the master switch and the limits.
 */
package com.telletro.infra.harness.spec.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 编码规范总开关与配置.
 *
 * <p>配置前缀为 {@code telletro.spec}。
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "telletro.spec")
public class SpecProperties {

    /** 规范单元总开关（默认开启） */
    private boolean enabled = true;

    /** 规范地图配置 */
    private MapConfig map = new MapConfig();

    /** 单条规范配置 */
    private Item item = new Item();

    /** 规范作用域配置 */
    private Scope scope = new Scope();

    /** 检索配置 */
    private Search search = new Search();

    /**
     * Only maxCategories from this group reaches the client, as limits.maxCategories in the meta
     * response.
     */
    @Data
    public static class MapConfig {
        /** 规范地图允许的最大字符数 */
        private int maxChars = 8500;
        /** 单组织类目数上限 */
        private int maxCategories = 50;
    }

    @Data
    public static class Item {
        /** 单类目下规范条数上限 */
        private int maxPerCategory = 200;
    }

    /**
     * maxDomains reaches the client as limits.maxDomains in the meta response.
     */
    @Data
    public static class Scope {
        /** 单条规范允许挂载的 Domain 上限 */
        private int maxDomains = 5;
    }

    @Data
    public static class Search {
        /** 检索候选返回上限 */
        private int maxItems = 20;
    }
}
