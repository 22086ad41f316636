/*
 * Drives the sign-in and registration forms of MainActivity through Compose semantics. Fields are
 * found by their label plus a set-text action, and buttons by their text plus a click action.
 * Registration checks the live password rules, the gate on a mismatched confirmation and a
 * taken-name error before landing home, then checks that a relaunch reuses the stored session.
 * Sign-in checks the password mask toggle, a wrong-password error and success, then that sign-out
 * clears both the session flag and the password field.
 */
package ir.dordavia.app.auth

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import ir.dordavia.app.MainActivity
import ir.dordavia.app.StubbedTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, registration and sign-out through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AuthTest : StubbedTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun type(label: String, text: String) = field(label).performTextReplacement(text)

    /**
     * Reads the field's editable text from semantics, which is what the screen renders, so a
     * masked field yields bullet characters rather than the typed value.
     */
    private fun shown(label: String) = field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /**
     * Scrolls the button into view first, so it is on screen before any assertion or click.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo()

    /**
     * Besides waiting for the home label, asserts that the sign-in heading is gone, so a screen
     * showing both does not pass.
     */
    private fun waitForHome() = compose.waitForText("خانه", timeoutMs = 30_000).also { assertFalse(compose.shows("ورود به حساب")) }

    @Test
    fun registerLandsOnHome() {
        compose.waitForText("ورود به حساب")
        button("ثبت‌نام کنید").performClick()
        type("نام کاربری", "sara")
        type("گذرواژه", "1234")
        // A four-digit password breaks both the length rule and the digits-only rule, so both
        // messages are expected at once.
        compose.waitForText("گذرواژه باید دست‌کم ۸ نویسه باشد.")
        compose.waitForText("گذرواژه باید نباید فقط از رقم ساخته شده باشد.")
        type("گذرواژه", PASSWORD)
        type("تکرار گذرواژه", PASSWORD + "x")
        // With the full password typed, no length hint remains, even while the confirmation still
        // mismatches.
        assertFalse(compose.shows("دست‌کم", substring = true))
        button("ساخت حساب").assertIsNotEnabled()
        type("تکرار گذرواژه", PASSWORD)
        button("ساخت حساب").assertIsEnabled().performClick()
        // The first name typed is already taken, so the server rejects it and the form stays open
        // for a retry with a fresh name.
        compose.waitForText("نام کاربری: این نام کاربری قبلاً گرفته شده است.")

        type("نام کاربری", newName())
        button("ساخت حساب").performClick()
        waitForHome()

        // A new activity over the saved session opens home directly.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { waitForHome() }
    }

    @Test
    fun signInWithWrongThenRightPasswordThenSignOut() {
        val name = signUp()
        runBlocking { repo.signOut() }
        compose.waitForText("ورود به حساب")
        type("نام کاربری", name)
        type("گذرواژه", "not-$PASSWORD")
        // Dots until the eye shows the password; the eye hides it again.
        val dots = "\u2022".repeat(4 + PASSWORD.length)
        assertEquals(dots, shown("گذرواژه"))
        compose.onNodeWithContentDescription("نمایش گذرواژه").performClick()
        assertEquals("not-$PASSWORD", shown("گذرواژه"))
        compose.onNodeWithContentDescription("پنهان کردن گذرواژه").performClick()
        assertEquals(dots, shown("گذرواژه"))
        button("ورود").performClick()
        compose.waitForText("نام کاربری یا گذرواژه نادرست است.")
        compose.waitForText("ورود به حساب")

        type("گذرواژه", PASSWORD)
        button("ورود").performClick()
        waitForHome()

        // Sign-out returns to a sign-in form without the password.
        compose.onNode(hasText("پروفایل") and hasClickAction()).performClick()
        compose.waitForText("خروج")
        button("خروج").performClick()
        compose.waitForText("ورود به حساب")
        assertFalse(repo.tokens.hasSession.value)
        assertEquals("", shown("گذرواژه"))
    }
}
