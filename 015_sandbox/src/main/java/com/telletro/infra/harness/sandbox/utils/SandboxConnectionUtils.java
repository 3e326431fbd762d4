/*
 * Builds one sandbox pool at startup and then hands out, renews and destroys single sandboxes from
 * it. The bean exists only when telletro.sandbox.enabled is true. init runs once after injection,
 * builds the pool from the injected host, key, image, directories and idle timeout, and keeps it
 * in sandboxPool. acquireSandbox, renewSandbox and releaseSandbox act on individual sandboxes, and
 * closePool shuts the pool down when the context closes. Every sandbox mounts the same host
 * directory at the sandbox root, and getSessionSandboxDir derives a per-session path under that
 * root.
 */
package com.telletro.infra.harness.sandbox.utils;

import com.alibaba.opensandbox.sandbox.Sandbox;
import com.alibaba.opensandbox.sandbox.config.ConnectionConfig;
import com.alibaba.opensandbox.sandbox.domain.models.sandboxes.Host;
import com.alibaba.opensandbox.sandbox.domain.models.sandboxes.Volume;
import com.alibaba.opensandbox.sandbox.domain.pool.AcquirePolicy;
import com.alibaba.opensandbox.sandbox.domain.pool.PoolCreationSpec;
import com.alibaba.opensandbox.sandbox.infrastructure.pool.InMemoryPoolStateStore;
import com.alibaba.opensandbox.sandbox.pool.SandboxPool;
import com.telletro.infra.harness.sandbox.exception.CustomSandboxException;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import okhttp3.ConnectionPool;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(name = "telletro.sandbox.enabled", havingValue = "true", matchIfMissing = false)
public class SandboxConnectionUtils {

	/**
	 * Static, so every connection config reuses one OkHttp pool that keeps at most 50 idle
	 * connections and drops each one after 30 seconds of idleness.
	 */
	private static final ConnectionPool sharedPool = new ConnectionPool(50, 30, TimeUnit.SECONDS);

	// 常量
	private static final String POOL_NAME = "code-interpreter-sandbox-pool";

	private static final int MAX_IDLE = 3;

	private static final Duration WARMUP_READY_TIMEOUT = Duration.ofSeconds(45);
	private static final Duration ACQUIRE_TIMEOUT = Duration.ofSeconds(30);
	private static final Duration RENEW_DURATION = Duration.ofHours(2); // 2小时

	// 配置注入
	@Value("${telletro.sandbox.host-root-dir:/data/opensandbox}")
	private String hostRootDir;

	@Value("${telletro.sandbox.root-dir:/workspace}")
	private String sandboxRootDir;

	@Value("${telletro.sandbox.api-key:}")
	private String sandboxApiKey;

	@Value("${telletro.sandbox.host:}")
	private String sandboxHost;

	@Getter
	@Value("${telletro.sandbox.image:}")
	private String sandboxImage;

	/**
	 * Spring converts values such as 2h or 30m into a Duration, which is passed to the pool as its
	 * idle timeout.
	 */
	@Value("${telletro.sandbox.pool-idle-timeout:2h}")
	private Duration poolIdleTimeout;

	@Getter
	private SandboxPool sandboxPool;

	@PostConstruct
	public void init() {
		// Any failure is only logged, so startup goes on with sandboxPool still null.
		// acquireSandbox then fails at once with SANDBOX_POOL_NOT_INIT.
		try {
			// 1. 构建连接配置（复用共享连接池）
			ConnectionConfig connectionConfig = ConnectionConfig.builder().domain(sandboxHost).apiKey(sandboxApiKey)
					.connectionPool(sharedPool).build();

			// 2. 构建共享卷配置
			Volume sharedVolume = Volume.builder().name("sandbox-shared-volume") // 自定义卷名称
					.host(Host.of(hostRootDir)) // 宿主机目录
					.mountPath(sandboxRootDir) // 容器内挂载路径
					.readOnly(false) // 禁用只读，允许写文件
					.build();

			// 3. 创建核心沙箱池
			this.sandboxPool = SandboxPool.builder().poolName(POOL_NAME).maxIdle(MAX_IDLE)
					.idleTimeout(poolIdleTimeout) // 空闲超时
					.warmupReadyTimeout(WARMUP_READY_TIMEOUT)
					.stateStore(new InMemoryPoolStateStore()) // 内存状态存储
					.connectionConfig(connectionConfig)
					.creationSpec(PoolCreationSpec.builder().image(sandboxImage).volumes(List.of(sharedVolume)) // 挂载共享卷
							.build())
					.build();

			// 4. 启动沙箱池
			sandboxPool.start();

			log.info("✅ 沙箱池初始化完成，已启动，池名：{}", POOL_NAME);
		} catch (Exception e) {
			log.error("❌ 沙箱池启动失败", e);
		}
	}

