package ir.dordavia.app.ui.chat

import ir.dordavia.app.data.remote.ChatMessage

/** One loaded thread: the counterpart's username and avatar, and its messages. */
data class Conversation(
    val id: Int,
    val counterpart: String,
    val avatarUrl: String?,
    val messages: List<ChatMessage>,
)
