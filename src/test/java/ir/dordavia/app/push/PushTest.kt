/*
 * Checks push handling with DordaviaMessagingService built through Robolectric, the shadow
 * NotificationManager, and the server's devices/test endpoint, which reports how many active
 * devices an account has. Registration is seen from two sides: that count, and the repository's
 * private registeredDeviceId, read by reflection. A pushed message must post one notification
 * whose tap intent opens its ticket, and the notification permission is asked only on the first
 * launch.
 */
package ir.dordavia.app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import ir.dordavia.app.MainActivity
import ir.dordavia.app.StubbedTest
import ir.dordavia.app.data.DordaviaRepository
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : StubbedTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use builds and creates a fresh service instance.
     */
    private val service get() = Robolectric.buildService(DordaviaMessagingService::class.java).create().get()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** The stand-in's test push, as [access] sees it: how many active devices it would send to. */
    private fun attempted(access: String) = OkHttpClient().newCall(
        Request.Builder().url(System.getProperty("dordavia.api") + "devices/test")
            .header("Authorization", "Bearer $access").post(ByteArray(0).toRequestBody()).build(),
    ).execute().use { Regex(""""attempted":(\d+)""").find(it.body!!.string())!!.groupValues[1].toInt() }

    /**
     * Reflective handle on a private field; it fails at runtime if the field is renamed or
     * removed.
     */
    private val deviceId = DordaviaRepository::class.java.getDeclaredField("registeredDeviceId").apply { isAccessible = true }

    /** Waits until the session's test push reaches one device and the repository holds an id other than [previous]. */
    private fun awaitDevice(previous: Any?): Any {
        val deadline = System.currentTimeMillis() + 30_000
        // Both conditions must hold at once: exactly one active device for the session, and a
        // repository id that is set and differs from previous, so an old registration can't end
        // the wait. It polls every 100 ms for up to 30 s.
        while (runBlocking { repo.testDevicePush().getOrThrow().attempted } != 1 || deviceId.get(repo) in listOf(null, previous)) {
            check(System.currentTimeMillis() < deadline) { "no device registered" }
            Thread.sleep(100)
        }
        return deviceId.get(repo)
    }

    @Test
    fun newTokenWhileSignedInRegistersTheDeviceAndSignOutDeactivatesIt() {
        // A sign-in registers a known token; once it has, that sync is over.
        PushRegistrar.remember(newName("token"))
        signUp("push")
        val first = awaitDevice(null)
        // A second account takes the session with no sign-in sync: only onNewToken registers its device.
        signUp("push")
        // The access token is captured now because attempted needs it after signOut.
        val access = repo.tokens.access()!!
        service.onNewToken(newName("token"))
        // Passing first means the repository must hold a new device id, not the first account's.
        awaitDevice(first)
        runBlocking { repo.signOut() }
        // Zero active devices for this account shows that sign-out deactivated the device on the
        // server.
        assertEquals(0, attempted(access))
    }

    @Test
    fun messageShowsANotificationWhoseTapOpensItsTicket() {
        signUp("push")
        val ticket = runBlocking { repo.createTicket(newName("subject"), "متن تیکت برای اعلان").getOrThrow() }
        // The data payload carries a title, a body and a relative url; the url's path decides
        // where a tap leads.
        service.onMessageReceived(
            RemoteMessage.Builder("dordavia@fcm.googleapis.com").addData("title", "پاسخ تازه")
                .addData("body", "به تیکت شما پاسخ داده شد").addData("url", "/tickets/${ticket.id}/").build(),
        )
        // single(): one message posts exactly one notification.
        val shown = notifications.allNotifications.single()
        assertEquals("پاسخ تازه", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("به تیکت شما پاسخ داده شد", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Launches the activity with the intent saved in the notification's PendingIntent, as a
        // tap would.
        ActivityScenario.launch<MainActivity>(shadowOf(shown.contentIntent).savedIntent).use {
            compose.waitForText("متن تیکت برای اعلان")
            compose.waitForText(ticket.subject)
            // PendingDestination.path being null shows that the path was consumed once the ticket
            // opened.
            assertNull(PendingDestination.path.value)
        }
    }

    @Test
    fun notificationPermissionIsAskedOnceWhenNotGranted() {
        // With notifications disabled, the first launch must request POST_NOTIFICATIONS.
        notifications.setNotificationsEnabled(false)
        ActivityScenario.launch(MainActivity::class.java).use { first ->
            first.onActivity {
                assertArrayEquals(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    shadowOf(it).lastRequestedPermission.requestedPermissions,
                )
            }
        }
        // A second launch in the same test must not ask again.
        ActivityScenario.launch(MainActivity::class.java).use { second ->
            second.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        }
    }
}
