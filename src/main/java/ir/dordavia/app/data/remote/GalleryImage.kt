/*
 * Serializable image entry; an absent id or position decodes as zero, and an absent url as null.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GalleryImage(
    val id: Int = 0,
    val url: String? = null,
    val position: Int = 0
)
