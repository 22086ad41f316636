/*
 * Bundles a publication list with a nullable next page number and a loading-more flag defaulting
 * to false.
 */
package ir.dordavia.app.ui.publication

import ir.dordavia.app.data.remote.Publication

data class PagedPublications(
    val items: List<Publication>,
    val nextPage: Int?,
    val loadingMore: Boolean = false,
)
