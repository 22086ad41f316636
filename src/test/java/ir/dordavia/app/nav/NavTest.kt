/*
 * Walks the bottom tabs of MainActivity for a new account. It checks that each tab opens its
 * screen, that a public project opens its detail and the add form, and that back returns to the
 * list. It then signs out through the profile and signs in as a seeded account without the
 * messenger. For that account the messages tab must be gone and the home totals must be its own.
 */
package ir.dordavia.app.nav

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import ir.dordavia.app.MainActivity
import ir.dordavia.app.StubbedTest
import ir.dordavia.app.util.Persian
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavTest : StubbedTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Uses the unmerged tree, so text inside a merged row can be clicked on its own.
     */
    private fun tap(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performClick()

    private fun tapTab(label: String, shows: String) {
        // Only tabs are selectable among nodes with these labels, which keeps the tap off home
        // tiles that share a name.
        compose.onNode(isSelectable() and hasText(label)).performClick()
        compose.waitForText(shows)
    }

    @Test
    fun tabsOpenTheirScreensListsTheirDetailsAndMessagesNeedTheMessenger() {
        val name = signUp("nav")
        compose.waitForText("دسترسی سریع")
        // The public list opens a seed project's detail; back returns to the list.
        tapTab("پروژه‌ها", "وبلاگ شخصی")
        tap("وبلاگ شخصی")
        compose.waitForText("وبلاگ ایستا با جست‌وجو")
        compose.onNodeWithContentDescription("بازگشت").performClick()
        compose.waitForText("همهٔ پروژه‌ها")
        tap("افزودن")
        compose.waitForText("پروژهٔ تازه")
        compose.onNodeWithContentDescription("بازگشت").performClick()
        compose.waitForText("همهٔ پروژه‌ها")
        tapTab("پیام‌ها", "هنوز گفت‌وگویی ندارید")
        tapTab("اعلان‌ها", "اعلانی ندارید")
        tapTab("پروفایل", name)
        tapTab("خانه", "دسترسی سریع")

        // Signed out through the profile, then in as nima, who has no messenger.
        tapTab("پروفایل", "خروج")
        compose.onNodeWithText("خروج").performScrollTo().performClick()
        compose.waitForText("ورود")
        compose.onNode(hasSetTextAction() and hasText("نام کاربری")).performTextInput("nima")
        compose.onNode(hasSetTextAction() and hasText("گذرواژه")).performTextInput("khazar-2024")
        compose.onNodeWithText("ورود").performScrollTo().performClick()
        // shows() first: it idles the main looper, where the sign-in lands.
        compose.waitUntil(20_000) { compose.shows("اعلان‌ها") && repo.currentUser.value?.username == "nima" }
        // Idles once more so the tab bar has recomposed for the new account before the messages
        // tab is checked as absent.
        compose.waitForIdle()
        assertFalse(compose.shows("پیام‌ها"))
        // Home starts over with nima's own counts, not the last account's.
        val total = Persian.number(runBlocking { repo.dashboard().getOrThrow().projects_total })
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(total) and hasAnySibling(hasText("همه")), true).fetchSemanticsNodes().isNotEmpty() }
    }
}
