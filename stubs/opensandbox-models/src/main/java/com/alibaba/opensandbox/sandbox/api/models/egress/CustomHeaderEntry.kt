/*
 * Stand-in (stubs/opensandbox-models) for the egress model of one header sent with a credential,
 * which the served sandbox-api 1.0.0 does not hold.
 */
package com.alibaba.opensandbox.sandbox.api.models.egress

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomHeaderEntry(
    @SerialName("name") val name: String,
    @SerialName("value") val value: String,
)
