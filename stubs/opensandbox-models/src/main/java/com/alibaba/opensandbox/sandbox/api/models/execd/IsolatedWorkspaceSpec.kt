/*
 * Stand-in (stubs/opensandbox-models) for the execd model of an isolated session's workspace,
 * which the served sandbox-api 1.0.0 does not hold: the path bound as workspace and its bind mode
 * (rw, overlay or ro; null leaves the server default).
 */
package com.alibaba.opensandbox.sandbox.api.models.execd

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IsolatedWorkspaceSpec(
    @SerialName("path") val path: String,
    @SerialName("mode") val mode: String? = null,
)
