/*
 * Serializable user profile whose defaulted fields let missing keys decode, plus derived display
 * name and initials.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int = 0,
    val username: String = "",
    val first_name: String = "",
    val last_name: String = "",
    val email: String = "",
    val avatar_url: String? = null,
    val upload_limit_mb: Int = 0,
    val is_staff: Boolean = false,
    val messenger_enabled: Boolean = false,
) {
    /**
     * Joins non-blank first and last names with one space, falling back to username when both are
     * blank.
     */
    val displayName: String
        get() = listOf(first_name, last_name).filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { username }

    /**
     * First two characters of the trimmed username, or a fallback mark if it is blank.
     */
    val initials: String
        get() = username.trim().take(2).ifBlank { "؟" }
}
