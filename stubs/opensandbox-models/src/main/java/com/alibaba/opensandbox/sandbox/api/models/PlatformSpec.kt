/*
 * Stand-in (stubs/opensandbox-models) for the OpenSandbox API model of a sandbox's platform, which
 * the served sandbox-api 1.0.0 does not hold: operating system and CPU architecture.
 */
package com.alibaba.opensandbox.sandbox.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlatformSpec(
    @SerialName("os") val os: String,
    @SerialName("arch") val arch: String,
)
