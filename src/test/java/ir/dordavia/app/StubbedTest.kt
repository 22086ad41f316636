/*
 * Base for the app's tests, with helpers that create accounts on the test server, look for text on
 * screen, hold chosen HTTP requests and pump the main looper until work is done. hold and
 * landsLate work as a pair: hold stalls matching requests behind a latch, and landsLate records
 * the shown value before and after that latch is released. After each test, static singletons are
 * cleared through reflection, so the next test starts with a fresh repository and factory.
 */
package ir.dordavia.app

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import ir.dordavia.app.data.DordaviaRepository
import ir.dordavia.app.ui.Async
import ir.dordavia.stub.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.BeforeClass
import org.robolectric.shadows.ShadowLooper

/**
 * Base of the app's tests: starts the stand-in API server (stubs/) once for the test JVM and points
 * the app at it through `dordavia.api`; drops the repository singleton after each test, so the next
 * test's Application builds its own.
 */
abstract class StubbedTest {
    /**
     * Read on every access, so it follows the Application that Robolectric makes for the current
     * test.
     */
    val app: DordaviaApp get() = ApplicationProvider.getApplicationContext()
    val repo: DordaviaRepository get() = app.repository

    /** A username no other test has taken on this server. */
    fun newName(prefix: String = "u") = "$prefix${System.nanoTime() % 1_000_000_000}${seq.incrementAndGet()}"

    /** Registers and signs in a new account through the repository; returns its username. */
    fun signUp(prefix: String = "u"): String = newName(prefix).also { name ->
        runBlocking { repo.register(name, PASSWORD, null, null, null).getOrThrow() }
    }

    /**
     * Polls shows until it holds; past the timeout, waitUntil throws. With substring true, part of
     * a text is enough.
     */
    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
        waitUntil(timeoutMs) { shows(text, substring) }

    /**
     * Searches the unmerged tree, so a text inside a merged node still counts.
     */
    fun SemanticsNodeInteractionsProvider.shows(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Holds the app's requests whose URL holds [part] until the returned latch is counted down. */
    fun hold(part: String) = CountDownLatch(1).also { gate ->
        val client = repo.api.httpClient
        // A matching request waits at most 30 seconds and then proceeds, even if the latch was
        // never counted down.
        val held = Interceptor { if (part in it.request().url.toString()) gate.await(30, TimeUnit.SECONDS); it.proceed(it.request()) }
        // OkHttpClient's interceptor list is fixed at build time, so the private field is
        // replaced. The held interceptor goes first so it runs before the client's own, and it
        // stays on this client for the rest of the test.
        OkHttpClient::class.java.getDeclaredField("interceptors").apply { isAccessible = true }.set(client, listOf(held) + client.interceptors)
    }

    /** Runs the main looper, its clock moving on, until [done]; by default until no request of the app is in flight. */
    fun awaitMain(done: () -> Boolean = { repo.api.httpClient.dispatcher.runningCallsCount() == 0 }) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            // Fails with "timed out" after 30 wall-clock seconds.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs tasks due within the next 100ms of looper time, then sleeps so OkHttp's own
            // threads can make progress.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        // A final pass runs whatever the last callbacks posted.
        ShadowLooper.idleMainLooper()
    }

    /** Waits until [state] leaves Loading, then lets [gate]'s held requests land: the value shown at each point. */
    fun <T> landsLate(gate: CountDownLatch, state: () -> Async<T>): List<T?> {
        awaitMain { state() !is Async.Loading }
        // The value shown while the held request is still blocked.
        val first = state().valueOrNull
        gate.countDown()
        // The default condition waits until no calls are running, so the released request has
        // finished.
        awaitMain()
        return listOf(first, state().valueOrNull)
    }

    @After
    fun dropRepository() {
        // The field is static, so the receiver passed to set is null.
        DordaviaRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The factory keeps the first test's Application and builds every later AndroidViewModel with it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    companion object {
        const val PASSWORD = "Secret#2024pass"
        /**
         * Gives distinct suffixes within this JVM, even when two names are made in the same
         * nanosecond.
         */
        private val seq = AtomicInteger()

        @BeforeClass
        @JvmStatic
        fun pointAtStub() {
            // @BeforeClass runs once per test class, but after the first class sets the property,
            // every later class reuses that server. A value given on the command line means none
            // is started.
            if (System.getProperty("dordavia.api") == null) {
                System.setProperty("dordavia.api", StubServer().start().baseUrl)
            }
        }
    }
}
