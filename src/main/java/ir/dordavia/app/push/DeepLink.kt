/*
 * Maps a notification path to a route. The path goes through `resolveTarget`, and the `Routes`
 * builder for that target's kind makes the route. An unrecognised path gives null, so callers can
 * skip navigation.
 */
package ir.dordavia.app.push

import ir.dordavia.app.ui.Routes
import ir.dordavia.app.ui.notifications.NoticeTarget
import ir.dordavia.app.ui.notifications.resolveTarget

/** Turns a notification target path into a navigation route. */
object DeepLink {
    /**
     * Reads [path] as the notifications list reads it; null when it names no screen. Whether a
     * chat route may open is left to the caller.
     */
    fun resolve(path: String): String? = when (val target = resolveTarget(path)) {
        is NoticeTarget.Project -> Routes.projectDetail(target.id)
        is NoticeTarget.Ticket -> Routes.ticketDetail(target.id)
        is NoticeTarget.Chat -> Routes.chatDetail(target.id)
        NoticeTarget.None -> null
    }
}
