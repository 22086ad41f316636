/*
 * Response body of login and register: access falls back to an empty string, and user and refresh
 * to null, when absent.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val user: User? = null,
    val access: String = "",
    val refresh: String? = null,
)
