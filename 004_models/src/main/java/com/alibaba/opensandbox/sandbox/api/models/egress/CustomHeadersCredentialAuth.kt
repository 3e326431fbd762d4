/*
 * Serializable egress credential that authenticates by sending a list of custom header entries.
 */
package com.alibaba.opensandbox.sandbox.api.models.egress

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class serial name customHeaders identifies this type in polymorphic JSON.
 */
@Serializable @SerialName("customHeaders")
data class CustomHeadersCredentialAuth(@SerialName("headers") override val headers: List<CustomHeaderEntry>) : CredentialAuth() {
    override val credential: String get() = ""
    override val name: String get() = ""
}
