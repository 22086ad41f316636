package ir.dordavia.app.data

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import retrofit2.HttpException

/**
 * Classifies any throwable into a Farsi [Failure]. For HTTP errors the
 * error body is read in these shapes:
 *
 *  - `{"errors": {"field": [messages]}}` — field labels are localised here;
 *  - `{"field": [messages]}` — top-level keys are field names;
 *  - `{"detail": "…"}`;
 *  - transport-level errors — offline and timeout get their own plain
 *    message.
 *
 * Server strings are shown only when they're Persian; otherwise a
 * status-based fall-back message is used.
 */
object Failures {

    private val lenient = Json { ignoreUnknownKeys = true }

    /**
     * Timeout and unreachable host share the Offline type, so only the message tells them apart.
     */
    val offline = Failure.Offline("به اینترنت وصل نیستید. اتصال خود را بررسی کنید و دوباره تلاش کنید.")
    val timeout = Failure.Offline("پاسخی از سرور نرسید. ممکن است اینترنت کند باشد.")
    val unknown = Failure.Unreadable("خطایی پیش آمد. لطفاً دوباره تلاش کنید.")

    /** Full classification of any throwable into a contextual Failure. */
    fun from(t: Throwable): Failure = when (t) {
        is HttpException -> Failure.Rejected(t.code(), messageOf(t))
        is SocketTimeoutException -> timeout
        is UnknownHostException -> offline
        is IOException -> offline
        else -> unknown
    }

    /** True when the failure is an HTTP 401 rejection. */
    fun isUnauthorized(failure: Failure): Boolean =
        failure is Failure.Rejected && failure.status == 401

    /** Human Farsi message for any throwable — the one-liner for callers. */
    fun message(t: Throwable): String = from(t).message

    private fun messageOf(exception: HttpException): String {
        // A missing or unreadable body becomes an empty string, which fails parsing below and
        // leads to the status fall-back.
        val body = runCatching { exception.response()?.errorBody()?.string() }.getOrNull().orEmpty()
        // Null when the body is not a JSON object, such as an array or plain text; every shape
        // step is then skipped.
        val root = runCatching { lenient.parseToJsonElement(body).jsonObject }.getOrNull()

        // 1) Form envelope: {"errors": {"field": [msgs]}}.
        (root?.get("errors") as? JsonObject)?.namedMessages()?.let { return it }
        // 2) Top-level keys are field names.
        root?.filterKeys { it !in NON_FIELD_KEYS }?.namedMessages()?.let { return it }
        // 3) {"detail": "…"} — showable only if Persian.
        (root?.get("detail") as? JsonPrimitive)?.contentOrNullSafe()
            ?.takeIf(::isPersian)?.let { return it }
        // 4) Status-based fall-back.
        return fallbackFor(exception.code())
    }

    /**
     * Keys removed before step 2, so "status" gets a field label only when it appears inside
     * "errors".
     */
    private val NON_FIELD_KEYS = setOf("detail", "errors", "status", "missing_chunks")

    /** True if any character lies in the Arabic/Persian ranges or U+200C..U+200F. */
    private fun isPersian(text: String): Boolean = text.any { it.code in 0x0600..0x06FF || it.code in 0xFB50..0xFDFF || it.code in 0x200C..0x200F }

    /** "field: message" lines, Persian-only, labelled in Farsi where known. */
    private fun Map<String, JsonElement>.namedMessages(): String? = entries
        .mapNotNull { (field, value) ->
            val first = value.flattenOne().firstOrNull()?.takeIf(::isPersian)
            // Fields whose first message is not Persian are dropped; fields without a label keep
            // the bare message, while "title" gets the label عنوان.
            if (first != null) FIELD_LABELS[field]?.let { "$it: $first" } ?: first else null
        }
        .takeIf { it.isNotEmpty() }
        ?.joinToString("\n")

    /**
     * Nested arrays and objects are flattened depth-first, so the first message found at any depth
     * is the one used.
     */
    private fun JsonElement.flattenOne(): List<String> = when (this) {
        is JsonPrimitive -> listOfNotNull(contentOrNullSafe())
        is JsonArray -> flatMap { it.flattenOne() }
        is JsonObject -> values.flatMap { it.flattenOne() }
    }

    /**
     * Blank strings count as absent, so they never reach the Persian check or the output.
     */
    private fun JsonPrimitive.contentOrNullSafe(): String? = runCatching { content }.getOrNull()?.takeIf { it.isNotBlank() }

    private val FIELD_LABELS: Map<String, String> = mapOf(
        "username" to "نام کاربری",
        "password" to "گذرواژه",
        "password1" to "گذرواژه",
        "password2" to "تکرار گذرواژه",
        "email" to "رایانامه",
        "first_name" to "نام",
        "last_name" to "نام خانوادگی",
        "title" to "عنوان",
        "summary" to "خلاصه",
        "description" to "توضیح",
        "body" to "متن",
        "content" to "متن",
        "category" to "دسته‌بندی",
        "subject" to "موضوع",
        "message" to "پیام",
        "kind" to "نوع",
        "status" to "وضعیت",
        "file" to "فایل",
        "gallery" to "تصاویر",
        "live_url" to "نشانی پروژه",
        "github_url" to "نشانی گیت‌هاب",
    )

    /**
     * Other statuses, including unlisted 4xx codes, get the same text as unknown.
     */
    private fun fallbackFor(status: Int): String = when {
        status == 401 -> "برای انجام این کار باید وارد حساب خود شوید."
        status == 403 -> "شما به این بخش دسترسی ندارید."
        status == 404 -> "موردی که خواستید پیدا نشد."
        status == 405 -> "این عملیات مجاز نیست."
        status == 413 -> "حجم ارسالی بیش از حد مجاز است."
        status == 429 -> "تعداد درخواست‌ها زیاد است. کمی بعد دوباره تلاش کنید."
        status in 500..599 -> "سرور در دسترس نیست. کمی بعد دوباره تلاش کنید."
        status == 400 -> "درخواست نامعتبر است."
        else -> "خطایی پیش آمد. لطفاً دوباره تلاش کنید."
    }
}
