/*
 * Exercises ApiClient and TokenStore over real HTTP. It covers sign-in keeping tokens, the Bearer
 * header on authed calls and its absence on auth calls, one automatic refresh after the access
 * token expires, the end of the session when the refresh is refused, and the multipart avatar
 * upload. Most tests use the account from signUp; the refresh test starts its own StubServer with
 * a one-second access lifetime and points the dordavia.api property at it before creating the
 * client.
 */
package ir.dordavia.app.session

import ir.dordavia.app.StubbedTest
import ir.dordavia.app.TestFiles
import ir.dordavia.app.data.remote.ApiClient
import ir.dordavia.app.data.remote.Credentials
import ir.dordavia.app.data.remote.TokenStore
import ir.dordavia.stub.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session layer against the stand-in: tokens, Bearer header, refresh, multipart. */
@RunWith(RobolectricTestRunner::class)
class SessionTest : StubbedTest() {

    /** A raw call through the app's authed client; the returned request shows the headers that went out. */
    private fun ApiClient.call(path: String, post: Boolean = false): Response = httpClient.newCall(
        Request.Builder().url(ApiClient.BASE_URL + path)
            .apply { if (post) post("{}".toRequestBody()) }.build(),
    ).execute().also { it.close() }

    @Test
    fun signInKeepsTokensAndSendsBearer() {
        val name = signUp()
        runBlocking { repo.signOut() }
        // The name is padded with spaces and must still sign in as the bare name.
        val user = runBlocking { repo.login(" $name ", PASSWORD).getOrThrow() }
        assertEquals(name, user.username)

        // A new TokenStore on the same context, warmed up, acts as a restart: it must read back
        // the same tokens.
        val restarted = TokenStore(app).apply { warmUp() }
        assertTrue(restarted.ready.value && restarted.hasSession.value)
        assertEquals(repo.tokens.access(), restarted.access())
        assertEquals(repo.tokens.refresh(), restarted.refresh())

        assertEquals(name, runBlocking { repo.me().getOrThrow() }.username)
        assertEquals("Bearer ${repo.tokens.access()}", repo.api.call("me/").request.header("Authorization"))
        // Follows priorResponse back to the first response of the chain, so the original request
        // is checked even if a retry followed: auth calls carry no Bearer header.
        val first = generateSequence(repo.api.call("auth/login/", post = true)) { it.priorResponse }.last()
        assertNull(first.request.header("Authorization"))
    }

    @Test
    fun expiredAccessIsRefreshedOnceAndRefusedRefreshEndsSession() {
        val server = StubServer(accessTtlSeconds = 1).start()
        val before = System.getProperty("dordavia.api")
        System.setProperty("dordavia.api", server.baseUrl)
        try {
            val api = ApiClient.create(app)
            val auth = runBlocking { api.service.login(Credentials("sara", "bahar-1403")) }
            api.tokens.save(auth.access, auth.refresh!!)
            Thread.sleep(1_200) // the access token lives one second

            // One call: the expired token gets a 401, and the client refreshes and repeats the
            // request.
            val answered = api.call("me/")
            assertEquals(200, answered.code)
            assertEquals(401, answered.priorResponse!!.code)
            // There is no earlier response before that 401, so the request was retried exactly
            // once.
            assertNull(answered.priorResponse!!.priorResponse)
            // Both tokens changed: each refresh hands out a new pair and the used refresh token
            // can't be used again.
            assertNotEquals(auth.access, api.tokens.access())
            assertNotEquals(auth.refresh, api.tokens.refresh())
            assertEquals("Bearer ${api.tokens.access()}", answered.request.header("Authorization"))

            api.tokens.save("unknown", auth.refresh!!) // already used up by the rotation
            // The refused refresh leaves the 401 as the answer and clears the session, so
            // hasSession is false and refresh is null.
            assertEquals(401, api.call("me/").code)
            assertFalse(api.tokens.hasSession.value)
            assertNull(api.tokens.refresh())
        } finally {
            // Restored in finally, so later tests get the shared server back even when an
            // assertion fails.
            System.setProperty("dordavia.api", before)
            server.stop()
        }
    }

    @Test
    fun avatarUploadStreamsPickedFileWithItsNameAndType() {
        signUp()
        // The bytes are not all one value, so a reordered or truncated stream fails
        // assertArrayEquals.
        val bytes = ByteArray(70_000) { (it * 31).toByte() }
        val user = runBlocking { repo.uploadAvatar(TestFiles.uri(app, "face.png", bytes)).getOrThrow() }
        val url = user.avatar_url!!
        // The url ends with -face.png, so the part carried the picked file's name.
        assertTrue(url, url.endsWith("-face.png"))
        repo.api.httpClient.newCall(Request.Builder().url(url).build()).execute().use {
            // The file comes back as image/png, so the part's type was taken from the picked file.
            assertEquals("image/png", it.header("Content-Type"))
            assertArrayEquals(bytes, it.body!!.bytes())
        }
        // The repository also updates currentUser with the new avatar.
        assertEquals(url, repo.currentUser.value?.avatar_url)
    }
}
