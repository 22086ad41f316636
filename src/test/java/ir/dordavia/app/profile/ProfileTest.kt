/*
 * Tests the profile screen of MainActivity for a fresh account: shown details, editing names, a
 * rejected email and picking an avatar. Each test makes the account through the repository, opens
 * the profile tab and waits for its details heading. It then checks the screen and, after a save,
 * the account as the repository reads it back.
 */
package ir.dordavia.app.profile

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import ir.dordavia.app.MainActivity
import ir.dordavia.app.StubbedTest
import ir.dordavia.app.TestFiles
import ir.dordavia.app.TestFiles.Companion.answerPicker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest : StubbedTest() {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun openProfile() {
        compose.waitForText("پروفایل")
        compose.onNodeWithText("پروفایل").performClick()
        compose.waitForText("مشخصات")
    }

    /**
     * The avatar image is found by content description in the unmerged tree. An account without an
     * uploaded image has no such node.
     */
    private fun hasAvatarImage() =
        compose.onAllNodes(hasContentDescription("تصویر پروفایل"), true).fetchSemanticsNodes().isNotEmpty()

    @Test fun showsTheAccountsDetails() {
        val name = newName("p")
        runBlocking { repo.register(name, PASSWORD, "$name@example.com", "مریم", null).getOrThrow() }
        openProfile()
        // The expected texts are the first name, the handle, a dash for a missing value, the
        // email, the username and its first two letters.
        listOf("مریم", "@$name", "—", "$name@example.com", name, name.take(2)).forEach {
            assertTrue(it, compose.shows(it))
        }
        assertFalse(hasAvatarImage())
    }

    @Test fun anEditSavesTheNewNames() {
        val name = signUp("p")
        openProfile()
        compose.onNodeWithText("ویرایش").performClick()
        compose.onNodeWithText("نام").performTextInput("کاوه")
        compose.onNodeWithText("نام خانوادگی").performTextInput("آهنگر")
        compose.onNodeWithText("ذخیرهٔ تغییرات").performScrollTo().performClick()
        compose.waitForText("کاوه آهنگر")
        // The edit form's heading is gone, so the save returned to the read-only details.
        assertTrue(compose.shows("مشخصات") && compose.shows("آهنگر") && !compose.shows("ویرایش مشخصات"))
        val me = runBlocking { repo.me().getOrThrow() }
        assertEquals(listOf(name, "کاوه", "آهنگر"), listOf(me.username, me.first_name, me.last_name))
    }

    @Test fun anInvalidEmailShowsTheServersMessage() {
        signUp("p")
        openProfile()
        compose.onNodeWithText("ویرایش").performClick()
        compose.onNodeWithText("رایانامه").performScrollTo().performTextInput("not-an-email")
        compose.onNodeWithText("ذخیرهٔ تغییرات").performScrollTo().performClick()
        compose.waitForText("نشانی رایانامه معتبر نیست.", substring = true)
        assertTrue(compose.shows("ویرایش مشخصات"))
        // The email is still empty on the server, so the refused save changed nothing.
        assertEquals("", runBlocking { repo.me().getOrThrow().email })
    }

    @Test fun aPickedImageBecomesTheAvatar() {
        signUp("p")
        openProfile()
        assertFalse(hasAvatarImage())
        compose.onNodeWithText("تغییر تصویر").performClick()
        compose.activity.answerPicker(TestFiles.uri(app, "face.png", ByteArray(64) { it.toByte() }))
        // Waits for the avatar image and then for the change button again before the server is
        // asked for the avatar URL.
        compose.waitUntil(20_000) { hasAvatarImage() }
        compose.waitForText("تغییر تصویر")
        assertNotNull(runBlocking { repo.me().getOrThrow().avatar_url })
    }
}