	/**
	 * 从池中获取沙箱并续期
	 */
	public Sandbox acquireSandbox() throws CustomSandboxException {
		if (sandboxPool == null) {
			throw CustomSandboxException.of("500", "SANDBOX_POOL_NOT_INIT", "沙箱池未初始化");
		}
		Sandbox sandbox = null;
		try {
			// DIRECT_CREATE：池耗尽时免等待，直接按 creationSpec 新建
			sandbox = sandboxPool.acquire(ACQUIRE_TIMEOUT, AcquirePolicy.DIRECT_CREATE);
			// Every acquired sandbox immediately gets RENEW_DURATION, two hours, of life. A
			// renewal error here ends the same way as a failed acquire.
			sandbox.renew(RENEW_DURATION);
			log.debug("沙箱已获取并续期: sandboxId={}, renew={}", sandbox.getId(), RENEW_DURATION);
			return sandbox;
		} catch (Exception e) {
			log.error("获取沙箱失败", e);
			releaseSandbox(sandbox);
			// The cause goes only to the log; callers get a generic ACQUIRE_SANDBOX_FAILED with
			// status 500.
			throw CustomSandboxException.of("500", "ACQUIRE_SANDBOX_FAILED", "获取沙箱资源失败，请稍后重试");
		}
	}

	/**
	 * 滑动续期：对指定沙箱延长存活（不阻断业务）
	 */
	public void renewSandbox(Sandbox sandbox) {
		// Null is ignored and errors are only logged, so a renewal can never make the calling
		// request fail.
		if (sandbox == null) {
			return;
		}
		try {
			sandbox.renew(RENEW_DURATION);
			log.debug("沙箱已滑动续期: sandboxId={}, renew={}", sandbox.getId(), RENEW_DURATION);
		} catch (Exception e) {
			log.warn("沙箱滑动续期失败（不阻断业务）: sandboxId={}, error={}", sandbox.getId(), e.getMessage());
		}
	}

	/**
	 * 销毁沙箱
	 */
	public void releaseSandbox(Sandbox sandbox) {
		if (sandbox == null) {
			return;
		}
		// Errors are logged and not rethrown, so cleanup paths can call this without their own try
		// block.
		try {
			// 销毁沙箱进程（不回收到池）
			sandbox.kill();
			log.debug("沙箱已销毁: sandboxId={}", sandbox.getId());
		} catch (Exception e) {
			log.warn("销毁沙箱时发生异常", e);
		}
	}

	/**
	 * 关闭沙箱池（应用关闭时调用）
	 */
	@PreDestroy
	public void closePool() {
		if (sandboxPool != null) {
			sandboxPool.shutdown(true);
			log.info("✅ 沙箱池已安全关闭");
		}
	}

	/**
	 * 获取会话级沙箱存储目录（基于会话ID）
	 */
	public String getSessionSandboxDir(String chatSessionId) throws CustomSandboxException {
		if (chatSessionId == null || chatSessionId.isBlank()) {
			throw CustomSandboxException.of("400", "SESSION_ID_EMPTY", "会话ID不能为空");
		}
		// A plain string join with no normalisation: root /workspace and id abc give
		// /workspace/abc.
		return sandboxRootDir + "/" + chatSessionId;
	}
}
