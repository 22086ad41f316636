/*
 * A serializable body holding one unread count, which is zero when the field is absent.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatUnread(
    val unread: Int = 0,
)
