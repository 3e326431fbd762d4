/*
 * Keeps per-task human confirmations in memory and decides whether a high-risk tool may run. grant
 * stamps a time and target per taskId, overwriting any earlier entry. hasFreshConfirmation checks
 * the gate, the entry's presence, its age and its target, and drops stale entries when it reads
 * them. clear revokes an entry. The map is shared across threads, and grant sweeps out expired
 * entries once it passes 512 keys.
 */
package com.telletro.infra.harness.toolkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 用户对高危工具的显式确认流水（人在回路 HITL）。
 *
 * <p>用户确认后通过 {@link #grant(String, String)} 按 taskId 记录授权；执行高风险工具前
 * 通过 {@link #hasFreshConfirmation(String, String)} 判定是否放行。
 *
 * <ol>
 *   <li><b>有效期窗口</b>：确认有 TTL（{@code toolkit.hitl.confirm-window-seconds}，默认
 *       120 秒）。超时后 {@link #hasFreshConfirmation} 返回 false 并移除该授权；
 *       过期判定在访问时惰性进行。</li>
 *   <li><b>按目标范围授权</b>：确认时记录其针对的目标（{@link #grant(String, String)} 的
 *       target）。开启按目标校验且 toolName 非空时，要求 toolName 与 target 匹配
 *       （只比较字母数字、大小写不敏感的包含匹配）；toolName 为空时只校验 taskId 未过期。</li>
 *   <li><b>总闸</b>：{@code toolkit.hitl.confirm-gate-enabled}（默认 true），关闭后一律放行。</li>
 * </ol>
 *
 * <p>未记录过确认的 taskId 在总闸开启时，{@link #hasFreshConfirmation} 返回 false。
 */
@Slf4j
@Component
public class ToolConfirmLedger {

	/**
	 * 确认放行时使用的 answer 文案
	 */
    public static final String ANSWER_CONFIRMED = "用户已确认此操作，可以继续执行。";

	/**
	 * 拒绝时使用的 answer 文案
	 */
    public static final String ANSWER_REJECTED = "用户已拒绝此操作，请勿执行该操作，并告知用户已取消。";

	/**
	 * ANSWER_CONFIRMED starts with this prefix and ANSWER_REJECTED does not, which is how
	 * isConfirmed tells them apart.
	 */
	private static final String CONFIRMED_PREFIX = "用户已确认";

	/**
	 * answer 是否表示「用户已确认」：以 {@code CONFIRMED_PREFIX} 开头即视为确认。
	 */
	public static boolean isConfirmed(String answer) {
		return answer != null && answer.startsWith(CONFIRMED_PREFIX);
	}

	/** 用户确认有效期（秒）。超时后遗留授权失效。 */
	@Value("${toolkit.hitl.confirm-window-seconds:120}")
	private int confirmWindowSeconds = 120;

	/** 总闸：关闭后确认门不再拦截。 */
	@Value("${toolkit.hitl.confirm-gate-enabled:true}")
	private boolean gateEnabled = true;

	/**
	 * 是否按目标范围授权。开启时，确认记录的 target 须与执行的
	 * toolName 相匹配，避免「确认 A 工具却执行 B 工具」。
	 */
	@Value("${toolkit.hitl.confirm-per-target:true}")
	private boolean confirmPerTarget = true;

	/** taskId -> grant（授权时间 + 针对目标）。 */
	private final Map<String, Grant> grantedAt = new ConcurrentHashMap<>();

	/** 一次用户确认：授权时刻 + 其针对的目标（可为 null）。 */
	private record Grant(long grantedAtMillis, String target) { }

	/**
	 * 记录「该 taskId 的用户已显式确认执行 {@code target}」。
	 *
	 * @param taskId 恢复用的稳定 taskId；为空忽略
	 * @param target 本次获准执行的目标（可为 null）
	 */
	public void grant(String taskId, String target) {
		// Null or blank taskIds are never stored, so while the gate is on, hasFreshConfirmation
		// returns false for them.
		if (taskId == null || taskId.isBlank()) {
			return;
		}
		// 记录过多时先清理已过期的授权
		if (grantedAt.size() > 512) {
			// The sweep removes only expired grants, so the map can stay above 512 entries when
			// all of them are fresh.
			purgeExpired();
		}
		// A repeat grant for the same taskId replaces the old one, restarting its window and
		// changing its target.
		grantedAt.put(taskId, new Grant(System.currentTimeMillis(), target));
		log.info("[HITL] 用户确认已记账: taskId={}, 有效窗口={}s, 按目标校验={}",
				taskId, confirmWindowSeconds, confirmPerTarget);
	}

	/**
	 * 该 taskId 的用户是否已在有效窗口内确认过、且本次执行针对其获准目标。
	 *
	 * <p>授权在窗口期内可重复使用，由 {@link #clear(String)} 显式撤销或到期失效。
	 *
	 * <p>校验顺序：总闸（关则放行）→ taskId 必填 → 未记账则拒绝 → 超出窗口则吊销并拒绝 →
	 * 开启按目标校验且 toolName 非空时要求与 target 匹配，否则拒绝。
	 *
	 * @param taskId 恢复用 taskId
	 * @param toolName 本次要执行的工具名（用于按目标校验；为空时不做目标匹配）
	 * @return true 若放行
	 */
	public boolean hasFreshConfirmation(String taskId, String toolName) {
		if (!gateEnabled) {
			return true;
		}
		if (taskId == null || taskId.isBlank()) {
			return false;
		}
		Grant grant = grantedAt.get(taskId);
		if (grant == null) {
			return false;
		}
		// 有效期窗口：超时即失效
		long windowMillis = Math.max(0, confirmWindowSeconds) * 1000L;
		// The comparison is strictly greater than. With the default 120 s window, a grant made at
		// t=0 still passes at 120000 ms elapsed and fails at 120001 ms. Negative seconds clamp to
		// 0, so a grant then passes only within the same millisecond.
		if (System.currentTimeMillis() - grant.grantedAtMillis() > windowMillis) {
			grantedAt.remove(taskId, grant);
			log.info("[HITL] 确认已过期（超过 {}s），需重新确认: taskId={}", confirmWindowSeconds, taskId);
			return false;
		}
		// 按目标范围校验：toolName 非空时要求与 target 匹配
		if (confirmPerTarget && toolName != null && !toolName.isBlank()) {
			// Example: target "run_sql query" reduces to "runsqlquery" and toolName "Run-SQL"
			// reduces to "runsql", which is a substring, so the call passes.
			if (matchesTarget(grant.target(), toolName)) {
				return true;
			}
			log.warn("[HITL] 本次确认未提到工具 {}，视为跨目标，需重新确认: taskId={}", toolName, taskId);
			return false;
		}
		// Reached when per-target checking is off or toolName is blank; any unexpired grant then
		// passes, even one with a null target.
		return true;
	}

	/** 目标匹配：toolName 的小写字母数字序列出现在 target 的小写字母数字序列中即视为匹配。 */
	private boolean matchesTarget(String target, String toolName) {
		if (target == null || target.isBlank()) {
			// 无目标的授权不匹配任何具体工具
			return false;
		}
		String left = keepAlnum(target);
		String right = keepAlnum(toolName);
		// A toolName made only of punctuation reduces to empty and is rejected, instead of
		// matching every target.
		return !right.isEmpty() && left.contains(right);
	}

	private String keepAlnum(String text) {
		// 只保留字母和数字（Character.isLetterOrDigit）并转小写，忽略空白与标点
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}

	/**
	 * 显式撤销某 taskId 的确认授权。
	 */
	public void clear(String taskId) {
		// A null taskId is a no-op; otherwise revocation takes effect at once, without waiting for
		// expiry.
		if (taskId != null) {
			grantedAt.remove(taskId);
		}
	}

	/**
	 * 清理超时的确认授权。
	 */
	private void purgeExpired() {
		long windowMillis = Math.max(0, confirmWindowSeconds) * 1000L;
		long now = System.currentTimeMillis();
		// Uses the same clamping and strict comparison as hasFreshConfirmation, so both agree on
		// which grants are expired.
		grantedAt.entrySet().removeIf(e -> now - e.getValue().grantedAtMillis() > windowMillis);
	}
}
