/*
 * A request body carrying a refresh token under the key "refresh".
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refresh: String,
)
