/*
 * Builds three notifications for one owner: two ticket replies from the support account and a
 * message from another new account. It then signs the owner back in and drives the notifications
 * list. It checks that a tap opens the target and marks it read, that the unread filter works, and
 * that mark-all works, against the unread count read from the repository.
 */
package ir.dordavia.app.notifications

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import ir.dordavia.app.MainActivity
import ir.dordavia.app.StubbedTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest : StubbedTest() {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).onFirst().performClick()

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    private fun unread() = runBlocking { repo.unreadCount().getOrThrow() }

    /** Two ticket replies and a message: list, unread filter, tap opens and marks read, mark-all. */
    @Test fun listFilterOpenAndMarkAllRead() {
        val owner = signUp("n")
        val (first, second) = runBlocking {
            // Ticket subjects are fresh names, so each can be found by substring within its
            // notification text.
            val tickets = List(2) { repo.createTicket(newName("t"), "کمک").getOrThrow() }
            repo.signOut()
            signUp("s")
            repo.sendMessage(repo.startConversation(owner).getOrThrow().id, "سلام از همکار").getOrThrow()
            repo.signOut()
            repo.login("support", "staff-pass-9").getOrThrow()
            tickets.forEach { repo.replyToTicket(it.id, "بررسی شد").getOrThrow() }
            repo.signOut()
            repo.login(owner, PASSWORD).getOrThrow()
            tickets.map { it.subject }
        }
        tap("اعلان‌ها")
        compose.waitUntil(20_000) { compose.shows(first, true) && compose.shows(second, true) && compose.shows("پیام تازه از", true) }

        tap(first, true)
        compose.waitForText(first) // the ticket screen's own heading
        back()
        tap("خوانده‌نشده")
        // Under the unread filter, the opened first ticket's entry is gone while the second one
        // stays.
        compose.waitUntil(20_000) { !compose.shows(first, true) && compose.shows(second, true) }

        tap("پیام تازه از", true)
        compose.waitForText("سلام از همکار")
        back()
        // After the message's notification is opened, only the second ticket's stays unread.
        compose.waitUntil(20_000) { unread() == 1 }

        tap("همه خوانده شد")
        // The mark-all button disappears once nothing is left unread.
        compose.waitUntil(20_000) { !compose.shows("همه خوانده شد") }
        assertEquals(0, unread())
    }
}
