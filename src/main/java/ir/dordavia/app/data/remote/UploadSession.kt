/*
 * Models an upload session decoded from JSON, mapping snake_case keys through @SerialName; every
 * property has a default, so keys missing from the input decode to those defaults.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under default Json settings, an explicit null for a non-nullable property such as filename fails
 * decoding; only error, expiresAt and project accept null.
 */
@Serializable
data class UploadSession(
    @SerialName("public_id") val publicId: String = "",
    val target: String = "",
    val filename: String = "",
    @SerialName("total_size") val totalSize: Long = 0,
    @SerialName("chunk_size") val chunkSize: Int = 0,
    @SerialName("total_chunks") val totalChunks: Int = 0,
    @SerialName("received_count") val receivedCount: Int = 0,
    @SerialName("missing_chunks") val missingChunks: List<Int> = emptyList(),
    val status: String = "open",
    val error: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    val project: Project? = null,
)
