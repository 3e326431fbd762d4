/* Stand-in for the platform library's JsonUtils: objects to JSON text with Jackson. */
package com.elneza.wp.common.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonUtils() {
	}

	public static String objectToJsonString(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
