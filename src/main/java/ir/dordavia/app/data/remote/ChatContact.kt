/*
 * Serializable chat contact whose display name prefers first_name, falling back to username.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatContact(
    val id: Int = 0,
    val username: String = "",
    val first_name: String = "",
    val avatar_url: String? = null,
) {
    val displayName: String get() = if (first_name.isBlank()) username else first_name
    /**
     * A username of " bob " is trimmed to "bob" and gives "bo".
     */
    val initials: String get() = username.trim().take(2).ifBlank { "؟" }
}
