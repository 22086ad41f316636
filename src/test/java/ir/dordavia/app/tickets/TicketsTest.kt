/*
 * Runs the tickets screens of MainActivity under Robolectric and checks them against repository
 * reads. Tickets are mostly created through the repository, and a staff reply goes through a
 * separate OkHttpClient signed in as the support account, so only the screens under test are
 * driven through the UI. The last test uses TicketDetailViewModel alone and pumps the main looper
 * by hand.
 */
package ir.dordavia.app.tickets

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import ir.dordavia.app.MainActivity
import ir.dordavia.app.StubbedTest
import ir.dordavia.app.ui.theme.DordaviaColors
import ir.dordavia.app.ui.tickets.TicketDetailViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class TicketsTest : StubbedTest() {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun openTickets() {
        compose.waitForText("تیکت\u200cها")
        tap("تیکت\u200cها")
        // The list header marks the screen as open; the rows may still be loading.
        compose.waitForText("تیکت\u200cهای پشتیبانی")
    }

    private fun openTicket(subject: String) {
        openTickets()
        compose.waitForText(subject)
        tap(subject)
        // The reply button exists only on the detail, so it shows that the ticket opened.
        compose.waitForText("ارسال پاسخ")
    }

    /**
     * Returns the new ticket's id, which staffReply needs.
     */
    private fun newTicket(subject: String) = runBlocking { repo.createTicket(subject, "پیام نخست").getOrThrow().id }

    /** Replies as the stand-in's staff account, straight over HTTP. */
    private fun staffReply(ticketId: Int, text: String) {
        val http = OkHttpClient()
        fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
            // Each call posts a JSON body and parses the whole reply as a JSON object; when a
            // token is given, it also sends the Bearer header.
            val request = Request.Builder().url(System.getProperty("dordavia.api") + path)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
            token?.let { request.header("Authorization", "Bearer $it") }
            return http.newCall(request.build()).execute().use { JSONObject(it.body!!.string()) }
        }
        // Signs in as the support staff account and keeps only its access token for the reply.
        val access = post("auth/login", JSONObject().put("username", "support").put("password", "staff-pass-9")).getString("access")
        post("tickets/$ticketId/replies/", JSONObject().put("message", text), access)
    }

    @Test fun anEmptyListOffersANewTicketWhichIsCreatedAndOpened() {
        signUp("t")
        openTickets()
        // A new account has no tickets, so the empty state and its new-ticket button are shown.
        compose.waitForText("تیکتی ندارید")
        tap("تیکت تازه")
        compose.waitForText("ثبت تیکت")
        field("موضوع").performTextInput("مشکل ورود")
        field("پیام شما").performTextInput("رمز را نمی\u200cپذیرد")
        tap("ثبت تیکت")
        // After submitting, the app opens the new ticket's detail, where the reply button appears.
        compose.waitForText("ارسال پاسخ")
        assertTrue(compose.shows("مشکل ورود") && compose.shows("رمز را نمی\u200cپذیرد"))
        // single(): one submit made exactly one ticket.
        assertEquals("مشکل ورود", runBlocking { repo.tickets().getOrThrow().results.single().subject })
    }

    @Test fun aBlankReplyCantBeSentAndAReplyJoinsTheThread() {
        signUp("t")
        newTicket("سؤال پرداخت")
        openTicket("سؤال پرداخت")
        val send = compose.onNodeWithText("ارسال پاسخ")
        // Send stays off for an empty draft and for whitespace only, so the draft is trimmed
        // before this check.
        send.assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        send.assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("پاسخ من")
        send.assertIsEnabled().performClick()
        // The placeholder is back once the draft is cleared.
        compose.waitUntil(20_000) { compose.shows("پاسخ خود را بنویسید") && compose.shows("پاسخ من") }
    }

    @Test fun aStaffReplyShowsAsStaffAndNotifiesTheOwner() {
        signUp("t")
        val id = newTicket("خطای بارگذاری")
        // The reply is posted before the ticket is opened, so the detail's first load already
        // includes it.
        staffReply(id, "بررسی شد")
        openTicket("خطای بارگذاری")
        compose.waitForText("بررسی شد")
        // useUnmergedTree finds the author's Text node on its own instead of merged into its row.
        val author = compose.onNode(hasText("support"), useUnmergedTree = true).fetchSemanticsNode()
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the laid-out text, whose style shows the colour
        // actually drawn.
        author.config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        assertEquals(DordaviaColors.green, layout.single().layoutInput.style.color)
        val notices = runBlocking { repo.notifications(unreadOnly = true).getOrThrow().results }
        // A reply from someone other than the owner left one unread notice whose title names the
        // ticket subject.
        assertTrue(notices.single().title.contains("خطای بارگذاری"))
    }

    @Test fun aFailedReplyKeepsItsDraft() {
        signUp("t")
        val model = TicketDetailViewModel(app)
        // No ticket has the id Int.MAX_VALUE, so sending the reply fails.
        model.load(Int.MAX_VALUE)
        model.setReply("پیش\u200cنویس")
        model.send()
        // The view model resumes on the main looper, which only this loop runs here.
        repeat(200) { if (model.error.value == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } }
        assertNotNull(model.error.value)
        // The draft survives the failure so the user can send it again.
        assertEquals("پیش\u200cنویس", model.reply.value)
    }
}
