package ir.dordavia.app.data.remote

import android.content.Context
import ir.dordavia.app.BuildConfig
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * ساخت زنجیرهٔ شبکه: TokenStore → Json → OkHttp(تایم‌اوت‌ها + Bearer + ریفرش)
 * → Retrofit(ConverterFactory kotlinx).
 *
 * هدر `Authorization: Bearer <access>` روی درخواست‌ها (به‌جز ورود/ثبت‌نام/ریفرش)؛
 * روی 401 ریفرش خودکار انجام می‌شود ([RefreshAuthenticator]).
 */
class ApiClient private constructor(
    val tokens: TokenStore,
    val service: ApiService,
    val httpClient: OkHttpClient,
) {
    companion object {
        /** The system property `dordavia.api` (a full base URL ending in /api/v1/) overrides the build's. */
        val BASE_URL: String get() = System.getProperty("dordavia.api") ?: BuildConfig.API_BASE_URL

        /**
         * آدرس کامل یک فایل/تصویر. آدرس مطلق همان‌طور برمی‌گردد؛ مسیر نسبی به ریشهٔ
         * هاستِ BASE_URL چسبانده می‌شود. ورودی خالی → null.
         */
        fun absoluteUrl(path: String?): String? {
            if (path.isNullOrBlank()) return null
            if (path.startsWith("http://") || path.startsWith("https://")) return path
            // Cutting at "/api/" keeps only the scheme and host, so "media/a.jpg" resolves to
            // "/media/a.jpg" on the host root, not under "/api/v1/".
            val origin = BASE_URL.substringBefore("/api/").trimEnd('/')
            val rel = if (path.startsWith("/")) path else "/$path"
            return origin + rel
        }

        fun create(context: Context): ApiClient {
            val tokens = TokenStore(context.applicationContext)
            // coerceInputValues turns a null for a non-null field with a default into that
            // default. encodeDefaults=false leaves default-valued fields out of request bodies.
            val json = Json {
                ignoreUnknownKeys = true      // API ممکن است فیلد جدید بفرستد
                explicitNulls = false
                coerceInputValues = true
                encodeDefaults = false
            }
            // This plain client has no Bearer header. The authenticator uses it for refresh so a
            // refresh call never recurses into itself.
            val http = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .callTimeout(5, TimeUnit.MINUTES)
                .retryOnConnectionFailure(true)
                .build()
            // کلاینت پایه (بدون Bearer) برای ریفرش به Authenticator داده می‌شود.
            val authedHttp = http.newBuilder()
                .addInterceptor(BearerInterceptor(tokens))
                .authenticator(RefreshAuthenticator(tokens, http, json))
                .build()
            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(authedHttp)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
            // The service and the exposed httpClient share one authed client, so both send Bearer
            // and refresh on 401.
            return ApiClient(tokens, retrofit.create(ApiService::class.java), authedHttp)
        }
    }
}
