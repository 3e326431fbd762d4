/*
 * A sealed, serializable base for credential auth, where kotlinx JSON records the concrete subtype
 * in a type field.
 */
package com.alibaba.opensandbox.sandbox.api.models.egress

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("type")
sealed class CredentialAuth {

    /**
     * Every concrete subclass must supply credential, name and headers values.
     */
    @SerialName("credential")
    abstract val credential: String

    @SerialName("name")
    abstract val name: String

    @SerialName("headers")
    abstract val headers: List<CustomHeaderEntry>
}
