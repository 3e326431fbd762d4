/*
 * Maps each chat session id to one sandbox taken from SandboxConnectionUtils and tracks when it
 * was last used and last renewed. getOrCreateSession reuses or creates the entry inside a single
 * compute call, touching and possibly renewing it on reuse. releaseSession removes the entry,
 * marks it closed and kills its sandbox. A sweep every five minutes releases sessions idle longer
 * than sessionTimeoutMinutes, and releaseAll releases every session at shutdown. All state lives
 * in the sessions map, so sessions do not survive a restart.
 */
package com.telletro.infra.harness.sandbox.utils;

import com.alibaba.opensandbox.sandbox.Sandbox;
import com.telletro.infra.harness.sandbox.exception.CustomSandboxException;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 沙箱会话管理器
 * <p>
 * <b>核心设计：一次对话一个沙箱实例</b><br>
 * 使用 ConcurrentHashMap.compute() 保证原子性的"检查→获取→缓存"，
 * 即使并发请求同一 chatSessionId，也不会多创建沙箱实例。
 * <p>
 * 架构职责分层：
 * <ul>
 *   <li>连接创建/续期/销毁 → {@link SandboxConnectionUtils}（纯基础设施）</li>
 *   <li>会话分配/缓存/生命周期 → 本类（作用域控制）</li>
 * </ul>
 * <p>
 * 滑动续期策略：
 * <ul>
 *   <li>创建时续期，之后访问时按续期间隔再次续期</li>
 *   <li>超过空闲超时未访问的会话由定时任务释放</li>
 * </ul>
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "telletro.sandbox.enabled", havingValue = "true", matchIfMissing = false)
public class SandboxSessionManager {

	/** key: chatSessionId → SandboxSession(包含沙箱实例和元数据) */
	private final ConcurrentHashMap<String, SandboxSession> sessions = new ConcurrentHashMap<>();

	/**
	 * Shares the enabled condition with SandboxConnectionUtils, so the two beans exist together or
	 * not at all.
	 */
	@Autowired
	private SandboxConnectionUtils connectionUtils;

	/** 会话空闲超时（分钟），默认 30 分钟 */
	@Value("${telletro.sandbox.session-timeout:30}")
	private int sessionTimeoutMinutes;

	/** 续期间隔(分钟)，每隔多久执行一次续期 */
	private static final int RENEW_REFRESH_MINUTES = 30;

	/**
	 * 获取或创建会话级沙箱实例
	 * <p>
	 * 原子操作保证：即使并发请求同时到达，
	 * 同一 chatSessionId 也只会创建一个沙箱实例。
	 * 访问时自动触发滑动续期（每 RENEW_REFRESH_MINUTES 分钟一次）。
	 *
	 * @param chatSessionId 会话ID
	 * @return 会话级沙箱实例
	 */
	public Sandbox getOrCreateSession(String chatSessionId) throws CustomSandboxException {
		if (chatSessionId == null || chatSessionId.isBlank()) {
			throw CustomSandboxException.of("400", "SESSION_ID_EMPTY", "chatSessionId 不能为空");
		}

		// While the lambda runs, other updates to this key wait, so concurrent calls for one id
		// never acquire two sandboxes. A first call can block here for as long as acquisition
		// takes.
		SandboxSession session = sessions.compute(chatSessionId, (id, existing) -> {
			// 缓存命中：会话仍然活跃
			if (existing != null && !existing.isClosed()) {
				existing.touch();
				existing.maybeRenew(connectionUtils);
				return existing;
			}
			// 会话已关闭或不存在：清理旧实例并创建新的
			if (existing != null && existing.isClosed()) {
				// A closed entry is never reused; its sandbox is killed before a new one is
				// acquired to replace it.
				safeClose(existing.getSandbox());
			}
			try {
				Sandbox sandbox = connectionUtils.acquireSandbox();
				log.info("[SessionManager] 创建沙箱会话: sessionId={}, sandboxId={}",
						id, sandbox.getId());
				return new SandboxSession(sandbox, id);
			} catch (CustomSandboxException e) {
				// The lambda cannot throw the checked exception, so an acquisition failure leaves
				// this method as a RuntimeException wrapping it, and nothing is stored for a new
				// id. Only a blank id produces the declared CustomSandboxException.
				throw new RuntimeException("创建沙箱会话失败: " + e.getMessage(), e);
			}
		});

		return session.getSandbox();
	}

	/**
	 * 检查是否存在活跃的会话沙箱（不创建新实例）
	 */
	public boolean hasActiveSession(String chatSessionId) {
		if (chatSessionId == null) {
			return false;
		}
		SandboxSession session = sessions.get(chatSessionId);
		// Only reads the map: it never creates or renews a session and does not update the access
		// time.
		return session != null && !session.isClosed();
	}

