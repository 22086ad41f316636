package ir.dordavia.app.profile

import ir.dordavia.app.StubbedTest
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DbgTest : StubbedTest() {
    @Test fun a() { go() }
    @Test fun b() { go() }
    private fun go() {
        println("DBG app=${System.identityHashCode(app)} repo=${System.identityHashCode(repo)} user=${repo.currentUser.value?.username} tok=${repo.tokens.refresh()}")
        val n = signUp("d")
        println("DBG signed $n user=${repo.currentUser.value?.username}")
        val r = runBlocking { withTimeoutOrNull(8000) { repo.updateProfile("A", "B", "") } }
        println("DBG update $r")
        println("DBG me ${runBlocking { repo.me() }}")
    }
}
