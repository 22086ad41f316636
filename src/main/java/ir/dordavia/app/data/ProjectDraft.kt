/*
 * Project form fields; only the title is required, and the rest default to empty strings.
 */
package ir.dordavia.app.data

data class ProjectDraft(
    val title: String,
    val shortDescription: String = "",
    val description: String = "",
    val technologies: String = "",
    val liveLink: String = "",
    val githubLink: String = ""
)
