/*
 * Reads one row of a grouped selectMaps query: the key column as id text, a count as long and a
 * time column as "yyyy-MM-dd HH:mm:ss". Column labels are matched without regard to case, since
 * drivers differ in how they report them.
 */
package com.telletro.infra.harness.business.support;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

/**
 * 聚合查询行（{@code selectMaps}）的取值帮手。
 */
public final class BusinessAggregateRow {

	private BusinessAggregateRow() {
	}

	/** 取列值的文本形态；缺失或为 null 时返回 null。 */
	public static String text(Map<String, Object> row, String column) {
		Object value = value(row, column);
		return value == null ? null : String.valueOf(value);
	}

	/** 取计数列；缺失时为 0。 */
	public static long count(Map<String, Object> row, String column) {
		Object value = value(row, column);
		if (value instanceof Number number) {
			return number.longValue();
		}
		return value == null ? 0L : Long.parseLong(String.valueOf(value).trim());
	}

	/** 取时间列并格式化为 yyyy-MM-dd HH:mm:ss；缺失时为 null。 */
	public static String time(Map<String, Object> row, String column) {
		Object value = value(row, column);
		if (value == null) {
			return null;
		}
		if (value instanceof Date date) {
			return BusinessRecordValues.SECOND_FORMAT.format(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
		}
		if (value instanceof LocalDateTime at) {
			return BusinessRecordValues.SECOND_FORMAT.format(at);
		}
		return String.valueOf(value);
	}

	private static Object value(Map<String, Object> row, String column) {
		if (row == null) {
			return null;
		}
		if (row.containsKey(column)) {
			return row.get(column);
		}
		for (Map.Entry<String, Object> entry : row.entrySet()) {
			if (column.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}
}
