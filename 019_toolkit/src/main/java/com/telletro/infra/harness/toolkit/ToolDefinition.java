/*
 * Describes one tool for the model: its name, texts, parameter schema, category, concurrency flag,
 * trust level and permission scopes. The getters normalise trust and permissions. toOpenAiSchema
 * wraps the definition in a function-calling entry.
 */
package com.telletro.infra.harness.toolkit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 工具元数据定义
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ToolDefinition {

	/**
	 * 结果信任等级：内部工具（默认）
	 */
	public static final String TRUST_INTERNAL = "internal";

	/**
	 * 结果信任等级：外部不可信来源
	 */
	public static final String TRUST_EXTERNAL = "external";

	private String name;

	private String displayName;

	private String description;

	private Map<String, Object> parameters;

	private String category;

	private String categoryLabel;

	private boolean parallelSafe;

	/**
	 * 结果信任等级：internal / external。非 external（含未标注）均视为 internal。
	 */
	private String trust;

	/**
	 * 执行该工具所需的权限/能力 Scope（细粒度授权）；为空表示通用工具。
	 */
	private List<String> permissions;

	/**
	 * 返回结果是否来自外部不可信来源。
	 *
	 * @return true 为 external
	 */
	public boolean isExternalResult() {
		return TRUST_EXTERNAL.equals(getTrust());
	}

	public String getTrust() {
		// Null, blank or unrecognised values become internal, and "external" in any letter case
		// becomes the lowercase constant. isExternalResult and other callers therefore only ever
		// see these two values.
		return (trust == null || trust.isBlank())
				? TRUST_INTERNAL
				: (TRUST_EXTERNAL.equalsIgnoreCase(trust) ? TRUST_EXTERNAL : TRUST_INTERNAL);
	}

	/**
	 * 所需权限 Scope 列表；未声明返回空列表。
	 */
	public List<String> getPermissions() {
		// When unset, returns an immutable empty list, so callers must not add to the result.
		return permissions != null ? permissions : List.of();
	}

	/**
	 * 转换为 OpenAI function calling 格式
	 */
	public Map<String, Object> toOpenAiSchema() {
		Map<String, Object> schema = new LinkedHashMap<>();
		schema.put("type", "function");

		Map<String, Object> function = new LinkedHashMap<>();
		function.put("name", name);
		function.put("description", description);
		// Missing parameters become an empty object schema, {"type":"object","properties":{}}, so
		// the entry still describes a valid function that takes no arguments.
		function.put("parameters", parameters != null ? parameters : Map.of("type", "object", "properties", Map.of()));

		schema.put("function", function);
		return schema;
	}
}
