/*
 * Describes each supported model provider as a constant that bundles a code, display name, default
 * base URL, default model, short description, brand color and a list of offered model names, all
 * read through Lombok getters. Each model list comes from Arrays.asList, so it is fixed-size: add
 * or remove throws, and the getter hands back that same list to every caller. fromCode turns a
 * stored or submitted code back into a constant, falling back to CUSTOM, which carries no base
 * URL, default model or models of its own.
 */
package com.telletro.infra.harness.llm.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * LLM 供应商枚举
 *
 * <p>每个供应商携带：默认 Base URL、默认模型名称、供应商描述、品牌色与可选模型列表。
 */
@Getter
@AllArgsConstructor
public enum LlmProviderEnum {

	// ── 国内主流模型 ────────────────────────────────────────────────

	DEEPSEEK(
			"deepseek",
			"DeepSeek",
			"https://api.deepseek.com/v1",
			"deepseek-chat",
			"深度求索 DeepSeek 模型，国产高性能大模型",
			"#1e40af",
			java.util.Arrays.asList(
					"deepseek-chat", "deepseek-reasoner"
			)
	),

	/**
	 * The model list mixes chat names with text-embedding names, so a caller that needs only one
	 * kind has to filter it itself.
	 */
	ALIBABA(
			"alibaba",
			"阿里通义",
			"https://dashscope.aliyuncs.com/compatible-mode/v1",
			"qwen-max",
			"阿里通义千问系列模型",
			"#ff6a00",
			java.util.Arrays.asList(
					"qwen-max", "qwen-max-latest", "qwen-plus", "qwen-plus-latest",
					"qwen-turbo", "qwen-turbo-latest",
					"qwen-long", "qwen-long-latest",
					"qwen-vl-max", "qwen-vl-plus",
					"qwen-coder-turbo", "qwen-math-turbo",
					"text-embedding-v3", "text-embedding-v2", "text-embedding-v1"
			)
	),

	/**
	 * Names from several model families sit behind this one base URL, and the list also holds the
	 * entry "auto". As with most constants, the default model is the first list entry.
	 */
	QIANWEN(
			"qianwen",
			"千问AI平台",
			"https://token-plan.maas.qianwenaiapi.com/compatible-mode/v1",
			"qwen3.8-max",
			"千问AI平台（token-plan MaaS 网关），聚合多家模型",
			"#ff6a00",
			java.util.Arrays.asList(
					"qwen3.8-max", "qwen3.8-flash",
					"qwen3.7-max", "qwen3.7-plus",
					"qwen3.6-flash",
					"glm-5.3", "glm-5.2",
					"deepseek-v4-pro", "deepseek-v4.1-flash", "deepseek-v4-flash-0731",
					"auto"
			)
	),

	/**
	 * Unlike the other constants, the default model here is the second list entry: models.get(0)
	 * is "moonshot-v1-8k" while getDefaultModel() returns "moonshot-v1-32k", so neither value may
	 * stand in for the other.
	 */
	MOONSHOT(
			"moonshot",
			"月之暗面",
			"https://api.moonshot.cn/v1",
			"moonshot-v1-32k",
			"Kimi 智能助手背后的模型，超长上下文",
			"#1d1d1f",
			java.util.Arrays.asList(
					"moonshot-v1-8k", "moonshot-v1-32k", "moonshot-v1-128k",
					"moonshot-v1-8k-vision-preview", "moonshot-v1-32k-vision-preview"
			)
	),

	/**
	 * The base URL points at plain http on localhost port 11434. Tagged names such as
	 * "qwen2.5:14b" are separate entries from their untagged form "qwen2.5".
	 */
	OLLAMA(
			"ollama",
			"Ollama",
			"http://localhost:11434/v1",
			"llama3",
			"本地部署开源模型，无需联网",
			"#000000",
			java.util.Arrays.asList(
					"llama3", "llama3.1", "llama3.2", "llama3.3", "llama3.1:405b",
					"qwen2.5", "qwen2.5:14b", "qwen2.5:32b", "qwen2.5:72b",
					"deepseek-r1", "deepseek-r1:14b", "deepseek-r1:32b",
					"mistral", "mistral-nemo", "mixtral", "codellama", "phi3", "gemma2"
			)
	),

