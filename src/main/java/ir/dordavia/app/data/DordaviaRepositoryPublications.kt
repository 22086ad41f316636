/*
 * Loads one page of publications of a kind within a scope.
 */
package ir.dordavia.app.data

import ir.dordavia.app.data.remote.Page
import ir.dordavia.app.data.remote.Publication

/**
 * The scope and page are passed through unchanged; any kind other than ARTICLE lists videos.
 */
private suspend fun DordaviaRepository.loadPublications(kind: PublicationKind, scope: String, page: Int): Page<Publication> = if (kind == PublicationKind.ARTICLE) api.service.articles(scope, page) else api.service.videos(scope, page)
