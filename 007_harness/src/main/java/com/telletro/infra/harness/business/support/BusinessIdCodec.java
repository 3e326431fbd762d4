/*
 * Converts business IDs between their external string form and the internal Long. Input is
 * trimmed, and blank or non-numeric text becomes IllegalArgumentException.
 */
package com.telletro.infra.harness.business.support;

import cn.hutool.core.util.StrUtil;

/**
 * 业务域主键的字符串对外形态编解码。
 *
 * <p>对外一律是字符串，内部仍是 {@code Long}（数据库列）；进入时用 {@link #parse(String, String)} 解析。
 */
public final class BusinessIdCodec {

	private BusinessIdCodec() {
	}

	/** 入参 id 字符串 → Long；空或非法抛 {@link IllegalArgumentException}。 */
	public static long parse(String raw, String label) {
		String trimmed = StrUtil.trimToNull(raw);
		if (trimmed == null) {
			throw new IllegalArgumentException(label + "不能为空");
		}
		try {
			// Example: " 42 " parses to 42. "4x", or a number outside the long range, fails, and
			// the message quotes the raw input before trimming.
			return Long.parseLong(trimmed);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(label + "格式不正确: " + raw);
		}
	}

	/** 可空版本：空入参返回 null，非法抛 {@link IllegalArgumentException}。 */
	public static Long parseOrNull(String raw) {
		// Unlike parse, blank input is an accepted absent value here, but malformed text still
		// throws.
		String trimmed = StrUtil.trimToNull(raw);
		if (trimmed == null) {
			return null;
		}
		try {
			return Long.parseLong(trimmed);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("ID 格式不正确: " + raw);
		}
	}

	/** Long id → DTO 字符串形态。null 透传。 */
	public static String toText(Long id) {
		return id == null ? null : String.valueOf(id);
	}
}
