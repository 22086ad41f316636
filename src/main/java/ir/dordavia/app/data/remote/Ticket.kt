/*
 * Holds a ticket record for kotlinx.serialization, with its replies nested inline beside a
 * separate reply_count.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a field is missing; for example,
 * an absent status becomes "open".
 */
@Serializable
data class Ticket(
    val id: Int = 0,
    val owner: String = "",
    val subject: String = "",
    val message: String = "",
    val status: String = "open",
    val status_label: String = "",
    val created_at: String = "",
    val updated_at: String = "",
    val replies: List<TicketReply> = emptyList(),
    val reply_count: Int = 0,
)
