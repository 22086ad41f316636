/*
 * A request body with the three profile fields; none of them can be null.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdate(
    val first_name: String,
    val last_name: String,
    val email: String,
)
