package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/** A conversation with [counterpart] (a username), as the thread list shows it. */
@Serializable
data class ChatThread(
    val id: Int = 0,
    val counterpart: String = "",
    val counterpart_avatar_url: String? = null,
    val unread_count: Int = 0,
    val last_message: ChatLastMessage? = null,
)
