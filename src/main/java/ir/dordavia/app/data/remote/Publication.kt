/*
 * Models one publication record for kotlinx serialization, giving every field a default so
 * decoding accepts payloads that omit keys.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Serialized keys match property names exactly, such as status_label and created_at.
 */
@Serializable
data class Publication(
    val id: Int = 0,
    val owner: String = "",
    val title: String = "",
    val summary: String = "",
    val body: String = "",
    val status: String = "pending",
    val status_label: String = "",
    val review_note: String? = null,
    val created_at: String = "",
    val updated_at: String = "",
    val file_url: String? = null,
    val cover_url: String? = null,
    val has_file: Boolean = false,
)
