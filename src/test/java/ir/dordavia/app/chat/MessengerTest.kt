/*
 * Tests the messenger screens of MainActivity against the stubbed backend. Each test starts from
 * two fresh accounts, and the second one made stays signed in. The tests cover searching for a
 * user and opening a thread, dropping a stale search reply in NewChatViewModel, sending text and
 * an image picked through TestFiles, and unread counts, badges and read receipts across both
 * accounts. Setup that is not under test goes straight through repo, and the checked steps go
 * through the UI.
 */
package ir.dordavia.app.chat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ir.dordavia.app.MainActivity
import ir.dordavia.app.StubbedTest
import ir.dordavia.app.TestFiles
import ir.dordavia.app.TestFiles.Companion.answerPicker
import ir.dordavia.app.ui.chat.NewChatViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MessengerTest : StubbedTest() {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val search = "جست‌وجوی نام کاربری"
    private val composer = "پیام خود را بنویسید"

    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    /**
     * Counts matches in the unmerged tree, so a count merged into a parent row is still found as
     * its own node.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().size

    /** Signs up B, then A (left signed in); returns A's and B's names. */
    private fun twoAccounts(): Pair<String, String> {
        val b = signUp("b")
        runBlocking { repo.signOut() }
        return signUp("a") to b
    }

    /** New chat: an unknown name shows its notice; B's name lists B, and a tap starts the thread. */
    @Test fun newChatFindsAndStartsThread() {
        val (_, b) = twoAccounts()
        tap("پیام‌ها")
        compose.waitForText("هنوز گفت‌وگویی ندارید")
        tap("پیام تازه")
        compose.waitForText(search)
        compose.onNodeWithText(search).performTextInput(newName("nobody"))
        compose.waitForText("کسی با این نام پیدا نشد")
        compose.onNodeWithText(search).performTextReplacement(b)
        // The search field also holds B's name, so leaving out nodes with a set-text action leaves
        // only the clickable result row.
        val row = hasText(b) and hasClickAction() and !hasSetTextAction()
        compose.waitUntil(20_000) { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(row).performClick()
        compose.waitForText(composer)
        // The thread is checked on the server: the signed-in account has exactly one conversation,
        // and it is with B.
        assertEquals(listOf(b), runBlocking { repo.conversations().getOrThrow().map { it.counterpart } })
    }

    /** A search's reply that lands after a newer query's is dropped. */
    @Test fun anOlderQuerysReplyIsDropped() {
        val (_, b) = twoAccounts()
        val nobody = newName("nobody")
        // The pattern ends with "&", so only the request for that exact unknown name is held.
        val gate = hold("q=$nobody&")
        val model = NewChatViewModel(app)
        model.setQuery(nobody)
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS) // past the debounce: the request is held
        model.setQuery(b)
        // Both snapshots list only B, so the held reply for the unknown name never replaces the
        // newer result.
        assertEquals(listOf(listOf(b), listOf(b)), landsLate(gate) { model.state.value }.map { it?.map { c -> c.username } })
    }

    /** Conversation: A opens the thread from the inbox and sends a text, then an image. */
    @Test fun conversationSendsTextAndImage() {
        val (_, b) = twoAccounts()
        val id = runBlocking { repo.startConversation(b).getOrThrow().id }
        tap("پیام‌ها")
        compose.waitForText(b)
        tap(b)
        compose.waitForText(composer)
        compose.onNodeWithText(composer).performTextInput("سلام")
        tap("ارسال")
        compose.waitUntil(20_000) { compose.shows(composer) && compose.shows("سلام") }

        tap("تصویر")
        compose.waitForIdle()
        // A 64-byte file with bytes 0 to 63 is served as the picked image. The preview's remove
        // button appearing shows that it was accepted.
        compose.activity.answerPicker(TestFiles.uri(app, "photo.png", ByteArray(64) { it.toByte() }))
        compose.waitForText("حذف")
        tap("ارسال")
        // The send is done once the preview's remove button is gone and an image message is in the
        // thread.
        compose.waitUntil(20_000) {
            !compose.shows("حذف") && compose.onAllNodesWithContentDescription("پیام تصویری").fetchSemanticsNodes().isNotEmpty()
        }
        val sent = runBlocking { repo.conversation(id).getOrThrow() }
        // The thread's first message is the text and the second carries an image URL, matching the
        // order of sending.
        assertEquals("سلام", sent[0].body)
        assertNotNull(sent[1].image_url)
    }

    /** Inbox: B sees A's thread unread with the tab badge; opening it marks it read; A sees the receipt. */
    @Test fun inboxShowsUnreadAndOpeningMarksRead() {
        val (a, b) = twoAccounts()
        runBlocking {
            val id = repo.startConversation(b).getOrThrow().id
            // Two messages, so the unread count shown for the thread is two.
            repeat(2) { repo.sendMessage(id, "درود $it").getOrThrow() }
            repo.signOut()
            repo.login(b, PASSWORD).getOrThrow()
        }
        tap("پیام‌ها")
        compose.waitUntil(20_000) { count("۲") == 2 } // the row's count and the tab's badge
        tap(a)
        compose.waitForText("درود 1")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Back on the inbox, no "two" is left anywhere, so both the row count and the tab badge
        // have cleared.
        compose.waitUntil(20_000) { compose.shows(a) && count("۲") == 0 }

        runBlocking { repo.signOut() }
        compose.waitForText("ورود")
        runBlocking { repo.login(a, PASSWORD).getOrThrow() }
        compose.waitForText("پیام‌ها")
        tap("پیام‌ها") // a new session starts at home
        compose.waitForText(b)
        tap(b)
        // Each of A's two messages shows its seen mark once B has opened the thread.
        compose.waitUntil(20_000) { count("دیده شد") == 2 }
    }
}
