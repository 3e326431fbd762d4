/* Stand-in for the platform library's StrUtils: the string helpers that callers use. */
package com.elneza.wp.common.core.utils;

import java.util.ArrayList;
import java.util.List;

public final class StrUtils {
	private StrUtils() {
	}

	public static boolean isNotEmpty(CharSequence str) {
		return str != null && str.length() > 0;
	}

	// splits on each occurrence of separator, keeping empty parts; null gives an empty list
	public static List<String> split(String str, String separator) {
		List<String> parts = new ArrayList<>();
		if (str == null)
			return parts;
		int from = 0;
		int at;
		while ((at = str.indexOf(separator, from)) >= 0) {
			parts.add(str.substring(from, at));
			from = at + separator.length();
		}
		parts.add(str.substring(from));
		return parts;
	}
}