	AZURE(
			"azure",
			"Azure OpenAI",
			"https://YOUR_RESOURCE.openai.azure.com/openai/deployments/YOUR_DEPLOYMENT",
			"gpt-4o",
			"Azure 托管的 OpenAI 模型，企业级安全合规",
			"#0078d4",
			java.util.Arrays.asList(
					"gpt-4o", "gpt-4o-mini",
					"gpt-4-turbo", "gpt-4",
					"gpt-35-turbo",
					"text-embedding-3-large", "text-embedding-3-small", "text-embedding-ada-002"
			)
	),

	BYTEDANCE(
			"bytedance",
			"字节豆包",
			"https://ark.cn-beijing.volces.com/api/v3",
			"doubao-pro-32k",
			"字节跳动豆包大模型",
			"#3370ff",
			java.util.Arrays.asList(
					"doubao-pro-32k", "doubao-pro-128k", "doubao-pro-4k",
					"doubao-lite-32k", "doubao-lite-128k", "doubao-lite-4k",
					"doubao-1-5-pro-32k",
					"doubao-1-5-vision-pro-32k",
					"doubao-embedding"
			)
	),

	/**
	 * Model names here carry slash-separated prefixes, for example "deepseek-ai/DeepSeek-V3", and
	 * are stored exactly as written.
	 */
	SILICONFLOW(
			"siliconflow",
			"硅基流动",
			"https://api.siliconflow.cn/v1",
			"deepseek-ai/DeepSeek-V3",
			"硅基流动 SiliconFlow，多模型聚合平台",
			"#7c3aed",
			java.util.Arrays.asList(
					"deepseek-ai/DeepSeek-V3",
					"deepseek-ai/DeepSeek-R1",
					"Qwen/Qwen2.5-72B-Instruct",
					"THUDM/glm-4-9b-chat",
					"Pro/meta-llama/Meta-Llama-3.1-8B-Instruct"
			)
	),

	MINIMAX(
			"minimax",
			"MiniMax",
			"https://api.minimax.chat/v1",
			"abab6.5s-chat",
			"MiniMax 大模型，擅长语音与多模态",
			"#06b6d4",
			java.util.Arrays.asList(
					"abab6.5s-chat",
					"abab6.5-chat",
					"abab5.5-chat",
					"speech-01",
					"T2A_V2"
			)
	),

	GITEE(
			"gitee",
			"Gitee AI",
			"https://ai.gitee.com/v1",
			"Qwen2.5-72B-Instruct",
			"Gitee AI 大模型平台",
			"#c71d23",
			java.util.Arrays.asList(
					"Qwen2.5-72B-Instruct",
					"DeepSeek-V3",
					"glm-4-9b-chat",
					"Yi-34B-Chat"
			)
	),

	// ── 自定义 ──────────────────────────────────────────────────────

	CUSTOM(
			"custom",
			"自定义",
			"",
			"",
			"自定义 OpenAI 兼容接口提供商",
			"#909399",
			java.util.Arrays.asList()
	);

	/** 供应商编码 */
	private final String code;

	/** 前端展示名称 */
	private final String displayName;

	/** 默认 Base URL */
	private final String defaultBaseUrl;

	/** 默认模型名称 */
	private final String defaultModel;

	/** 供应商简短描述 */
	private final String description;

	/** 品牌色 */
	private final String brandColor;

	/** 模型名称 */
	private final java.util.List<String> models;

	/** 根据 code 查找枚举，找不到返回 CUSTOM */
	public static LlmProviderEnum fromCode(String code) {
		// Null input goes straight to the fallback instead of reaching equalsIgnoreCase.
		if (code == null) return CUSTOM;
		// Linear scan in declaration order, matched case-insensitively, so "OLLAMA" and "ollama"
		// both return OLLAMA. CUSTOM's own code "custom" also matches here.
		for (LlmProviderEnum e : values()) {
			if (e.code.equalsIgnoreCase(code)) return e;
		}
		// Unknown codes such as "foo" land here, so an unrecognised provider gets no default URL
		// or models.
		return CUSTOM;
	}

}
