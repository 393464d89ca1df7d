/*
 * The start example: Robolectric hosts MainActivity and this plays the Dart side. The steps in the
 * system property "call" are separated by ';' and run in order (see the README):
 *   device [tv] [WxH@Hz,...]    the device, before the activity starts (else a phone)
 *   set name=value              a system property, e.g. prirorel.cast.devices=a=Living Room
 *   <channel> <method> [json]   a method call; prints the reply and what it changed
 *   async <channel> <method> [json]  the same without waiting for the reply, printed when it comes
 *   wait <ms>                   runs the app for that long
 *   screen on|off               the app on screen or not
 *   push key=value ...          a data message delivered to PrirorelMessagingService
 *   webview <id>                a WebView that Dart created, with that id
 *   origin                      a small HTTP server on 127.0.0.1 (ORIGIN in urls)
 *   http <url>                  a GET through the ad blocking proxy
 *   view create|dispose <id>    a native video view, created and shown, or disposed
 *   helpers <text>              the synthetic API helpers over the bytes of text
 * Each step prints the events that Dart received meanwhile.
 */
package com.prirorel.app

import android.adservices.adselection.AdSelectionConfig
import android.adservices.common.AdSelectionSignals
import android.adservices.common.AdTechIdentifier
import android.net.Uri
import android.graphics.SurfaceTexture
import android.media.MediaParser
import android.media.MediaRoute2Info
import android.media.RoutingSessionInfo
import android.view.TextureView
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import androidx.preference.`PreferenceCategory$$ExternalSyntheticApiModelOutline0` as Helpers
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.webkit.ProxyController
import androidx.webkit.WebViewCompat
import com.alexmercerind.mediakitandroidhelper.MediaKitAndroidHelper
import com.google.android.gms.cast.framework.CastContext
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    // The app's worker threads would keep the process alive.
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    private var tv = false
    private var modes: String? = null
    private val host by lazy { Host(tv, modes) }
    private var seen = 0
    private var origin = 0
    private val views = HashMap<Int, PlatformView>()
    private val webViews = HashMap<Long, WebView>()
    private val pending = mutableListOf<Pair<String, BinaryMessenger.Reply>>()

    @Test
    fun run() {
        for (step in System.getProperty("call").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val words = step.split(Regex("\\s+"), limit = 3)
            val rest = step.substringAfter(' ', "")
            when (words[0]) {
                "device" -> {
                    tv = "tv" in words
                    modes = words.drop(1).firstOrNull { 'x' in it }
                }
                "set" -> System.setProperty(rest.substringBefore('='), rest.substringAfter('='))
                "wait" -> host.run(rest.toLong())
                "screen" -> host.screen(rest == "on")
                "push" -> push(rest)
                "webview" -> WebView(host.activity).let {
                    webViews[rest.toLong()] = it
                    WebViewFlutterAndroidExternalApi.created(host.engine, rest.toLong(), it)
                }
                "origin" -> origin = serve()
                "http" -> println(get(rest.replace("ORIGIN", "127.0.0.1:$origin")))
                "view" -> view(words[1], words.getOrNull(2)?.toInt())
                "helpers" -> helpers(rest.toByteArray())
                "async" -> rest.split(Regex("\\s+"), limit = 3).let { call(it[0], it[1], it.getOrNull(2), async = true) }
                else -> call(words[0], words[1], words.getOrNull(2))
            }
            pending.filter { it.second.done }.forEach { println("reply to ${it.first}: ${it.second}") }
            pending.removeAll { it.second.done }
            host.dart.received.drop(seen).forEach { println("event ${it.first} ${it.second} ${it.third}") }
            seen = host.dart.received.size
        }
    }

    private fun call(channel: String, method: String, json: String?, async: Boolean = false) {
        val reply = host.call(channel, method, json?.let { plain(JSONTokener(it).nextValue()) }, if (async) 0 else null)
        if (async && !reply.done) pending += "$channel $method" to reply else println("reply $reply")
        when (channel) {
            "prirorel/display" -> println("window mode ${host.activity.window.attributes.preferredDisplayModeId}")
            "prirorel/watch_next" -> host.app.contentResolver.query(TvContractCompat.WatchNextPrograms.CONTENT_URI, null, null, null, null)!!.use {
                println("provider ${it.count} rows")
                while (it.moveToNext()) println("  " + it.columnNames.filter { c -> !it.isNull(it.getColumnIndex(c)) }.joinToString { c -> "$c=${it.getString(it.getColumnIndex(c))}" })
            }
            "prirorel/adblock" -> println("proxy override ${ProxyController.getInstance().proxyConfig?.proxyRules}; scripts " +
                webViews.mapValues { WebViewCompat.documentStartScripts(it.value) })
            "prirorel/chromecast" -> CastContext.getSharedInstance(host.app).sessionManager.currentCastSession?.let {
                println("session ${it.routeId} connected ${it.isConnected} volume ${it.volume} playing ${it.remoteMediaClient?.isPlaying} media ${it.remoteMediaClient?.mediaInfo?.contentId}")
            }
        }
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun push(pairs: String) {
        val data = pairs.split(Regex("\\s+(?=\\w+=)")).filter { '=' in it }.map { it.substringBefore('=') to it.substringAfter('=') }
        host.push(*data.toTypedArray())
        shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.forEach { println("to plugin ${it.action} ${(it.getParcelableExtra("notification") as RemoteMessage?)?.data}") }
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents()
        val tag = data.toMap()["tag"].orEmpty().ifEmpty { "prirorel" }
        val shown = host.notifications().filter { it.tag == tag }
        if (shown.isEmpty()) println("no notification under tag $tag")
        for (posted in shown) {
            val n = posted.notification
            val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
            println("notification tag ${posted.tag} channel ${n.channelId} title ${n.extras.getString("android.title")} text ${n.extras.getCharSequence("android.text")}" +
                " style ${n.extras.getString("android.template")} category ${n.category} large icon ${n.getLargeIcon() != null}" +
                (style?.messages?.joinToString(prefix = " messages ") { "${it.person?.name}: ${it.text}" } ?: ""))
        }
    }

    private fun view(action: String, id: Int?) {
        if (action == "create") {
            val viewId = views.size
            val view = host.engine.platformViewsController.registry.factories.getValue(MainActivity.NATIVE_VIDEO_SURFACE).create(host.activity, viewId, null)
            views[viewId] = view
            // The engine's renderer gives the view its surface once it is shown.
            (view.getView() as TextureView).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(viewId), 1920, 1080)
            println("view $viewId created")
        } else views.remove(id)?.dispose()
        println("handles held ${MediaKitAndroidHelper.references.keys}")
    }

    private fun helpers(bytes: ByteArray) {
        val reader = Helpers.m(object : MediaParser.InputReader {
            var at = 0
            override fun read(buffer: ByteArray, offset: Int, length: Int) = minOf(length, bytes.size - at).also {
                System.arraycopy(bytes, at, buffer, offset, it)
                at += it
            }
            override fun getPosition() = at.toLong()
            override fun getLength() = bytes.size.toLong()
        } as Any)
        val buffer = ByteArray(bytes.size + 4)
        println("read ${Helpers.m(reader, buffer, 2, bytes.size)} bytes: ${String(buffer, 2, bytes.size)}")
        val route: MediaRoute2Info = Helpers.m("route-1", "Living Room" as CharSequence).addFeature(MediaRoute2Info.FEATURE_LIVE_VIDEO).build()
        println("route ${route.id} ${route.name} ${route.features}")
        val session: RoutingSessionInfo = Helpers.m("session-1", host.app.packageName).addSelectedRoute(route.id).build()
        val copy = Helpers.m(session).setVolume(3).build()
        println("session ${session.id} ${session.clientPackageName} ${session.selectedRoutes}; copy ${copy.id} ${copy.selectedRoutes} volume ${copy.volume}")
        val seller = AdTechIdentifier.fromString("seller.example.test")
        val config = AdSelectionConfig.Builder().setSeller(seller).setDecisionLogicUri(Uri.parse("https://seller.example.test/logic"))
            .setCustomAudienceBuyers(listOf(seller)).setAdSelectionSignals(AdSelectionSignals.EMPTY).setSellerSignals(AdSelectionSignals.EMPTY)
            .setPerBuyerSignals(emptyMap()).setTrustedScoringSignalsUri(Uri.parse("https://seller.example.test/signals")).build()
        val request = Helpers.m(7L, config)
        println("impression request ${request.adSelectionId} ${request.adSelectionConfig.seller}")
        try {
            Helpers.m("not a reader" as Any)
        } catch (e: ClassCastException) {
            println("cast of a non-reader: ClassCastException")
        }
    }
}

/** An HTTP origin on 127.0.0.1 that answers each request with its request line; returns its port. */
fun serve(): Int {
    val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    thread(isDaemon = true) {
        while (true) server.accept().use {
            val line = it.getInputStream().bufferedReader().readLine()
            it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${line.length}\r\nConnection: close\r\n\r\n$line".toByteArray())
        }
    }
    return server.localPort
}

/** A GET of [url] through the ad blocking proxy that the WebViews use; returns the whole answer. */
fun get(url: String): String {
    val (proxyHost, proxyPort) = ProxyController.getInstance().proxyConfig!!.proxyRules.first().split(':')
    return Socket(proxyHost, proxyPort.toInt()).use {
        it.getOutputStream().write("GET $url HTTP/1.1\r\nHost: ${java.net.URI(url).host}\r\n\r\n".toByteArray())
        it.getInputStream().readBytes().decodeToString()
    }
}
