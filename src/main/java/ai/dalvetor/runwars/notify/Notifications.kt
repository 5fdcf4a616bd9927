/*
 * Builds and posts the app's notifications. ensureChannels registers the recording and events
 * channels, canPost checks the posting permission, and deepLinkIntent wraps a link that reopens
 * MainActivity. showEvent chains these: it stops early without permission, re-registers the
 * channels, then posts under a fresh id.
 */
package ai.dalvetor.runwars.notify

import ai.dalvetor.runwars.MainActivity
import ai.dalvetor.runwars.R

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Канальные константы и общие билдеры уведомлений для трека/ивентов. */
object Notifications {
    const val CHANNEL_RECORDING = "recording"
    const val CHANNEL_EVENTS = "events"

    const val ID_RECORDING = 1001
    const val ID_RESUME = 1002
    /**
     * Event ids start at 5000, above ID_RECORDING and ID_RESUME. They restart from 5000 whenever
     * the process restarts.
     */
    private var nextEventId = 5000

    /** Создаёт каналы уведомлений. */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not add a duplicate, so this method can run
        // on every post.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_RECORDING,
                context.getString(R.string.rec_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = context.getString(R.string.rec_channel_desc); setShowBadge(false) },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_EVENTS,
                context.getString(R.string.rec_events_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = context.getString(R.string.rec_events_channel_desc) },
        )
    }

    /**
     * Below API 33 posting needs no runtime permission, so the check is skipped there.
     */
    fun canPost(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** PendingIntent, открывающий MainActivity на диплинке [deeplink] (или map). */
    fun deepLinkIntent(context: Context, deeplink: String?): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            // A null or blank link falls back to the map screen.
            data = Uri.parse(deeplink?.takeIf { it.isNotBlank() } ?: "runwars://map")
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The request code comes from the link's hash, so taps on the same link share one
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes it. A null link hashes "map".
        return PendingIntent.getActivity(context, (deeplink ?: "map").hashCode(), intent, flags)
    }

    /** Событийное уведомление. */
    fun showEvent(context: Context, title: String?, body: String?, deeplink: String?) {
        if (!canPost(context)) return
        // Registering here means an event can post without any earlier separate call to
        // ensureChannels.
        ensureChannels(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_EVENTS)
            .setSmallIcon(R.drawable.ic_stat_run)
            .setContentTitle(title ?: context.getString(R.string.app_name))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setAutoCancel(true)
            .setContentIntent(deepLinkIntent(context, deeplink))
            .build()
        runCatching {
            // The increment happens after the read, so the first event takes 5000 and the next
            // 5001. Any failure thrown by notify is swallowed.
            NotificationManagerCompat.from(context).notify(nextEventId++, notification)
        }
    }
}
