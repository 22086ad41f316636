/*
 * A request body for creating a ticket, holding a subject and a message.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NewTicket(
    val subject: String,
    val message: String,
)
