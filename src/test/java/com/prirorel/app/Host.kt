/*
 * Robolectric as the app's host: sets up the device (a TV or not, its display modes, the system TV
 * provider and the app's icon as the system shows it), starts MainActivity and plays the Dart side
 * of its channels. Used by the start example and the tests.
 */
package com.prirorel.app

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.view.Display
import androidx.tvprovider.media.tv.TvContractCompat
import com.android.providers.tv.TvProvider
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import java.time.Duration

/** [modes] is "WxH@Hz,..."; the first one is the display's current mode. */
class Host(tv: Boolean = false, modes: String? = null) {
    val app: Context = RuntimeEnvironment.getApplication()

    init {
        val parsed = modes?.split(',')?.mapIndexed { id, mode ->
            val (width, height, hz) = mode.trim().split('x', '@')
            Display.Mode(id, width.toInt(), height.toInt(), hz.toFloat())
        }
        val first = parsed?.first()
        RuntimeEnvironment.setQualifiers(
            listOfNotNull(first?.let { "w${it.physicalWidth}dp-h${it.physicalHeight}dp" }, "television".takeIf { tv }, "mdpi")
                .joinToString("-"),
        )
        if (tv) shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        parsed?.let { ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, *it.toTypedArray()) }
        Robolectric.setupContentProvider(TvProvider::class.java, TvContractCompat.AUTHORITY)
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, app.getDrawable(android.R.mipmap.sym_def_app_icon))
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val engine = activity.flutterEngine!!
    val dart: BinaryMessenger = engine.dartExecutor.binaryMessenger

    /** Calls a method as Dart does and, unless [waitMillis] is given, runs the app until it answers. */
    fun call(channel: String, method: String, arguments: Any? = null, waitMillis: Long? = null): BinaryMessenger.Reply {
        val reply = dart.call(channel, method, arguments)
        if (waitMillis != null) run(waitMillis) else await { reply.done }
        return reply
    }

    /** Runs the main looper for [millis] of its clock. */
    fun run(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper, and lets other threads work, until [done] or 60 s of its clock. */
    fun await(done: () -> Boolean) {
        shadowOf(Looper.getMainLooper()).idle()
        repeat(600) {
            if (done()) return
            Thread.sleep(5)
            run(100)
        }
    }

    fun events(channel: String) = dart.received.filter { it.first == channel }.map { it.second to it.third }

    /** The app on screen, or not, as when the user has left it. */
    fun screen(on: Boolean) = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
        listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = app.packageName
            pid = android.os.Process.myPid()
            importance = if (on) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }),
    )

    /** Delivers a data message to the service as the Firebase SDK does. */
    fun push(vararg data: Pair<String, String>) {
        val message = RemoteMessage.Builder("prirorel@fcm.googleapis.com").apply { data.forEach { addData(it.first, it.second) } }.build()
        Robolectric.buildService(PrirorelMessagingService::class.java).create().get().onMessageReceived(message)
    }

    fun notifications() = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.toList()
}
