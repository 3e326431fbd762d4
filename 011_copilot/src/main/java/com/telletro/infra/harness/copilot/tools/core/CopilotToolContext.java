/*
 * Carries the runtime state a tool call needs: identity fields (task, work directory, org,
 * operator, user), the emitter and the loaded skills, all set once in the constructor and never
 * reassigned. Alongside them sits a concurrent attribute map shared by everyone holding the same
 * context, keyed by the KEY_ constants or any other string. The skill provider, for example, reads
 * only getLoadedSkills, both in supports() and inside its tools.
 */
package com.telletro.infra.harness.copilot.tools.core;

import com.telletro.infra.harness.copilot.engine.bean.CopilotEmitContext;
import com.telletro.infra.harness.copilot.tools.skill.CopilotSkillInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * 工具执行上下文 —— 传递给 Provider 的方法以及 supports() 谓词。
 *
 * <p>包含工具执行和环境判断所需的运行时状态。</p>
 */
public class CopilotToolContext {

	// ===== 预设属性 Key 常量 =====
	public static final String KEY_PUBLISHED_PATHS = "publishedPaths";
	public static final String KEY_CONNECTOR_IDS = "connectorIds";
	public static final String KEY_GRANTED_PERMISSIONS = "grantedPermissions";
	public static final String KEY_ASSISTANT_RUN_ID = "assistantRunId";
	public static final String KEY_CATEGORY_DESCRIPTIONS = "categoryDescriptions";
	public static final String KEY_PUBLISHED_ARTIFACTS = "publishedArtifacts";
	public static final String KEY_SPEC_DOMAIN_CODES = "specDomainCodes";

	// ===== 核心字段 =====
    private final String taskId;
    private final String workDir;
    private final Long orgId;
    private final Long operatorId;
    private final String userId;
    private final CopilotEmitContext emitter;
    private final List<CopilotSkillInfo> loadedSkills;

    // ===== 动态属性 =====
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public CopilotToolContext(String taskId, String workDir, Long orgId,
                              Long operatorId, String userId,
                              CopilotEmitContext emitter, List<CopilotSkillInfo> loadedSkills) {
        this.taskId = taskId;
        this.workDir = workDir;
        this.orgId = orgId;
        this.operatorId = operatorId;
        this.userId = userId;
        this.emitter = emitter;
        this.loadedSkills = loadedSkills;
    }

    public String getTaskId() { return taskId; }
    public String getWorkDir() { return workDir; }
    public Long getOrgId() { return orgId; }
    public Long getOperatorId() { return operatorId; }
    public String getUserId() { return userId; }
    public CopilotEmitContext getEmitter() { return emitter; }
    public List<CopilotSkillInfo> getLoadedSkills() { return loadedSkills; }

    // ===== 动态属性 =====

    public Object getAttribute(String key) { return attributes.get(key); }

    /**
     * The map is a ConcurrentHashMap, so a null key or value throws NullPointerException instead
     * of storing or clearing an entry.
     */
    public void setAttribute(String key, Object value) { attributes.put(key, value); }

    @SuppressWarnings("unchecked")
	public <T> T computeIfAbsent(String key, Supplier<T> supplier) {
		// Even under concurrent calls, the supplier runs at most once per key. If it returns null,
		// nothing is stored and null is returned. The cast is unchecked, so a stored value of
		// another type fails only where the caller assigns it.
		return (T) attributes.computeIfAbsent(key, k -> supplier.get());
    }
}
