package ir.dordavia.app.data.remote

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

/**
 * OkHttp Authenticator.
 * با پاسخ 401، رمز refresh را به `auth/refresh/` می‌فرستد؛
 * در موفقیت، رمزهای جدید را با [TokenStore.rotate] می‌گرداند و درخواست اصلی را یک‌بار retry می‌کند.
 * اگر refresh شکست بخورد [TokenStore.clear] صدا زده می‌شود.
 */
internal class RefreshAuthenticator(
    private val tokens: TokenStore,
    private val client: OkHttpClient,
    private val json: Json,
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // فقط همان درخواست 401 را یک‌بار بعد از refresh موفق retry کن.
        if (response.priorResponseCount() >= 2) return null

        val refreshToken = tokens.refresh() ?: return null

        val body = json.encodeToString(RefreshRequest(refreshToken))
            .toRequestBody(JSON_MEDIA)
        val refreshReq = Request.Builder()
            .url(ApiClient.BASE_URL + "auth/refresh/")
            .post(body)
            .build()

        // A network failure on refresh gives up without clearing the stored tokens.
        val refreshed = runCatching { client.newCall(refreshReq).execute() }.getOrNull()
            ?: return null

        refreshed.use { res ->
            if (!res.isSuccessful) {
                // authenticate is not a suspend function, so it blocks the OkHttp thread here
                // until clear finishes.
                runBlocking { tokens.clear() }
                return null
            }
            // An unreadable body or blank access token gives up but keeps the stored tokens.
            val parsed = runCatching {
                json.decodeFromString(RefreshResponse.serializer(), res.body?.string().orEmpty())
            }.getOrNull() ?: return null
            if (parsed.access.isBlank()) return null

            runBlocking { tokens.rotate(parsed.access, parsed.refresh) }

            // header replaces any earlier Authorization value on the copied request.
            return response.request.newBuilder()
                .header("Authorization", "Bearer ${parsed.access}")
                .build()
        }
    }

    /**
     * Counts this response too: with no earlier response the result is 1, with one earlier
     * response it is 2.
     */
    private fun Response.priorResponseCount(): Int {
        var count = 1
        var prior = priorResponse
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        return count
    }

    private companion object {
        val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
