/*
 * Checks the home dashboard of MainActivity against figures read from the repository beforehand.
 * It prepares a seeded account with projects in every state, a notification from a new account's
 * message and two open tickets. It then launches the activity and compares the unread count, the
 * four project tallies, the recent projects and the ticket count, each formatted with
 * Persian.number. Last, it taps each home tile and recent row, waits for its screen with the home
 * title gone, and presses back.
 */
package ir.dordavia.app.home

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import ir.dordavia.app.MainActivity
import ir.dordavia.app.StubbedTest
import ir.dordavia.app.util.Persian
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : StubbedTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Scrolls the one lazy list until a node matching the matcher is composed, so rows below the
     * fold can be checked or clicked.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher)

    @Test
    fun dashboardShowsCountsUnreadAndRecentAndEachTileOpensItsScreen() {
        // sara has approved, pending and rejected projects; a message from a new account leaves her a notification.
        val (dash, unread, recent) = runBlocking {
            signUp("home")
            repo.sendMessage(repo.startConversation("sara").getOrThrow().id, "سلام").getOrThrow()
            repo.signOut()
            repo.login("sara", "bahar-1403").getOrThrow()
            // More open tickets than unread notifications: the tickets row shows the former.
            repeat(2) { repo.createTicket("تیکت خانه", "پیام").getOrThrow() }
            // The figures are read after the tickets are made, so the expected values include
            // them. recent keeps at most four of the account's own projects.
            Triple(repo.dashboard().getOrThrow(), repo.unreadCount().getOrThrow(), repo.projects("mine").getOrThrow().results.take(4))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("${Persian.number(unread)} اعلان خوانده‌نشده")
            listOf(dash.projects_total to "همه", dash.projects_pending to "در انتظار",
                dash.projects_approved to "تأییدشده", dash.projects_rejected to "ردشده").forEach { (n, label) ->
                compose.waitUntil { compose.onAllNodes(hasText(Persian.number(n)) and hasAnySibling(hasText(label)), true).fetchSemanticsNodes().isNotEmpty() }
            }
            recent.forEach { scrollTo(hasText(it.title)) }
            scrollTo(hasText("تیکت\u200cها") and hasText(Persian.number(dash.tickets_open)))
            // Each quick action, section link and a recent row opens its screen; back returns home.
            listOf("پروژه جدید" to "پروژهٔ تازه", "مقاله جدید" to "مقالهٔ تازه", "ویدیو جدید" to "ویدیوی تازه",
                "پروژه‌ها" to "همهٔ پروژه‌ها", "مقاله‌ها" to "مقاله‌ها", "ویدیوها" to "ویدیوها",
                "تیکت‌ها" to "تیکت‌های پشتیبانی", recent[0].title to recent[0].short_description).forEach { (tile, screen) ->
                val target = hasText(tile) and hasClickAction() and !isSelectable()
                scrollTo(target)
                compose.onNode(target).performClick()
                compose.waitUntil(20_000) { !compose.shows("پیکابیت") && compose.shows(screen) }
                Espresso.pressBack()
                compose.waitForText("پیکابیت")
            }
        }
    }
}
