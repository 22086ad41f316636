/*
 * Publication kinds, each with a path segment and a Persian display label.
 */
package ir.dordavia.app.data

enum class PublicationKind(val path: String, val label: String) {
    ARTICLE("articles", "مقاله"),
    VIDEO("videos", "ویدیو")
}
