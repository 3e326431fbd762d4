/*
 * Stand-in (stubs/opensandbox-models) for the execd model that says which environment variables
 * pass into an isolated session, which the served sandbox-api 1.0.0 does not hold.
 */
package com.alibaba.opensandbox.sandbox.api.models.execd

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnvPassthroughSpec(
    @SerialName("mode") val mode: String = "deny",
    @SerialName("keys") val keys: List<String> = emptyList(),
)
