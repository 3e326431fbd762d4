/*
 * The system parameters that can be set at run time (harness_system_config), each with its key,
 * title, value type and the default that applies while no row overrides it.
 */
package com.telletro.infra.harness.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum SystemConfigKey {

    CODEMODE_ENABLED("codemode.enabled", "CodeMode 脚本编排开关", "boolean", "true"),
    CODEMODE_TIMEOUT_SECONDS("codemode.timeout-seconds", "CodeMode 单次执行超时上限（秒）", "int", "60"),
    CODEMODE_MAX_TOOL_CALLS("codemode.max-tool-calls", "CodeMode 单次内层工具调用上限", "int", "30");

    private final String key;
    private final String title;
    /** "boolean" or "int": saveConfigs checks values against it. */
    private final String valueType;
    private final String defaultValue;

    public boolean defaultBoolean() {
        return Boolean.parseBoolean(defaultValue);
    }

    public int defaultInt() {
        return Integer.parseInt(defaultValue);
    }

    public static SystemConfigKey of(String key) {
        for (SystemConfigKey k : values()) {
            if (k.key.equals(key)) {
                return k;
            }
        }
        return null;
    }
}
