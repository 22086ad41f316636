package ir.dordavia.app.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import ir.dordavia.app.DordaviaApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Registers this install's FCM token with the backend.
 *
 * Registration needs a session, so it is skipped while signed out. It runs in
 * the background and a failed `registerDevice` is retried up to [ATTEMPTS]
 * times with exponential backoff.
 */
object PushRegistrar {
    private const val ATTEMPTS = 3
    private const val BASE_BACKOFF_MS = 2_000L
    /**
     * Caps how long fetchToken waits for Firebase; on expiry it yields null.
     */
    private const val FETCH_TIMEOUT_MS = 20_000L

    // Last token from onNewToken or a successful fetch; the fallback when
    // fetchToken() yields nothing.
    @Volatile
    private var knownToken: String? = null

    /**
     * SupervisorJob keeps one failed sync from cancelling later ones; IO suits the network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Records a fresh token from FirebaseMessagingService.onNewToken. */
    fun remember(token: String) {
        knownToken = token
    }

    /**
     * Fetches the current FCM token (falling back to the last known one) and
     * registers it in the background. No-op while signed out.
     */
    fun sync(context: Context) {
        // Only the application context is captured, so the background job holds no Activity.
        val app = context.applicationContext
        scope.launch {
            // A fresh token is preferred; with neither a fetched nor a known token there is
            // nothing to register.
            val token = fetchToken() ?: knownToken ?: return@launch
            knownToken = token
            val repository = DordaviaApp.container(app)
            if (!repository.tokens.hasSession.value) return@launch
            for (attempt in 0 until ATTEMPTS) {
                if (repository.registerDevice(token).isSuccess) return@launch
                // Waits 2 s, 4 s and 8 s after the first, second and third failures.
                delay(BASE_BACKOFF_MS shl attempt)
            }
        }
    }

    private suspend fun fetchToken(): String? = withTimeoutOrNull(FETCH_TIMEOUT_MS) {
        suspendCancellableCoroutine { cont ->
            // FirebaseMessaging.getInstance() can throw if Firebase isn't
            // initialized; treat that like a failed fetch (null).
            try {
                // The listener may fire after the timeout has cancelled the wait; isActive stops a
                // second resume.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (cont.isActive) cont.resume(if (task.isSuccessful) task.result else null)
                }
            } catch (_: Throwable) {
                if (cont.isActive) cont.resume(null)
            }
        }
    }
}
