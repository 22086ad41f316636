/*
 * Checks that resolveTarget maps project, ticket and conversation paths to their targets, even
 * with surrounding spaces or a trailing slash, and maps anything else to None.
 */
package ir.dordavia.app.notifications

import ir.dordavia.app.ui.notifications.NoticeTarget
import ir.dordavia.app.ui.notifications.resolveTarget
import org.junit.Assert.assertEquals
import org.junit.Test

class ResolveTargetTest {
    @Test fun projectTicketAndChatPaths() {
        assertEquals(NoticeTarget.Project(42), resolveTarget(" /projects/42/ "))
        assertEquals(NoticeTarget.Ticket(7), resolveTarget("/tickets/7"))
        assertEquals(NoticeTarget.Chat(5), resolveTarget("/api/v1/messenger/conversations/5/"))
    }

    @Test fun anythingElseLeadsNowhere() {
        // Both very large ids and paths with extra segments give None.
        listOf("/projects/42/files", "/tickets/99999999999", "/api/v1/messenger/conversations/99999999999").forEach { assertEquals(it, NoticeTarget.None, resolveTarget(it)) }
    }
}
