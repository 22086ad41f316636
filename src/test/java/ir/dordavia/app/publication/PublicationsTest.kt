/*
 * Drives the publication screens of MainActivity under Robolectric and checks the results through
 * the repository. Tests sign up with signUp, tap nodes by their visible text, find editable fields
 * by their label, and poll with waitUntil. createAndEdit runs a full create, view and edit round
 * from an open list and ends with the list on screen again, so a test can go back and run the
 * round on a second list. The last test skips the UI and races a late page-2 reply against a scope
 * switch in the view model.
 */
package ir.dordavia.app.publication

import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ir.dordavia.app.MainActivity
import ir.dordavia.app.StubbedTest
import ir.dordavia.app.TestFiles
import ir.dordavia.app.TestFiles.Companion.answerPicker
import ir.dordavia.app.data.PublicationDraft
import ir.dordavia.app.data.PublicationKind
import ir.dordavia.app.ui.publication.PublicationsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PublicationsTest : StubbedTest() {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Finds a text field by its label. hasSetTextAction leaves out plain text that has the same
     * words, such as a button or heading.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Checks for presence without throwing, for use in waitUntil conditions; onNode would throw
     * while the node is absent.
     */
    private fun has(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Opens a list from home and waits for its first public page. */
    private fun openList(link: String) {
        compose.waitForText(link)
        tap(link)
        // The approved-status label appears only once a row of the public list is on screen, so
        // this marks the first page as loaded.
        compose.waitForText("تأییدشده")
    }

    private fun mine(kind: PublicationKind) = runBlocking { repo.publications(kind, "mine").getOrThrow().results }

    /** From the list: adds one with [fill], finds it under "mine", opens it, edits its title; ends on the list. */
    private fun createAndEdit(title: String, detailLine: String?, fill: () -> Unit) {
        // Switches to the account's own scope first, so the saved item is listed whatever its
        // review status.
        tap("مال من")
        tap("افزودن")
        compose.waitForText("ذخیره")
        field("عنوان").performTextInput(title)
        fill()
        tap("ذخیره")
        // The typed title is also visible inside the form's own field. Requiring no editable node
        // as well makes sure the tap below hits the list row and not the field.
        compose.waitUntil(20_000) { !has(hasSetTextAction()) && compose.shows(title) }
        tap(title)
        compose.waitUntil(20_000) { has(hasContentDescription("ویرایش")) }
        // Only videos pass a detail line to wait for; articles pass null and wait on the edit
        // button alone.
        detailLine?.let { compose.waitForText(it) }
        compose.onNodeWithContentDescription("ویرایش").performClick()
        // The edit form is ready once a field holds the current title; replacing text earlier
        // would find no such field.
        compose.waitUntil(20_000) { has(hasSetTextAction() and hasText(title)) }
        // The suffix makes the edited title distinct, and the repository assertions later expect
        // exactly this string.
        field("عنوان").performTextReplacement("$title ۲")
        tap("ذخیره")
        // Back on the detail: the edit button is present again and no field is left.
        compose.waitUntil(20_000) { has(hasContentDescription("ویرایش")) && !has(hasSetTextAction()) }
        compose.onNodeWithContentDescription("بازگشت").performClick()
        // The list must show the renamed title, so the list reflects the edit after returning.
        compose.waitForText("$title ۲")
    }

    /**
     * Builds a 256-byte file whose bytes are the values 0 through 255 in order, under the given
     * name, and returns its Uri for the picker.
     */
    private fun picked(name: String): Uri = TestFiles.uri(app, name, ByteArray(256) { it.toByte() })

    @Test fun anArticleAndAVideoAreCreatedShownAsMineAndEdited() {
        signUp("pub")
        openList("مقاله\u200cها")
        createAndEdit("مقالهٔ آزمون", null) {
            field("متن مقاله").performTextInput("متن کوتاه")
            tap("انتخاب تصویر")
            // Answers the picker request the tap just opened with the prepared file.
            compose.activity.answerPicker(picked("cover.png"))
            compose.waitForText("تصویر انتخاب شد")
        }
        // single() also proves that the edit updated the article and did not add a second one.
        val article = mine(PublicationKind.ARTICLE).single()
        assertEquals(listOf("مقالهٔ آزمون ۲", "متن کوتاه"), listOf(article.title, article.body))
        assertNotNull(article.cover_url)

        // Goes back from the articles list to home, where the videos link is.
        compose.onNodeWithContentDescription("بازگشت").performClick()
        openList("ویدیوها")
        createAndEdit("ویدیوی آزمون", "فایل ویدیو موجود است") {
            tap("انتخاب ویدیو")
            compose.activity.answerPicker(picked("clip.mp4"))
            compose.waitForText("ویدیو انتخاب شد")
        }
        val video = mine(PublicationKind.VIDEO).single()
        // has_file is true only when a video file is stored, so this checks that the picked clip
        // was saved with the create.
        assertTrue(video.title == "ویدیوی آزمون ۲" && video.has_file)
    }

    @Test fun anArticleWithNeitherBodyNorDocumentIsRefused() {
        signUp("pub")
        // Here the article form is opened from the home shortcut instead of from a list.
        compose.waitForText("مقاله جدید")
        tap("مقاله جدید")
        compose.waitForText("ذخیره")
        field("عنوان").performTextInput("بی\u200cمتن")
        // Only a title is filled: there is neither a body nor a document, which is the refused
        // case.
        tap("ذخیره")
        compose.waitForText("برای مقاله، یا متن بنویسید یا یک فایل PDF پیوست کنید.")
        // Nothing was stored, so the refusal came before any create.
        assertTrue(mine(PublicationKind.ARTICLE).isEmpty())
    }

    @Test fun bothScopesPageAfterSwitchingBackAndForth() {
        signUp("pub")
        runBlocking {
            // Six own articles make the "mine" scope span two pages too. Newest first with pages
            // of five, items 5 to 1 fill page 1, and "نوشتهٔ 0" appears only once page 2 loads.
            repeat(6) { repo.savePublication(PublicationKind.ARTICLE, null, PublicationDraft("نوشتهٔ $it", body = "متن"), null, null, null).getOrThrow() }
        }
        openList("مقاله\u200cها")
        // The seed has six approved articles and pages of five: the oldest comes on page 2.
        compose.waitForText("آشنایی با Compose")
        // Another seed article is still shown next to the page-2 one, so the new page was appended
        // to the list.
        assertTrue(compose.shows("گیت برای تازه\u200cکارها"))
        // The account's own oldest comes on page 2 too, after each switch of scope.
        tap("مال من")
        compose.waitForText("نوشتهٔ 0")
        // Switching back and forth checks that each scope still reaches its page 2 after the other
        // scope was loaded.
        tap("همه")
        compose.waitForText("آشنایی با Compose")
        tap("مال من")
        compose.waitForText("نوشتهٔ 0")
    }

    @Test fun aNextPageOfTheOldScopeIsDroppedAfterASwitch() {
        signUp("pub")
        // Builds the view model directly on app, without the activity, so its state can be read
        // synchronously.
        val list = PublicationsViewModel(app)
        list.load(PublicationKind.ARTICLE, reset = true)
        // nextPage 2 means page 1 of the public scope has landed and more pages remain.
        awaitMain { list.state.value.valueOrNull?.nextPage == 2 }
        val gate = hold("articles/?scope=public&page=2")
        // loadMore is issued before setScope, so the public page-2 reply belongs to a scope that
        // is no longer current when it arrives.
        list.loadMore()
        list.setScope(PublicationsViewModel.SCOPE_MINE)
        // Both states read around the late reply must have empty item lists: the "mine" scope has
        // no articles, and the public page must not be merged in.
        assertEquals(listOf(emptyList<Any>(), emptyList()), landsLate(gate) { list.state.value }.map { it?.items })
    }
}
