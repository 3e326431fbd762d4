/*
 * Runs a sub-agent as a bounded tool-calling loop against a streaming LLM on a virtual thread,
 * while the caller blocks for at most a timeout. run starts doRun on a virtual thread and waits on
 * a shared CompletableFuture. If the timeout passes or stopWaiting turns true, the running future
 * is registered with the background task registry instead of being cancelled. Each doRun iteration
 * sanitizes the history, streams one model turn, executes the requested tools and appends
 * assistant and tool messages. This repeats until a turn requests no tools or the iteration cap is
 * reached. Output from tools whose trust is "external" is sanitized and wrapped before it goes
 * back to the model, and any signals are recorded as security events.
 */
package com.telletro.infra.harness.copilot.subagent;

import com.telletro.infra.harness.copilot.context.CopilotMessageSanitizer;
import com.telletro.infra.harness.copilot.engine.CopilotBackgroundTaskRegistry;
import com.telletro.infra.harness.copilot.engine.bean.CopilotEmitContext;
import com.telletro.infra.harness.copilot.llm.CopilotLlmMessage;
import com.telletro.infra.harness.copilot.llm.CopilotLlmStreamClient;
import com.telletro.infra.harness.copilot.persist.CopilotSecurityEventService;
import com.telletro.infra.harness.llm.sampling.ChatParams;
import com.telletro.infra.harness.toolkit.ToolCallResult;
import com.telletro.infra.harness.toolkit.ToolDefinition;
import com.telletro.infra.harness.toolkit.ToolExecutor;
import com.telletro.infra.harness.toolkit.ToolPurpose;
import com.telletro.infra.harness.toolkit.ToolRegistry;
import com.telletro.infra.harness.toolkit.common.ToolkitContentTrust;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 子 Agent 运行器 — 轻量级 ReAct 循环
 * <p>
 * 每个子代理拥有独立的 LLM 配置、受限的工具集和最大迭代次数，
 * 并在虚拟线程中运行。
 */
@Slf4j
@Component
public class CopilotSubAgentRunner {

	/**
	 * Shared mapper, used only by parseArgs to turn tool-call argument JSON into a map.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	// 子 Agent 默认最大迭代次数
	private static final int MAX_ITERATIONS = 20;

	/**
	 * Appended to the base prompt only for the code_executor type.
	 */
	private static final String CODE_EXECUTOR_PROMPT =
			"你是一个代码执行专家，擅长编写 Python 代码并在远程沙箱中执行。\n\n"
			+ "## 沙箱环境\n"
			+ "- Python 沙箱运行在远程容器中，与本地文件系统隔离\n"
			+ "- 已预装 pandas/numpy/opencv/pdfplumber/python-docx 等常用库\n"
			+ "- 执行前可用 get_sandbox_env_info 查看完整环境信息\n\n"
			+ "## 文件路径规则（严格遵守）\n"
			+ "- 本地文件路径（workDir 下）：仅用于 upload_file_to_sandbox 工具参数\n"
			+ "- 沙箱内文件路径：以白名单或 list_sandbox_files 返回的绝对路径为准，用于 Python 代码中的文件读写\n"
			+ "- 禁止在 Python 代码中引用本地文件路径，必须使用沙箱内路径\n"
			+ "- 禁止自行拼接沙箱路径，必须使用工具返回的完整绝对路径\n\n"
			+ "## 文件名铁律（来自生产环境约束）\n"
			+ "- 100% 使用白名单提供的原始沙箱路径，禁止修改文件名中的任何字符\n"
			+ "- 禁止自动给文件名加空格、加下划线、改符号\n"
			+ "- 禁止对路径/文件名做任何替换、修改、格式化处理\n"
			+ "- 生成的新文件名不允许空格、-、()、（）等特殊字符，只允许字母/数字/中文/下划线\n"
			+ "- 路径必须使用绝对路径\n\n"
			+ "## 文件操作安全约束\n"
			+ "- 仅允许操作白名单文件夹路径下的文件\n"
			+ "- 仅允许对白名单内文件进行读写操作\n"
			+ "- 文件操作必须使用 with 语句自动释放句柄\n"
			+ "- 生成的新文件必须与白名单文件在同一目录内\n\n"
			+ "## 工具使用流程\n"
			+ "1. 查看 task 中已列出的沙箱文件白名单（已预上传）\n"
			+ "2. 如需额外文件，使用 upload_file_to_sandbox 上传（参数为本地路径）\n"
			+ "3. 使用 execute_python_code 执行代码（代码中引用沙箱内路径）\n"
			+ "4. 执行后可用 list_sandbox_files 查看生成的文件\n"
			+ "5. 需要下载结果文件时使用 download_sandbox_file\n\n"
			+ "## 代码规范\n"
			+ "- 代码必须包含参数校验和异常捕获\n"
			+ "- 代码必须输出结构化 JSON 结果到 stdout\n"
			+ "- 执行失败时分析错误并修复代码重试（最多 3 次）\n";
	
