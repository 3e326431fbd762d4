/*
 * A serializable model that pairs a name with a credential string, with serial name apiKey.
 */
package com.alibaba.opensandbox.sandbox.api.models.egress

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("apiKey")
data class ApiKeyCredentialAuth(
    @SerialName("name")
    override val name: String,

    @SerialName("credential")
    override val credential: String,
) : CredentialAuth() {
    override val headers: List<CustomHeaderEntry> get() = emptyList()
}
