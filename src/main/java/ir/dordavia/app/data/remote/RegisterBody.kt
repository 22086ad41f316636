package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/** Null optional fields are left out of the request. */
@Serializable
data class RegisterBody(
    val username: String,
    val password: String,
    val email: String? = null,
    val first_name: String? = null,
    val last_name: String? = null,
)
