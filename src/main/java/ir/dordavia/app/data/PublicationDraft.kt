/*
 * Publication form fields; the title is required, while the summary and body default to empty.
 */
package ir.dordavia.app.data

data class PublicationDraft(
    val title: String,
    val summary: String = "",
    val body: String = ""
)
