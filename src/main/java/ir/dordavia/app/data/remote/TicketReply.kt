/*
 * Holds one reply on a ticket as a kotlinx-serializable record.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, and a missing key takes its default.
 */
@Serializable
data class TicketReply(
    val id: Int = 0,
    val author: String = "",
    val from_staff: Boolean = false,
    val message: String = "",
    val created_at: String = "",
)
