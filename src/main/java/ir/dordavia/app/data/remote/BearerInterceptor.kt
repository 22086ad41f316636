/*
 * Adds the stored access token as a Bearer Authorization header to outgoing requests, except those
 * to the login, register and refresh paths.
 */
package ir.dordavia.app.data.remote

import okhttp3.Interceptor
import okhttp3.Response

/** توکن دسترسی (در Authorization) را به درخواست‌ها می‌چسباند؛ ورود/ثبت‌نام/ریفرش را نه. */
internal class BearerInterceptor(private val tokens: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val path = chain.request().url.encodedPath
        // This matches the suffix of the encoded path, so /api/v1/auth/login/ counts as auth
        // whatever the base prefix is.
        val isAuth = path.endsWith(AUTH_LOGIN) || path.endsWith(AUTH_REGISTER) ||
            path.endsWith(AUTH_REFRESH)
        // With no stored token, the request goes out unchanged.
        val access = if (isAuth) null else tokens.access()
        val req = if (isAuth || access == null) chain.request()
                  else chain.request().newBuilder()
                      .header("Authorization", "Bearer $access").build()
        return chain.proceed(req)
    }

    private companion object {
        const val AUTH_LOGIN = "/auth/login/"
        const val AUTH_REFRESH = "/auth/refresh/"
        const val AUTH_REGISTER = "/auth/register/"
    }
}
