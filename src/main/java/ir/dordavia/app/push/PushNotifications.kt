package ir.dordavia.app.push

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ir.dordavia.app.MainActivity
import ir.dordavia.app.R

/**
 * Displays Dordavia push notifications with a Persian label.
 *
 * Tapping a notification opens [ir.dordavia.app.MainActivity]; the target path
 * travels in the `ir.dordavia.app.PUSH_TARGET` extra (empty when there is none).
 */
object PushNotifications {
    /** Default channel for Dordavia push notifications. */
    const val CHANNEL_ID = "dordavia_default"

    private const val CHANNEL_NAME = "اعلان‌های پیکابیت"

    /**
     * Creates the default push channel on Android O+. Safe to call repeatedly.
     */
    fun ensureChannel(context: Context) {
        // Channels exist only from API 26; older versions use the builder priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "خبر پروژه‌ها، مقاله‌ها و پاسخ به تیکت‌ها"
            enableLights(true)
            enableVibration(true)
        }
        // Creating a channel that already exists does not reset importance the user has changed,
        // so this can run before every notification.
        manager.createNotificationChannel(channel)
    }

    /** True when the user allows Dordavia notifications (respects Android 13+ runtime permission). */
    fun allowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Shows a notification. No-op when notifications are not permitted, so callers
     * need no permission check of their own.
     */
    @SuppressLint("MissingPermission")
    fun show(context: Context, title: String, body: String?, targetPath: String?) {
        if (!allowed(context)) return
        ensureChannel(context)

        val launch = Intent(context, MainActivity::class.java).apply {
            // Reuse a running MainActivity instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Always set, never null, so the reader can treat an empty value as no target.
            putExtra("ir.dordavia.app.PUSH_TARGET", targetPath.orEmpty())
        }
        // The request code comes from the target, so notifications with different targets keep
        // separate PendingIntents. FLAG_UPDATE_CURRENT would otherwise overwrite an earlier
        // notification's extra with the newest target.
        val contentIntent = PendingIntent.getActivity(
            context,
            targetPath.orEmpty().hashCode(),
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // A null or blank body falls back to the title, so the text line is not left empty.
        val summary = body?.takeIf { it.isNotBlank() } ?: title
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title.ifBlank { "پیکابیت" })
            .setContentText(summary)
            .setStyle(NotificationCompat.BigTextStyle().bigText(summary))
            // On Android 8.0+ the channel importance governs this instead.
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()

        // Same title and target share an id, so a repeat replaces the earlier
        // notification instead of stacking.
        val id = (title + (targetPath ?: "")).hashCode()
        // A failure to post, such as permission revoked after the check, is dropped instead of
        // crashing message handling.
        runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
    }
}
