/*
 * Lists the connector reachability states shown in the UI, each with a lowercase code and a
 * display label, and resolves a code string back to its constant.
 */
package com.telletro.infra.harness.connector.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 连接器状态（UI 显示用）。
 */
@Getter
@AllArgsConstructor
public enum ConnectorStatus {

    UNKNOWN("unknown", "未测试"),
    ONLINE("online", "已连通"),
    OFFLINE("offline", "连通失败");

    private final String code;
    private final String label;

    public static ConnectorStatus of(String code) {
        if (code == null || code.isBlank()) {
            return null;
        }
        // Lookup ignores case and surrounding spaces, so " Online " matches ONLINE; null, blank or
        // unknown codes return null instead of throwing.
        String normalized = code.trim().toLowerCase();
        for (ConnectorStatus status : values()) {
            if (status.code.equals(normalized)) {
                return status;
            }
        }
        return null;
    }
}
