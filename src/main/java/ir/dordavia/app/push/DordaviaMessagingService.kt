package ir.dordavia.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives FCM lifecycle events for Dordavia.
 *
 * A message carries `title`, `body` and a target path in `url` (or `target_url`),
 * either in its notification block or in its data payload. This service shows
 * the notification and hands the target path on for the tap.
 */
class DordaviaMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Stored first so that sync can fall back to this token if its own fetch returns nothing.
        PushRegistrar.remember(token)
        // Register immediately; a signed-out device is skipped by PushRegistrar.sync.
        serviceScope.launch { PushRegistrar.sync(applicationContext) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data

        // Prefer the notification block; fall back to the data payload, and to the
        // app name when no title is given at all.
        val title = message.notification?.title ?: data[KEY_TITLE] ?: DEFAULT_TITLE
        val body = message.notification?.body ?: data[KEY_BODY]
        // `url` wins when both keys are present.
        val targetUrl = data[KEY_URL] ?: data[KEY_TARGET_URL]

        PushNotifications.show(
            context = applicationContext,
            title = title,
            body = body,
            targetPath = targetUrl,
        )
    }

    private companion object {
        const val KEY_TITLE = "title"
        const val KEY_BODY = "body"
        const val KEY_URL = "url"
        const val KEY_TARGET_URL = "target_url"
        const val DEFAULT_TITLE = "پیکابیت"
        /**
         * Lives in the companion, so launched work is not tied to one service instance;
         * SupervisorJob keeps one failed job from cancelling the others.
         */
        val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
