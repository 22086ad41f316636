package ir.dordavia.app.ui.notifications

/** Destination a notification points to; [None] when there is none. */
sealed interface NoticeTarget {
    data class Project(val id: Int) : NoticeTarget
    data class Ticket(val id: Int) : NoticeTarget
    data class Chat(val id: Int) : NoticeTarget
    /**
     * Used instead of null when a notification leads nowhere.
     */
    data object None : NoticeTarget
}
