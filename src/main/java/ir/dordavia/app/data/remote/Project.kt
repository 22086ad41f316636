/*
 * Holds one project record decoded from serialized data, with its gallery nested as a list of
 * GalleryImage entries.
 */
package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Property names are used as serialized keys unchanged, so snake_case fields match snake_case
 * input; any absent key takes its default, e.g. a missing status decodes as "pending" and a
 * missing cover_url as null.
 */
@Serializable
data class Project(
    val id: Int = 0,
    val owner: String = "",
    val title: String = "",
    val short_description: String = "",
    val description: String = "",
    val technologies: String = "",
    val technologies_list: List<String> = emptyList(),
    val status: String = "pending",
    val status_label: String = "",
    val live_link: String = "",
    val github_link: String = "",
    val created_at: String = "",
    val has_archive: Boolean = false,
    val archive_url: String? = null,
    val has_source_code: Boolean = false,
    val has_cover: Boolean = false,
    val cover_url: String? = null,
    val detail_url: String? = null,
    val gallery: List<GalleryImage> = emptyList(),
)
