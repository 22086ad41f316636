package ir.dordavia.app.upload

import kotlinx.serialization.Serializable

/** Serializable state of a chunked upload. */
@Serializable
data class UploadRecord(
    val id: String,
    val projectId: Int,
    val target: String,
    val filename: String,
    val path: String,
    val totalSize: Long,
    val chunkSize: Int,
    val totalChunks: Int,
    val sessionId: String? = null,
    val sentChunks: Int = 0,
    val lastError: String = "",
)
