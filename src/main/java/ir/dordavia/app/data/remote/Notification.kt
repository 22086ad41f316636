/*
 * Models one notification record that kotlinx.serialization converts to and from JSON.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any of these keys still decodes.
 */
@Serializable
data class Notification(
    val id: Int = 0,
    val title: String = "",
    val target_url: String? = null,
    val safe_target: String = "",
    val created_at: String = "",
    val read_at: String? = null,
    val is_read: Boolean = false
)
