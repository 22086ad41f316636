/*
 * Defines navigation route patterns with brace placeholders, plus builders that fill those
 * placeholders with concrete values. Each builder's output must keep its pattern's shape, or
 * navigation will not match it.
 */
package ir.dordavia.app.ui

/** Navigation routes and the helpers that fill in their arguments. */
object Routes {
    const val HOME = "home"
    const val PROJECTS = "projects"
    const val MESSAGES = "messages"
    const val PROFILE = "profile"
    const val AUTH = "auth"
    const val ARTICLES = "articles"
    const val VIDEOS = "videos"
    const val PROJECT_DETAIL = "project/{projectId}"
    const val PROJECT_EDIT = "project/edit?projectId={projectId}"
    const val TICKETS = "tickets"
    const val TICKET_NEW = "ticket/new"
    const val TICKET_DETAIL = "ticket/{ticketId}"
    const val NOTIFICATIONS = "notifications"
    const val CHAT_NEW = "chat/new"
    const val CHAT_DETAIL = "chat/{conversationId}"
    const val PUBLICATION_EDIT = "publication/edit?kind={kind}&publicationId={publicationId}"
    const val PUBLICATION_DETAIL = "publication/{kind}/{publicationId}"

    fun projectDetail(id: Int) = "project/$id"
    /**
     * A null id becomes projectId=0, so the edit route always carries the argument. For example,
     * projectEdit() gives "project/edit?projectId=0" and projectEdit(5) gives
     * "project/edit?projectId=5".
     */
    fun projectEdit(id: Int? = null) =
        if (id == null) "project/edit?projectId=0" else "project/edit?projectId=$id"
    fun ticketDetail(id: Int) = "ticket/$id"
    fun chatDetail(id: Int) = "chat/$id"
    /**
     * A missing id also becomes 0 here, so publicationEdit("k") yields
     * "publication/edit?kind=k&publicationId=0".
     */
    fun publicationEdit(kind: String, id: Int? = null) = "publication/edit?kind=$kind&publicationId=${id ?: 0}"
    fun publicationDetail(kind: String, id: Int) = "publication/$kind/$id"
}
