/*
 * Pairs statistics rows with a success flag and error text.
 */
package com.telletro.infra.harness.copilot.dto;

import java.util.List;

/**
 * 统计子块：查询成功时为 rows；失败时 {@code available=false} 且 rows 为空。
 */
public record StatsBlock<T>(boolean available, String error, List<T> rows) {

    public static <T> StatsBlock<T> ok(List<T> rows) {
        // A null list becomes an empty list; otherwise List.copyOf makes an unmodifiable copy and
        // rejects null elements.
        return new StatsBlock<>(true, null, rows == null ? List.of() : List.copyOf(rows));
    }

    public static <T> StatsBlock<T> unavailable(String error) {
        // A null error gets a default message, so an unavailable block always carries error text.
        return new StatsBlock<>(false, error == null ? "查询未成功" : error, List.of());
    }
}
