/*
 * Fetches one publication by id; any kind other than ARTICLE falls back to the video endpoint.
 */
package ir.dordavia.app.data

import ir.dordavia.app.data.remote.Publication

private suspend fun DordaviaRepository.loadPublication(kind: PublicationKind, id: Int): Publication = if (kind == PublicationKind.ARTICLE) api.service.article(id) else api.service.video(id)