	/**
	 * 释放指定会话的沙箱
	 *
	 * @param chatSessionId 会话ID
	 */
	public void releaseSession(String chatSessionId) {
		if (chatSessionId == null) {
			return;
		}
		// Removing before closing means a concurrent getOrCreateSession for the same id finds no
		// entry and creates a new sandbox, instead of reusing the one being killed.
		SandboxSession removed = sessions.remove(chatSessionId);
		if (removed != null) {
			closeRemoved(chatSessionId, removed);
		}
	}

	/** 关闭一个已从表中移除的会话。 */
	private void closeRemoved(String chatSessionId, SandboxSession removed) {
		removed.markClosed();
		safeClose(removed.getSandbox());
		log.info("[SessionManager] 释放沙箱会话: sessionId={}", chatSessionId);
	}

	/**
	 * 清理所有超时会话（定时任务）
	 */
	@Scheduled(fixedRate = 300_000) // 每 5 分钟扫描一次
	public void cleanupExpiredSessions() {
		if (sessions.isEmpty()) {
			return;
		}

		// Example: with the default of 30 minutes, a session last touched 31 minutes ago falls
		// before the threshold and is released, while one touched 29 minutes ago stays. Because
		// the sweep runs every five minutes, a session can sit idle for up to about 35 minutes.
		Instant threshold = Instant.now().minus(Duration.ofMinutes(sessionTimeoutMinutes));
		int cleaned = 0;

		// ConcurrentHashMap iteration tolerates the removals made during the loop and does not
		// throw ConcurrentModificationException.
		for (Map.Entry<String, SandboxSession> entry : sessions.entrySet()) {
			SandboxSession session = entry.getValue();
			if (session.getLastAccessTime().isBefore(threshold)) {
				// Re-check inside computeIfPresent so an entry touched meanwhile is kept.
				SandboxSession[] expired = new SandboxSession[1];
				sessions.computeIfPresent(entry.getKey(), (id, current) -> {
					if (current.getLastAccessTime().isBefore(threshold)) {
						expired[0] = current;
						return null;
					}
					return current;
				});
				if (expired[0] != null) {
					closeRemoved(entry.getKey(), expired[0]);
					cleaned++;
				}
			}
		}

		if (cleaned > 0) {
			log.info("[SessionManager] 清理 {} 个超时沙箱会话（阈值 {} 分钟）", cleaned, sessionTimeoutMinutes);
		}
	}

	/**
	 * 释放所有会话（应用关闭时调用）
	 */
	@PreDestroy
	public void releaseAll() {
		if (sessions.isEmpty()) {
			return;
		}
		log.info("[SessionManager] 应用关闭，释放所有沙箱会话（{} 个）", sessions.size());
		for (String sessionId : sessions.keySet()) {
			releaseSession(sessionId);
		}
	}

	/**
	 * 当前活跃会话数
	 */
	public int getActiveSessionCount() {
		return sessions.size();
	}

	// ========== 内部方法 ==========

	private void safeClose(Sandbox sandbox) {
		if (sandbox == null) return;
		try {
			connectionUtils.releaseSandbox(sandbox);
		} catch (Exception e) {
			log.warn("[SessionManager] 关闭沙箱实例异常", e);
		}
	}

	// ========== 内部类 ==========

	/**
	 * 沙箱会话：封装沙箱实例和访问时间，支持滑动续期
	 */
	@Data
	static class SandboxSession {
		private final Sandbox sandbox;
		private final String chatSessionId;
		/**
		 * These fields are volatile because touch and maybeRenew write them inside compute, while
		 * the sweep thread reads lastAccessTime without a lock.
		 */
		private volatile Instant lastAccessTime;
		private volatile Instant lastRenewTime;
		private volatile boolean closed;

		/**
		 * Creation counts as both an access and a renewal, matching the renewal acquireSandbox
		 * already performed.
		 */
		SandboxSession(Sandbox sandbox, String chatSessionId) {
			this.sandbox = sandbox;
			this.chatSessionId = chatSessionId;
			this.lastAccessTime = Instant.now();
			this.lastRenewTime = Instant.now();
			this.closed = false;
		}

		/** 更新最后访问时间 */
		void touch() {
			this.lastAccessTime = Instant.now();
		}

		/**
		 * 滑动续期检查：如果自上次续期已超过阈值，执行续期并更新续期时间。
		 */
		void maybeRenew(SandboxConnectionUtils connectionUtils) {
			// Renews at most once per 30 minutes of access. If the last renewal was 31 minutes
			// ago, renewSandbox is called and the clock resets; if it was 10 minutes ago, nothing
			// happens. The time is reset even when renewSandbox only logged a failure.
			if (lastRenewTime.isBefore(Instant.now().minus(Duration.ofMinutes(RENEW_REFRESH_MINUTES)))) {
				connectionUtils.renewSandbox(sandbox);
				this.lastRenewTime = Instant.now();
			}
		}

		/** 标记为已关闭 */
		void markClosed() {
			this.closed = true;
		}

		boolean isClosed() {
			return closed;
		}
	}
}
