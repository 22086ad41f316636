/*
 * Feeds Failures.from with Retrofit HttpExceptions built from a status and a raw body, and with
 * plain transport exceptions, and checks the Failure or message it yields. The cases fix the
 * parsing rules: field lists may sit at the top level or under "errors", nested lists and maps are
 * searched, only Persian texts are kept, and unusable bodies fall back to a per-status message.
 */
package ir.dordavia.app.session

import ir.dordavia.app.data.Failure
import ir.dordavia.app.data.Failures
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** How Failures turns errors into the Persian messages the screens show. */
class FailuresTest {
    /**
     * Response.error needs a non-2xx status. The body is passed as-is, so HTML or a JSON array can
     * be tried.
     */
    private fun http(status: Int, body: String) = HttpException(Response.error<Unit>(status, body.toResponseBody()))
    private fun message(status: Int, body: String) = Failures.from(http(status, body)).message

    @Test
    fun fieldErrorsAreLabelledAndOnlyPersianIsShown() {
        // Under "errors", username gets its Persian label and the English entry of code is
        // dropped, leaving a single line.
        assertEquals(Failure.Rejected(400, "نام کاربری: گرفته شده است."),
            Failures.from(http(400, """{"errors": {"username": ["گرفته شده است."], "code": ["bad"]}}""")))
        // Worked case: password and title are labelled and joined with newlines. In title, the
        // empty string is skipped and the Persian entry inside the nested map is used. x is a bare
        // string kept without a label, and y, English only, is dropped.
        assertEquals("گذرواژه: کوتاه است.\nعنوان: خالی است.\nبی‌برچسب",
            message(400, """{"password": ["کوتاه است."], "title": [{"0": ["", "خالی است."]}], "x": "بی‌برچسب", "y": ["English"]}"""))
        // "status" is a field only inside "errors"; at the top it is skipped, and so is English detail.
        assertEquals("درخواست نامعتبر است.", message(400, """{"status": "فعال", "detail": "Bad"}"""))
        assertEquals("وضعیت: نامعتبر", message(400, """{"errors": {"status": ["نامعتبر"]}}"""))
    }

    @Test
    fun persianDetailOrStatusFallback() {
        // A Persian detail wins over the status text.
        assertEquals("نشست شما پایان یافت.", message(401, """{"detail": "نشست شما پایان یافت."}"""))
        assertTrue(Failures.isUnauthorized(Failures.from(http(401, "{}"))))
        assertFalse(Failures.isUnauthorized(Failures.from(http(403, "{}"))))
        // An HTML body gives no usable text, so each status falls back to its own message; 409 has
        // none and gets the unknown one.
        mapOf(
            401 to "برای انجام این کار باید وارد حساب خود شوید.",
            403 to "شما به این بخش دسترسی ندارید.",
            404 to "موردی که خواستید پیدا نشد.",
            413 to "حجم ارسالی بیش از حد مجاز است.",
            429 to "تعداد درخواست‌ها زیاد است. کمی بعد دوباره تلاش کنید.",
            502 to "سرور در دسترس نیست. کمی بعد دوباره تلاش کنید.",
            409 to Failures.unknown.message,
        ).forEach { (status, text) -> assertEquals(text, message(status, "<html>Bad Gateway</html>")) }
        // A top-level JSON array is not read for messages, so 400 falls back to its generic text.
        assertEquals("درخواست نامعتبر است.", message(400, """["فهرست"]"""))
    }

    @Test
    fun transportErrors() {
        assertEquals(Failures.timeout, Failures.from(SocketTimeoutException()))
        assertEquals(Failures.offline, Failures.from(UnknownHostException()))
        // Any other IOException counts as offline. SocketTimeoutException is itself an
        // IOException, so the timeout case must be checked before the generic one to get
        // Failures.timeout.
        assertEquals(Failures.offline, Failures.from(IOException()))
        assertEquals(Failures.unknown, Failures.from(IllegalStateException()))
    }
}
