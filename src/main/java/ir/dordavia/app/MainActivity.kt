/*
 * Hosts the app's Compose UI and routes notification taps into it. On creation it gets the
 * repository from the app container, makes sure the push channel exists, forwards any tap target
 * from the launching intent, and may ask for notification permission. The screen shows a loading
 * box until the token store reports ready, then renders the root from the collected session, user
 * and unread-count flows. Intents delivered to an already running activity go through the same
 * tap-target path.
 */
package ir.dordavia.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import ir.dordavia.app.push.PendingDestination
import ir.dordavia.app.push.PushNotifications
import ir.dordavia.app.ui.DordaviaRoot
import ir.dordavia.app.ui.components.LoadingBox
import ir.dordavia.app.ui.theme.DordaviaTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val repository = DordaviaApp.container(this)
        PushNotifications.ensureChannel(this)
        // Handles a tap that cold-started the activity; onNewIntent covers taps while it is
        // already running.
        readTapTarget(intent)
        askOnceForNotifications()

        setContent {
            DordaviaTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Each collectAsState recomposes this block whenever its flow emits, so
                    // signing in or out swaps screens without restarting the activity.
                    val ready by repository.tokens.ready.collectAsState()
                    val hasSession by repository.tokens.hasSession.collectAsState()
                    val user by repository.currentUser.collectAsState()
                    val unread by repository.messengerUnread.collectAsState()

                    if (!ready) {
                        LoadingBox(text = "در حال آماده‌سازی…")
                    } else {
                        DordaviaRoot(
                            signedIn = hasSession,
                            messengerEnabled = hasSession && user?.messenger_enabled == true,
                            messengerUnread = unread,
                            onSignOut = { lifecycleScope.launch { repository.signOut() } }
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one rather than the
        // original launch intent.
        setIntent(intent)
        readTapTarget(intent)
    }

    private fun readTapTarget(intent: Intent?) {
        // Posts only when the extra is present, so ordinary launches leave the pending destination
        // untouched.
        intent?.getStringExtra(EXTRA_PUSH_TARGET)?.let { PendingDestination.post(it) }
    }

    // Requests the notification permission at most once, and only on Android 13+.
    private fun askOnceForNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // If permission is already granted, the method returns before saving the flag.
        if (PushNotifications.allowed(this)) return
        val prefs = getPreferences(MODE_PRIVATE)
        if (prefs.getBoolean(KEY_ASKED_FOR_NOTIFICATIONS, false)) return
        // The flag is saved before the request, so later launches skip the prompt whether the user
        // grants or denies it.
        prefs.edit().putBoolean(KEY_ASKED_FOR_NOTIFICATIONS, true).apply()
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_POST_NOTIFICATIONS)
    }

    companion object {
        /**
         * The key that readTapTarget looks for; it is public, so other code can set it on an
         * intent.
         */
        const val EXTRA_PUSH_TARGET = "ir.dordavia.app.PUSH_TARGET"
        private const val REQUEST_POST_NOTIFICATIONS = 4101
        private const val KEY_ASKED_FOR_NOTIFICATIONS = "asked_for_notifications"
    }
}
