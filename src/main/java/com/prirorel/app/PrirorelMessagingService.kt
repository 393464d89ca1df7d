/*
 * Takes over push data messages that carry the "sx" marker and posts its own notification for
 * them, but only when the app is not in the foreground on an unlocked screen. Other messages go to
 * the plugin unchanged. show reads the data fields and makes sure the channel exists. It then
 * builds an avatar bitmap through download or initial, cropped by circle, and either appends to a
 * MessagingStyle recovered by previous or uses big text. Every post shares the fixed ID, so the
 * tag alone picks the slot that is replaced and that previous reads back. SIZE sets the size of
 * every bitmap drawn here.
 */
package com.prirorel.app

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService
import java.net.HttpURLConnection
import java.net.URL

/**
 * Extends the plugin's [FlutterFirebaseMessagingService] to render
 * Prirorel-styled system notifications.
 *
 * Contract:
 *   - `sx != "1"`          -> plugin path (super.onMessageReceived).
 *   - sx + app on screen   -> dropped.
 *   - sx, app not visible  -> conversation style for salon messages,
 *     big-text style otherwise.
 *   - Icon resolution: sender avatar -> generated initial-circle -> app icon
 *     for announcements; other kinds get no large icon.
 */
class PrirorelMessagingService : FlutterFirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data["sx"] != "1") {
            super.onMessageReceived(message)
            return
        }
        // A foreground process behind the lock screen still gets the notification, because both
        // conditions must hold to drop it.
        if (appOnScreen()) return
        try {
            // The catch covers only a missing notification permission; other exceptions from show
            // propagate.
            show(data)
        } catch (_: SecurityException) {
            // notification permission not granted: nothing is shown
        }
    }

    private fun appOnScreen(): Boolean {
        val unlocked =
            !(getSystemService(KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
        val proc = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(proc)
        // getMyMemoryState fills proc with this process's own importance, so no list of running
        // processes is needed.
        return unlocked && proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    private fun show(data: Map<String, String>) {
        val title = data["title"] ?: ""
        val body = data["body"] ?: ""
        // A missing or empty tag falls back to one shared default, so untagged messages replace
        // each other.
        val tag = (data["tag"] ?: "").ifEmpty { "prirorel" }
        val sender = data["sender"] ?: ""
        val manager = NotificationManagerCompat.from(this)
        ensureChannel(data["channel"] ?: "")
        val open = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        // The request code comes from the tag, so each tag usually keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes it when the same tag is sent again.
        val pending = PendingIntent.getActivity(
            this,
            tag.hashCode(),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val senderKey = sender.ifEmpty { null }
        // The icon is built only for a non-empty sender: the avatar download runs on this thread,
        // bounded by its timeouts, with the generated initial as fallback, and both results pass
        // through circle.
        val icon = senderKey?.let {
            (download(data["avatar"]) ?: initial(it)).circle()
        }
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_prirorel)
            .setColor(ContextCompat.getColor(this, R.color.notification_accent))
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        // A sender is required because it becomes the Person's name and key, which groups messages
        // by author.
        if (data["kind"] == "salon" && sender.isNotEmpty()) {
            // Conversation style; earlier messages posted under the same tag
            // are carried over from the live notification.
            val person = Person.Builder().setName(sender).setKey(sender)
            if (icon != null) person.setIcon(IconCompat.createWithBitmap(icon))
            val built = person.build()
            // Reusing the live notification's style makes messages accumulate; once it is
            // dismissed, history starts again from a fresh style.
            val style =
                previous(tag) ?: NotificationCompat.MessagingStyle(
                    Person.Builder().setName("Prirorel").build(),
                )
            val group = data["group"] ?: ""
            // An empty group gives no conversation title and marks the chat as one-to-one.
            style.conversationTitle = group.ifEmpty { null }
            style.isGroupConversation = group.isNotEmpty()
            // The "text" field is preferred over body, and the timestamp is the time of receipt,
            // not of sending.
            style.addMessage(
                data["text"] ?: body,
                System.currentTimeMillis(),
                built,
            )
            builder.setStyle(style).setCategory(NotificationCompat.CATEGORY_MESSAGE)
        } else {
            builder
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(
                    if (data["kind"] == "plan") NotificationCompat.CATEGORY_EVENT
                    else NotificationCompat.CATEGORY_SOCIAL,
                )
        }
        // The sender avatar always wins; an announcement with no sender gets the app icon; any
        // other kind with no sender gets no large icon.
        val large = icon ?: if (data["kind"] == "announcement") appIcon() else null
        if (large != null) builder.setLargeIcon(large)
        // one slot per tag: re-sends replace
        manager.notify(tag, ID, builder.build())
    }

    // The conversation's previous messages, extracted from the live
    // notification so the MessagingStyle history survives re-notification.
    private fun previous(tag: String): NotificationCompat.MessagingStyle? {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The match uses tag plus the shared ID, the same pair passed to notify, and returns null
        // when that notification is no longer showing.
        val message = nm.activeNotifications
            .firstOrNull { it.tag == tag && it.id == ID }
            ?: return null
        return NotificationCompat.MessagingStyle
            .extractMessagingStyleFromNotification(message.notification)
    }

    private fun ensureChannel(name: String) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created once, so its visible name comes from the first message's
        // "channel" field and later values are ignored.
        if (nm.getNotificationChannel(CHANNEL) != null) return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                name.ifEmpty { "Prirorel" },
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    private fun download(url: String?): Bitmap? {
        // Null or non-https URLs return null, so the caller falls back to the initial bitmap.
        if (url == null || !url.startsWith("https://")) return null
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            try {
                if (conn.responseCode != 200) return null
                // contentLength is -1 when the server does not send it, so this check can pass;
                // the size check after reading catches such bodies.
                if (conn.contentLength > MAX_BYTES) return null
                val bytes = conn.inputStream.use { it.readBytes() }
                if (bytes.size > MAX_BYTES) return null
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                // Halves until one more halving would drop a side below SIZE, e.g. 1000x800 gives
                // sample 4 (250x200). When the bounds decode fails, the sides are -1, the loop
                // never runs, and the second decode yields null.
                while (bounds.outWidth / (sample * 2) >= SIZE &&
                    bounds.outHeight / (sample * 2) >= SIZE
                ) sample *= 2
                BitmapFactory.decodeByteArray(
                    bytes,
                    0,
                    bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sample },
                )
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            // Timeouts, I/O errors and bad URLs all end here as no avatar.
            null
        }
    }

    private fun initial(name: String): Bitmap {
        val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Masking the sign bit keeps h non-negative, so the hue is 0..359, and lowercasing gives
        // names that differ only in case the same colour.
        val h = name.lowercase().hashCode() and 0x7fffffff
        canvas.drawColor(Color.HSVToColor(floatArrayOf((h % 360).toFloat(), 0.55f, 0.72f)))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 96f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // A leading "@" is skipped; a name made only of "@" characters draws no letter, just the
        // coloured square.
        val letter = name.trimStart('@').take(1).uppercase()
        // ascent is negative and descent positive, so this offset moves the baseline to centre the
        // glyph vertically.
        canvas.drawText(letter, SIZE / 2f, SIZE / 2f - (paint.ascent() + paint.descent()) / 2, paint)
        return bmp
    }

    private fun appIcon(): Bitmap? {
        return try {
            val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
            // Any failure loading or drawing the icon returns null, so the notification simply has
            // no large icon.
            packageManager.getApplicationIcon(packageName).apply {
                setBounds(0, 0, SIZE, SIZE)
            }.draw(Canvas(bmp))
            bmp
        } catch (_: Exception) {
            null
        }
    }

    private fun Bitmap.circle(): Bitmap {
        val side = minOf(width, height)
        // Centre crop to a square: a 300x200 bitmap keeps the 200x200 region starting at x=50.
        val square = Bitmap.createBitmap(
            this,
            (width - side) / 2,
            (height - side) / 2,
            side,
            side,
        )
        val scaled = Bitmap.createScaledBitmap(square, SIZE, SIZE, true)
        val out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        // The shader paints the scaled image only inside the circle; the corners of out stay
        // transparent.
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint)
        return out
    }

    companion object {
        private const val CHANNEL = "prirorel_activity"
        /**
         * With the ID fixed, notify keys each notification only by tag.
         */
        private const val ID = 0
        private const val SIZE = 192
        /**
         * Applied both to the advertised length and to the bytes actually read.
         */
        private const val MAX_BYTES = 4_000_000
    }
}
