/*
 * Describes the start of a chunked upload, with snake_case JSON keys for the size, chunk and
 * project fields.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nothing here checks that totalChunks matches totalSize and chunkSize; projectId may be omitted
 * and defaults to null.
 */
@Serializable
data class UploadStart(
    val target: String,
    val filename: String,
    @SerialName("total_size") val totalSize: Long,
    @SerialName("total_chunks") val totalChunks: Int,
    @SerialName("chunk_size") val chunkSize: Int,
    @SerialName("project_id") val projectId: Int? = null,
)
