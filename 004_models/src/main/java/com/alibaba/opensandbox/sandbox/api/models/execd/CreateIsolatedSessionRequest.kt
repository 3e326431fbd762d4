/*
 * Defines the JSON request body for creating an isolated session, mapping Kotlin camelCase
 * properties to snake_case keys through SerialName. Only the workspace spec is required. Every
 * other setting is nullable and defaults to null, so callers set just what they need.
 */
package com.alibaba.opensandbox.sandbox.api.models.execd

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 创建隔离会话的请求体。
 */
@Serializable
data class CreateIsolatedSessionRequest(
    val workspace: IsolatedWorkspaceSpec,
    val profile: Profile? = null,
    /** 沙箱内必须为可写的额外绝对路径（如 /data/cargo, /data/npm） */
    @SerialName("extra_writable") val extraWritable: List<String>? = null,
    /** 会话是否共享宿主机网络 */
    @SerialName("share_net") val shareNet: Boolean? = null,
    @SerialName("env_passthrough") val envPassthrough: EnvPassthroughSpec? = null,
    /** 以指定 real uid 运行 bash */
    val uid: Int? = null,
    /** 以指定 real gid 运行 bash */
    val gid: Int? = null,
    /** 会话空闲 idle timeout（秒） */
    @SerialName("idle_timeout_seconds") val idleTimeoutSeconds: Int? = null,
) {
    /**
     * Each constant is serialized as its SerialName string, such as "strict". The value property
     * holds the same text for code that needs the wire string without going through the
     * serializer.
     */
    @Serializable
    enum class Profile(val value: String) {
        @SerialName("strict") strict("strict"),
        @SerialName("balanced") balanced("balanced");
    }
}
