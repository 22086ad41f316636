package ir.dordavia.app

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import ir.dordavia.app.data.DordaviaRepository
import ir.dordavia.stub.StubServer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass

/**
 * Base of the app's tests: starts the stand-in API server (stubs/) once for the test JVM and points
 * the app at it through `dordavia.api`; drops the repository singleton after each test, so the next
 * test's Application builds its own.
 */
abstract class StubbedTest {
    val app: DordaviaApp get() = ApplicationProvider.getApplicationContext()
    val repo: DordaviaRepository get() = app.repository

    /** A username no other test has taken on this server. */
    fun newName(prefix: String = "u") = "$prefix${System.nanoTime() % 1_000_000_000}${seq.incrementAndGet()}"

    /** Registers and signs in a new account through the repository; returns its username. */
    fun signUp(prefix: String = "u"): String = newName(prefix).also { name ->
        runBlocking { repo.register(name, PASSWORD, null, null, null).getOrThrow() }
    }

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
        waitUntil(timeoutMs) { shows(text, substring) }

    fun SemanticsNodeInteractionsProvider.shows(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @After
    fun dropRepository() {
        DordaviaRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The factory keeps the first test's Application and builds every later AndroidViewModel with it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    companion object {
        const val PASSWORD = "Secret#2024pass"
        private val seq = AtomicInteger()

        @BeforeClass
        @JvmStatic
        fun pointAtStub() {
            if (System.getProperty("dordavia.api") == null) {
                System.setProperty("dordavia.api", StubServer().start().baseUrl)
            }
        }
    }
}
