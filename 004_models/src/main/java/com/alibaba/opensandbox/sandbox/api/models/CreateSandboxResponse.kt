/*
 * Models the decoded result of creating a sandbox for kotlinx.serialization. Both timestamps are
 * marked @Contextual, so the serializers module used for decoding must supply an OffsetDateTime
 * serializer.
 */
package com.alibaba.opensandbox.sandbox.api.models

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only metadata, platform and expiresAt have null defaults, so these keys may be absent. Missing
 * id, status, createdAt or entrypoint makes decoding fail.
 */
@Serializable
data class CreateSandboxResponse(
    /** Unique sandbox identifier */
    @SerialName("id")
    val id: String,
    /** Current sandbox status */
    @SerialName("status")
    val status: SandboxStatus,
    /** Timestamp when sandbox was created */
    @SerialName("createdAt")
    @Contextual
    val createdAt: OffsetDateTime,
    /** Command used to start the sandbox */
    @SerialName("entrypoint")
    val entrypoint: List<String>,
    @SerialName("metadata")
    val metadata: Map<String, String>? = null,
    @SerialName("platform")
    val platform: PlatformSpec? = null,
    /** Timestamp when sandbox will expire */
    @SerialName("expiresAt")
    @Contextual
    val expiresAt: OffsetDateTime? = null,
)
