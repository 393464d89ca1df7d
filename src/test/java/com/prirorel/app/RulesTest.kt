/*
 * The rules, branches and error paths that the jobs rest on, grouped by part.
 */
package com.prirorel.app

import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.webkit.ProxyController
import com.google.android.gms.cast.framework.CastContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val chromecast = "prirorel/chromecast"
    /**
     * The url and mime shared by every load. Each test adds the device "id".
     */
    private val media = mapOf("url" to "http://127.0.0.1/v.mp4", "mime" to "video/mp4")

    /**
     * The device list is set after Host is built and then discover runs, so ids a and b are known
     * before any load.
     */
    private fun castHost() = Host().also {
        System.setProperty("prirorel.cast.devices", "a=Living Room,b=Bedroom")
        it.call(chromecast, "discover")
    }

    @Test
    fun chromecastRefusesUnknownIdsAndASecondLoad() {
        val host = castHost()
        // An id missing from the discovered devices fails with cast_failed.
        assertEquals("cast_failed", host.call(chromecast, "load", media + ("id" to "x")).error)
        // waitMillis = 0 only runs the looper for zero time, so this load is still unanswered when
        // the next call is made.
        val first = host.call(chromecast, "load", media + ("id" to "a"), waitMillis = 0)
        // A second load, made while the first is still unanswered, is refused at once with busy.
        assertEquals("busy", host.call(chromecast, "load", media + ("id" to "b"), waitMillis = 0).error)
        // The refused second load does not disturb the first, which still ends without an error.
        host.await { first.done }
        assertEquals(null, first.error)
    }

    @Test
    fun chromecastClampsVolumeAndReportsOnlyALostLoad() {
        val host = castHost()
        host.call(chromecast, "load", media + ("id" to "a"))
        val session = CastContext.getSharedInstance(host.app).sessionManager.currentCastSession!!
        // 1.4 is clamped to the top of the range, 1.0.
        host.call(chromecast, "volume", mapOf("volume" to 1.4))
        assertEquals(1.0, session.volume, 0.0)
        // Without a "volume" argument, the session volume becomes 0.5.
        host.call(chromecast, "volume", emptyMap<String, Any>())
        assertEquals(0.5, session.volume, 0.0)
        host.call(chromecast, "stop")
        // A stop that Dart asked for ends the session without sending Dart a "disconnected" event.
        assertTrue(host.events(chromecast).none { it.first == "disconnected" })
        host.call(chromecast, "load", media + ("id" to "a"))
        // Device a vanishes from the list while its session plays. Within two seconds,
        // "disconnected" becomes the last event Dart received.
        System.setProperty("prirorel.cast.devices", "b=Bedroom")
        host.run(2000)
        assertEquals("disconnected", host.events(chromecast).last().first)
    }

    @Test
    fun chromecastLoadTimesOutWithoutAReceiver() {
        val host = castHost()
        // An empty device list leaves no receiver to answer the load.
        System.setProperty("prirorel.cast.devices", "")
        // After 19 s of looper clock the load is still open. One more second fails it, so the
        // timeout falls between 19 and 20 s.
        val load = host.call(chromecast, "load", media + ("id" to "a"), waitMillis = 19000)
        assertFalse(load.done)
        host.run(1000)
        assertEquals("cast_failed", load.error)
        // A failed load sends Dart no events, only the error reply.
        assertTrue(host.events(chromecast).isEmpty())
    }

    @Test
    fun displayAcceptsOnlyATvModeOfTheSameSizeAndItsOwner() {
        val phone = Host(modes = "1920x1080@60,1920x1080@50")
        // Without tv, a request is refused even for a mode of the current size.
        assertEquals(false, phone.call("prirorel/display", "request", mapOf("owner" to 1, "mode" to 1)).value)
        val host = Host(tv = true, modes = "3840x2160@60,3840x2160@50,1920x1080@60")
        // Mode 2 is 1920x1080, a different size from the current 3840x2160, so the request is
        // refused.
        assertEquals(false, host.call("prirorel/display", "request", mapOf("owner" to 1, "mode" to 2)).value)
        host.call("prirorel/display", "request", mapOf("owner" to 1, "mode" to 1))
        // Owner 2 never requested a mode, so its restore leaves owner 1's mode 1 in place.
        host.call("prirorel/display", "restore", mapOf("owner" to 2))
        assertEquals(1, host.activity.window.attributes.preferredDisplayModeId)
        // Destroying the activity resets the preferred mode id to 0 without any restore call.
        host.controller.pause().stop().destroy()
        assertEquals(0, host.activity.window.attributes.preferredDisplayModeId)
    }

    /**
     * Maps each Watch Next row to its last playback position, keyed by the first character of its
     * provider id. row() repeats a single letter, so that character names the row.
     */
    private fun Host.watchNext(): Map<String, Long> =
        app.contentResolver.query(TvContractCompat.WatchNextPrograms.CONTENT_URI, null, null, null, null)!!.use {
            // The cursor itself is each element. The sequence ends when moveToNext returns false.
            generateSequence { if (it.moveToNext()) it else null }.associate { row ->
                row.getString(row.getColumnIndex(TvContractCompat.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID)).take(1) to
                    row.getLong(row.getColumnIndex(TvContractCompat.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS))
            }
        }

    @Test
    fun watchNextUpdatesDeletesAndSkipsBadRows() {
        val host = Host(tv = true)
        host.call("prirorel/watch_next", "replace", listOf(row("a", "movie"), row("b", "episode")))
        val bad = listOf(
            row("c", "movie") + ("link" to "https://example.test/play"),
            row("d", "movie") + ("id" to "d".repeat(63)),
            row("e", "movie", position = 0),
        )
        // Only b is valid in this list, so a is deleted, b's position becomes 3000, and none of
        // the bad rows is written.
        host.call("prirorel/watch_next", "replace", listOf(row("b", "episode", position = 3000)) + bad)
        assertEquals(mapOf("b" to 3000L), host.watchNext())
    }

    @Test
    fun watchNextLeavesThePhoneAlone() {
        val host = Host()
        host.call("prirorel/watch_next", "replace", listOf(row("a", "movie")))
        // On a phone, replace writes no rows.
        assertEquals(emptyMap<String, Long>(), host.watchNext())
    }

    @Test
    fun adblockRulesSpareMediaAllowedHostsAndTheSite() {
        val rules = WebAdblockBridge.Rules().apply {
            hosts = setOf("ads.test", "cdn.test")
            media = setOf("video.cdn.test")
            allow = setOf("ok.ads.test")
            site = "site.test"
            enabled = true
        }
        // A subdomain of a listed host is blocked at any depth.
        assertTrue(rules.shouldBlock("x.y.ads.test"))
        // A host in media is spared even though it falls under the listed cdn.test.
        assertFalse(rules.shouldBlock("video.cdn.test"))
        // Subdomains of an allowed host are spared too.
        assertFalse(rules.shouldBlock("a.ok.ads.test"))
        // Matching is by whole labels, so notads.test does not match ads.test.
        assertFalse(rules.shouldBlock("notads.test"))
        rules.hosts = setOf("site.test")
        // The site and its subdomains are spared even when the site itself is listed.
        assertFalse(rules.shouldBlock("www.site.test"))
        rules.enabled = false
        rules.hosts = setOf("ads.test")
        // With enabled false, nothing is blocked, even an exact listed host.
        assertFalse(rules.shouldBlock("ads.test"))
    }

    @Test
    fun adblockProxyAnswersBadRequestsAndDeadOrigins() {
        val host = Host()
        host.call("prirorel/adblock", "configure", mapOf("hosts" to listOf("ads.test"), "enabled" to true))
        // The port is bound and then closed, so nothing listens on it, and forwarding there yields
        // 502.
        val dead = ServerSocket(0).use { it.localPort }
        assertTrue(get("http://127.0.0.1:$dead/").startsWith("HTTP/1.1 502"))
        // Each proxy rule is "host:port". The raw socket talks to the proxy directly.
        val (proxyHost, port) = ProxyController.getInstance().proxyConfig!!.proxyRules.first().split(':')
        Socket(proxyHost, port.toInt()).use {
            it.getOutputStream().write("NONSENSE\r\n\r\n".toByteArray())
            // A request line that cannot be parsed gets 400. readBytes returns only once the proxy
            // closes the connection after answering.
            assertTrue(it.getInputStream().readBytes().decodeToString().startsWith("HTTP/1.1 400"))
        }
    }

    @Test
    fun adblockDocumentStartKeepsAndRemovesScriptsByWebViewId() {
        val host = Host()
        val webView = android.webkit.WebView(host.activity)
        // Registers webView as the WebView that Dart created with id 7, so documentStart can find
        // it by that id.
        io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi.created(host.engine, 7, webView)
        // documentStart replies true and leaves "a()" as the view's only document-start script.
        assertEquals(true, host.call("prirorel/adblock", "documentStart", mapOf("id" to 7, "script" to "a()")).value)
        assertEquals(listOf("a()"), androidx.webkit.WebViewCompat.documentStartScripts(webView))
        // An empty script removes the earlier one and adds none.
        host.call("prirorel/adblock", "documentStart", mapOf("id" to 7, "script" to ""))
        assertEquals(emptyList<String>(), androidx.webkit.WebViewCompat.documentStartScripts(webView))
        // No WebView has id 8, so the call replies false.
        assertEquals(false, host.call("prirorel/adblock", "documentStart", mapOf("id" to 8, "script" to "a()")).value)
    }

    @Test
    fun pushKeepsASalonConversationAndPicksLargeIcons() {
        val host = Host()
        host.screen(on = false)
        host.push("sx" to "1", "kind" to "salon", "sender" to "Ayşe", "tag" to "s", "body" to "Merhaba")
        // A second salon message under the same tag joins the same notification. Its avatar url
        // supplies the large icon.
        host.push("sx" to "1", "kind" to "salon", "sender" to "Ayşe", "tag" to "s", "body" to "Nasılsın", "avatar" to "http://127.0.0.1/a.png")
        val salon = host.notifications().single()
        val style = androidx.core.app.NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(salon.notification)!!
        // The MessagingStyle holds both texts, in the order they were pushed.
        assertEquals(listOf("Merhaba", "Nasılsın"), style.messages.map { it.text.toString() })
        assertNotNull(salon.notification.getLargeIcon())
        host.push("sx" to "1", "kind" to "announcement", "tag" to "n", "body" to "Yeni")
        host.push("sx" to "1", "kind" to "plan", "tag" to "p", "body" to "Yarın")
        val icons = host.notifications().associate { it.tag to (it.notification.getLargeIcon() != null) }
        // Salon and announcement notifications get a large icon; a plan notification gets none.
        assertEquals(mapOf("s" to true, "n" to true, "p" to false), icons)
        // Kind "announcement" gives the category "social".
        assertEquals("social", host.notifications().first { it.tag == "n" }.notification.category)
    }

    @Test
    fun pushHandsOtherMessagesToThePluginAndDropsThemOnScreen() {
        val host = Host()
        // The screen was never set off, so this "sx" message is dropped with no notification.
        host.push("sx" to "1", "tag" to "on-screen", "body" to "x")
        // Without "sx", the message goes to the plugin instead of to a notification.
        host.push("kind" to "plan", "body" to "x")
        assertTrue(host.notifications().isEmpty())
        // Only the message without "sx" is broadcast, with the RemoteMessage under the
        // "notification" extra.
        val sent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).broadcastIntents.single()
        assertEquals("x", sent.getParcelableExtra<com.google.firebase.messaging.RemoteMessage>("notification")!!.data["body"])
    }

    @Test
    fun nativeVideoSurfaceIsSupportedAndReleasedWithItsSurface() {
        assertTrue(nativeVideoSurfaceSupported())
        val host = Host()
        // The view is built directly, without the factory, using view id 5.
        val view = NativeVideoSurface(host.activity, 5, host.dart)
        val listener = (view.getView() as TextureView).surfaceTextureListener!!
        val texture = SurfaceTexture(5)
        listener.onSurfaceTextureAvailable(texture, 16, 9)
        val handle = host.events("prirorel/native_video_surface/5").single().second as Long
        // Destroying the texture sends a second event whose handle is null.
        listener.onSurfaceTextureDestroyed(texture)
        assertEquals(listOf("handle" to handle, "handle" to null), host.events("prirorel/native_video_surface/5"))
        // The handle is also released from MediaKitAndroidHelper.references.
        assertFalse(com.alexmercerind.mediakitandroidhelper.MediaKitAndroidHelper.references.containsKey(handle))
    }
}
