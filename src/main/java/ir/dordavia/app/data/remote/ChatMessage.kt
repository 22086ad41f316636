package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/** یک پیام گفتگو. */
@Serializable
data class ChatMessage(
    val id: Int = 0,
    val body: String = "",
    val image_url: String? = null,
    val created_at: String = "",
    val read_at: String? = null,
    val is_mine: Boolean = false
)
