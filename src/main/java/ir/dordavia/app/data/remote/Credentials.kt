/*
 * Serializable username and password pair with no defaults, so decoding requires both fields.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Credentials(
    val username: String,
    val password: String,
)
