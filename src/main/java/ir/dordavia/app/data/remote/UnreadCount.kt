/*
 * A serializable body holding one unread count, which is zero when the server omits it.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UnreadCount(
    val unread: Int = 0,
)
