/*
 * Serializable chunk acknowledgement in which every field has a default, so absent keys decode as
 * empty or zero.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChunkAck(
    val public_id: String = "",
    val received_count: Int = 0,
    val missing_chunks: List<Int> = emptyList(),
    val status: String = "",
)
