/*
 * A serializable model that holds a single credential string, with serial name basic.
 */
package com.alibaba.opensandbox.sandbox.api.models.egress

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("basic")
data class BasicCredentialAuth(
    @SerialName("credential")
    override val credential: String,
) : CredentialAuth() {
    override val name: String get() = ""
    override val headers: List<CustomHeaderEntry> get() = emptyList()
}