	/**
	 * streamChat is called once per iteration, and doRun reads the callback buffers as soon as it
	 * returns.
	 */
	@Autowired
	private CopilotLlmStreamClient llmClient;

	/**
	 * Applied to the full history on every iteration; the result is passed to the model, and the
	 * messages list itself keeps growing.
	 */
	@Autowired
	private CopilotMessageSanitizer messageSanitizer;

	@Autowired
	private ToolExecutor toolExecutor;

	// 后台任务注册表：超时或提前解绑后仍在运行的子代理在此登记
	@Autowired
	private CopilotBackgroundTaskRegistry backgroundTaskRegistry;

	/**
	 * 安全留痕：记录外部工具结果中命中的安全信号。
	 */
	@Autowired
	private CopilotSecurityEventService securityEventService;

	/**
	 * 运行子 Agent（阻塞等待，超时后转入后台）
	 */
	public SubAgentResult run(SubAgentConfig config, ToolRegistry toolRegistry,
							  CopilotEmitContext emitter, long timeoutMs) {
		// A null stopWaiting gives a plain timed wait with no early detach.
		return run(config, toolRegistry, emitter, timeoutMs, null);
	}

	/**
	 * 运行子 Agent（阻塞执行，可中途转入后台）。
	 * <p>
	 * 正常在 timeoutMs 内跑完返回结果；超时或 stopWaiting 变真时，
	 * 不取消正在跑的 future，而是把它转入 CopilotBackgroundTaskRegistry 继续运行，
	 * 并立即向调用方返回“已转后台”。
	 *
	 * @param stopWaiting 返回 true 即表示用户要求让子 Agent 提前解绑到后台；传 null 不提前解绑
	 */
	public SubAgentResult run(SubAgentConfig config, ToolRegistry toolRegistry,
							  CopilotEmitContext emitter, long timeoutMs,
							  BooleanSupplier stopWaiting) {
		// This future is the only link between the worker thread and the caller, and it is the
		// object handed to the background registry on escalation.
		CompletableFuture<SubAgentResult> future = new CompletableFuture<>();

		// 虚拟线程轻量级执行子 Agent 循环
		Thread.startVirtualThread(() -> {
			try {
				// An exception from doRun completes the future exceptionally, so future.get throws
				// ExecutionException, which the generic catch turns into a failure result.
				SubAgentResult result = doRun(config, toolRegistry, emitter);
				future.complete(result);
			} catch (Exception e) {
				future.completeExceptionally(e);
			}
		});

		try {
			if (stopWaiting == null) {
				// A TimeoutException here goes to the outer catch and escalates to the background.
				return future.get(timeoutMs, TimeUnit.MILLISECONDS);
			}
			// 轮询等待：每 500ms 检查一次 future 完成或 stopWaiting，兼顾超时。
			long deadline = System.currentTimeMillis() + timeoutMs;
			while (true) {
				// Recomputing the time left on each pass keeps the total wait within timeoutMs.
				// For example, timeoutMs 1200 polls for 500, then 500, then 200 ms, and then
				// remaining is 0, which ends the wait.
				long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0) {
					// Thrown so that deadline expiry reuses the same escalation path as the single
					// timed get.
					throw new TimeoutException();
				}
				try {
					// Math.min stops the last poll from running past the deadline.
					return future.get(Math.min(500, remaining), TimeUnit.MILLISECONDS);
				} catch (TimeoutException stillRunning) {
					// stopWaiting is checked only after a poll times out, so a detach request can
					// take up to about 500 ms to act.
					if (stopWaiting.getAsBoolean()) {
						return escalateToBackground(config, future,
								"子代理因用户转向提前解绑（这是转向前发起的后台任务，若新指令已不需要请忽略），已转为后台任务");
					}
				}
			}
		} catch (TimeoutException e) {
			// The worker keeps running; only the caller stops waiting.
			return escalateToBackground(config, future, "子代理执行超时，已转为后台任务");
		} catch (InterruptedException e) {
			// The waiting thread was interrupted: keep its flag and hand the worker to the registry.
			Thread.currentThread().interrupt();
			return escalateToBackground(config, future, "子代理等待被中断，已转为后台任务");
		} catch (Exception e) {
			// Covers ExecutionException from doRun. The error message becomes the failure output.
			return SubAgentResult.failure("子代理执行异常: " + e.getMessage());
		}
	}

	/**
	 * 把仍在进行的 future 登记到后台任务注册表继续跑，并返回“已转后台”结果。
	 */
	private SubAgentResult escalateToBackground(SubAgentConfig config,
			CompletableFuture<SubAgentResult> future, String reason) {
		// The background id comes from the sub-agent id, e.g. "sa1" gives "bg_sa1".
		String bgTaskId = "bg_" + config.getSubagentId();
		backgroundTaskRegistry.register(bgTaskId, config.getSubagentId(),
				reason + ": " + config.getTask(), future);
		log.warn("[SubAgent] 子代理转后台任务: id={}, bgTaskId={}, reason={}",
				config.getSubagentId(), bgTaskId, reason);
		// Reported as success so the caller treats the detach as accepted; the output includes the
		// background id.
		return SubAgentResult.success(reason + ": " + bgTaskId);
	}

	private SubAgentResult doRun(SubAgentConfig config, ToolRegistry toolRegistry,
								  CopilotEmitContext emitter) {
		String subagentId = config.getSubagentId();

		// The task is logged cut to its first 50 characters.
		log.info("[SubAgent] 子代理启动: id={}, type={}, task={}",
				subagentId, config.getSubagentType(),
				config.getTask().substring(0, Math.min(50, config.getTask().length())));

		// History owned by this run. Each tool-using turn adds one assistant message plus one tool
		// message per call.
		List<CopilotLlmMessage> messages = new ArrayList<>();
		// 子代理的系统提示词
		messages.add(CopilotLlmMessage.system(buildSubAgentPrompt(config.getSubagentType())));
		messages.add(CopilotLlmMessage.user(config.getTask()));

		// Each iteration is one model turn; the cap bounds how many tool rounds one sub-agent can
		// make.
		for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
			// 每轮重新 sanitize
			List<CopilotLlmMessage> sanitized = messageSanitizer.sanitize(messages);

			// 用于收集 LLM 输出
			List<CopilotLlmMessage.ToolCall> toolCalls = new ArrayList<>();
			// Thread-safe buffers, since the callbacks may run on the client's threads.
			StringBuffer textBuffer = new StringBuffer();
			StringBuffer thinkingBuffer = new StringBuffer();
			// One-element arrays let the anonymous callback change flags, because captured locals
			// must be effectively final.
			boolean[] thinkingStarted = {false};
			boolean[] hasError = {false};

			// 同步调用 LLM
			llmClient.streamChat(
					config.getBaseUrl(), config.getApiKey(), config.getModel(),
					sanitized, toolRegistry.toOpenAiTools(),
					config.getTemperature(), null,
					config.getChatParams(), "auto", null,
					new CopilotLlmStreamClient.StreamCallbacks() {

						@Override
						public void onTextDelta(String delta) {
							// The full text so far is emitted each time, not just the delta, so
							// receivers can replace what they show instead of appending.
							textBuffer.append(delta);
							// 发送到父子代理流
							emitter.emitSubagentToken(subagentId, textBuffer.toString());
							// 构建子代理的发送信息数据
							emitter.emitSubagentIteration(subagentId,"text_delta", Map.of("text", textBuffer.toString()));
						}

						@Override
						public void onThinkingDelta(String delta) {
							// thinking_start is sent once per iteration, before the first thinking
							// delta.
							if (!thinkingStarted[0]) {
								thinkingStarted[0] = true;
								emitter.emitSubagentIteration(subagentId, "thinking_start", Map.of());
							}
							thinkingBuffer.append(delta);
							emitter.emitSubagentIteration(subagentId, "thinking_delta",
									Map.of("thinking", thinkingBuffer.toString()));
						}

						@Override
						public void onFinish(String finishReason, String fullText,
											 List<CopilotLlmMessage.ToolCall> tcs) {
							// Tool calls come only from onFinish. If it never fires, the list
							// stays empty and the turn is treated as the final answer.
							if (tcs != null) toolCalls.addAll(tcs);
						}

						@Override
						public void onError(Exception e) {
							hasError[0] = true;
							log.error("[SubAgent] LLM 调用异常: id={}", subagentId, e);
						}
					});

			// Any streaming error ends the whole run; the history built so far is dropped.
			if (hasError[0]) {
				return SubAgentResult.failure("子代理 LLM 调用失败");
			}

			// 没有工具调用 → 完成
			if (toolCalls.isEmpty()) {
				log.info("[SubAgent] 子代理完成: id={}, iterations={}", subagentId, iteration + 1);
				// The final output is the text of the last turn only, not of earlier turns.
				return SubAgentResult.success(textBuffer.toString());
			}

			// 添加助手消息
			messages.add(CopilotLlmMessage.assistantWithTools(
					textBuffer.length() > 0 ? textBuffer.toString() : null, toolCalls));

			// 执行工具调用
			for (CopilotLlmMessage.ToolCall tc : toolCalls) {
				// The assistant message holding these calls was added just before, so each tool
				// message below follows the call whose id it answers.
				CopilotLlmMessage.Function fn = tc.getFunction();
				// function.name 缺失时 fn 或 getName() 可能为 null：用 null 安全取名、避免后续 NPE；
				// 拿不到工具名就明确报错，否则无法路由到具体工具。
				String toolName = fn != null ? fn.getName() : null;
				// Missing or malformed argument JSON becomes an empty map, and the tool is still
				// called with it.
				Map<String, Object> args = parseArgs(fn != null ? fn.getArguments() : null);

				// 发送子代理工具调用开始信息
				emitter.emitSubagentIteration(subagentId, "tool_call_start",
						toolCallEventData(tc.getId(), toolName, null, null, null,
								toolRegistry.definitionOf(toolName), args));

				ToolCallResult result;
				// A missing name does not end the run. A failure result goes back to the model so
				// it can issue a properly named call next turn.
				if (toolName == null || toolName.isBlank()) {
					result = ToolCallResult.failure(
							"工具调用未执行：响应里没有携带工具名（function.name 缺失），"
							+ "请重新发起一次明确带工具名的调用。");
				} else {
					result = toolExecutor.execute(toolRegistry, toolName, args, tc.getId());
				}
				// A null result counts as failure with null output.
				boolean success = result != null && result.isSuccess();
				String output = result != null ? result.getOutput() : null;
				// 按工具来源信任级别处理：外部内容脱敏后展示，并包装后再回灌模型。
				String trust = toolRegistry.trustOf(toolName);
				String displayOutput = output;
				String modelOutput = output;
				// Only the exact value "external" triggers handling; any other trust passes the
				// raw output to both the display and the model.
				if ("external".equals(trust)) {
					ToolkitContentTrust.Sanitized s =
							ToolkitContentTrust.sanitize(config.getTaskId(), toolName, output);
					displayOutput = s.content();
					// The model gets a wrapped copy of the sanitized text, while the UI gets the
					// sanitized text unwrapped.
					modelOutput = ToolkitContentTrust.wrapExternal(toolName, displayOutput);
					recordSecurityHits(config, toolName, tc.getId(), s.signals(), displayOutput);
				}
				// 发送子代理工具调用结束信息
				emitter.emitSubagentIteration(subagentId, "tool_result_end",
						toolCallEventData(tc.getId(), toolName, success, displayOutput, trust, null, null));

				// 结果加入消息
				messages.add(CopilotLlmMessage.tool(tc.getId(), modelOutput));
			}
		}

		// Reached only when every one of the MAX_ITERATIONS turns asked for tools.
		log.warn("[SubAgent] 子代理达到最大迭代次数: id={}", subagentId);
		// Returned as success even though the task was not finished, so callers must read the
		// output text to tell.
		return SubAgentResult.success("子代理达到最大迭代次数，未能完成任务");
	}

	/**
	 * 脱敏后再登记一次安全留痕（子代理阶段）。任何登记失败只记日志，不影响工具结果返回/执行。
	 */
	private void recordSecurityHits(SubAgentConfig config, String toolName, String toolCallId,
									List<String> signals, String excerpt) {
		// With no signals nothing is recorded, which avoids a service call on the common path.
		if (signals == null || signals.isEmpty()) return;
		// Failures are caught here so that security logging can never fail a tool call.
		try {
			securityEventService.record(new CopilotSecurityEventService.HitContext(
							config.getTaskId(), config.getOrgId(), config.getOperatorId(),
							"subagent_result", toolName, toolCallId),
					signals, excerpt);
		} catch (Exception e) {
			log.warn("[SubAgent] 安全留痕失败（不影响执行）: id={}, tool={}, error={}",
					config.getSubagentId(), toolName, e.getMessage());
		}
	}

	/**
	 * 子代理侧的工具事件负载（含 trust 与工具定义的展示信息）。
	 */
	private Map<String, Object> toolCallEventData(String toolCallId, String toolName,
												  Boolean success, String output, String trust,
												  ToolDefinition definition,
												  Map<String, Object> args) {
		// HashMap：purpose/output 等可能为空（未知工具/空输出），避免空值触发 NPE
		Map<String, Object> data = new HashMap<>();
		// Missing ids and names become placeholders so the event payload always has these keys.
		data.put("toolCallId", toolCallId != null ? toolCallId : "");
		data.put("toolName", toolName != null && !toolName.isBlank() ? toolName : "(未命名工具)");
		// Null for result events, since doRun passes null there, and for tools the registry does
		// not know.
		if (definition != null) {
			data.put("displayName", definition.getDisplayName());
			data.put("category", definition.getCategory());
			data.put("categoryLabel", definition.getCategoryLabel());
		}
		// Arguments are present only on start events.
		if (args != null) {
			data.put("args", args);
			Object rawPurpose = args.get("purpose");
			// purpose comes from the model's own arguments and is passed through
			// ToolPurpose.normalize, so a non-string value is turned into a string first.
			data.put("purpose", ToolPurpose.normalize(rawPurpose == null ? null : String.valueOf(rawPurpose)));
		}
		// success and output are added only on result events, and a null output is sent as an
		// empty string.
		if (success != null) {
			data.put("success", success);
			data.put("output", output != null ? output : "");
		}
		if (trust != null) {
			data.put("trust", trust);
		}
		return data;
	}

	private String buildSubAgentPrompt(String subagentType) {
		String base = "你是一个专注于完成特定子任务的 AI 助手。请直接完成任务并输出结果。";
		// A null or unknown type gets only the base prompt.
		if (subagentType == null) return base;

		return switch (subagentType) {
			case "code_generator" -> base + "\n\n你是一个代码生成专家，擅长编写高质量、可运行的代码。";
			case "document_generator" -> base + "\n\n你是一个文档生成专家，擅长编写结构清晰、内容详实的文档。";
			case "html_generator" -> base + "\n\n你是一个 HTML 页面生成专家，擅长编写美观、响应式的 HTML 页面。";
			case "data_analyst" -> base + "\n\n你是一个数据分析专家，擅长分析和解读数据。";
			case "code_executor" -> base + CODE_EXECUTOR_PROMPT;
			default -> base;
		};
	}

	private Map<String, Object> parseArgs(String argsJson) {
		// Blank input gives a new empty mutable map rather than a parse error.
		if (argsJson == null || argsJson.isBlank()) return new HashMap<>();
		try {
			return MAPPER.readValue(argsJson, new TypeReference<Map<String, Object>>() {});
		} catch (Exception e) {
			return new HashMap<>();
		}
	}

	// ─────────────────────────────────────────────────────────────────────────
	// 配置与结果
	// ─────────────────────────────────────────────────────────────────────────

	@Data
	@Builder
	@AllArgsConstructor
	public static class SubAgentConfig {
		/**
		 * Used as the key for emitted events, logs and the background task id.
		 */
		private String subagentId;
		/**
		 * Passed to external-content sanitizing and to security event records.
		 */
		private String taskId;
		private Long orgId;
		private Long operatorId;
		private String subagentType;
		private String task;
		private String baseUrl;
		private String apiKey;
		private String model;
		private Double temperature;
		/** 采样/推理参数 */
		private ChatParams chatParams;
	}

	@Data
	@AllArgsConstructor
	public static class SubAgentResult {
		/**
		 * When success is false, output holds the error message instead of a result.
		 */
		private boolean success;
		private String output;

		public static SubAgentResult success(String output) {
			return new SubAgentResult(true, output);
		}

		public static SubAgentResult failure(String error) {
			return new SubAgentResult(false, error);
		}
	}
}
