/*
 * One short test a job, each through MainActivity as the app joins it, with Robolectric as host.
 */
package com.prirorel.app

import android.adservices.adselection.AdSelectionConfig
import android.adservices.common.AdSelectionSignals
import android.adservices.common.AdTechIdentifier
import android.graphics.SurfaceTexture
import android.media.MediaParser
import android.media.MediaRoute2Info
import android.net.Uri
import android.view.TextureView
import androidx.preference.`PreferenceCategory$$ExternalSyntheticApiModelOutline0` as Helpers
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.webkit.ProxyController
import com.alexmercerind.mediakitandroidhelper.MediaKitAndroidHelper
import com.google.android.gms.cast.framework.CastContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test builds its own Host, so MainActivity, its engine and every bridge start fresh for that
 * test.
 */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Test
    fun chromecastDiscoversLoadsAndControls() {
        // The bridge takes its devices from this property as comma-separated "id=name" pairs, and
        // discover answers with them in the same order.
        System.setProperty("prirorel.cast.devices", "a=Living Room,b=Bedroom")
        val host = Host()
        val chromecast = "prirorel/chromecast"
        // discover replies with one id/name map per device, in the order the property lists them.
        assertEquals(listOf(mapOf("id" to "a", "name" to "Living Room"), mapOf("id" to "b", "name" to "Bedroom")), host.call(chromecast, "discover").value)
        // A successful load replies with a null value, so the reply prints as "success null".
        // Host.call runs the app until that reply arrives.
        assertEquals("success null", host.call(chromecast, "load", mapOf("id" to "a", "url" to "http://127.0.0.1/v.mp4", "mime" to "video/mp4")).toString())
        // Two seconds of looper clock give the bridge time to send Dart at least one "position"
        // event for the loaded media.
        host.run(2000)
        assertTrue(host.events(chromecast).any { it.first == "position" })
        // The load leaves a current cast session. The pause and volume calls below act on that
        // session.
        val session = CastContext.getSharedInstance(host.app).sessionManager.currentCastSession!!
        host.call(chromecast, "pause")
        assertEquals(false, session.remoteMediaClient!!.isPlaying)
        host.call(chromecast, "volume", mapOf("volume" to 0.25))
        // The volume is a fraction. 0.25 lies within range and reaches the session unchanged.
        assertEquals(0.25, session.volume, 0.0)
        // Switching devices: the end of the session on "a" leaves the load for "b" waiting.
        assertEquals("success null", host.call(chromecast, "load", mapOf("id" to "b", "url" to "http://127.0.0.1/v.mp4", "mime" to "video/mp4")).toString())
        // After stop, no cast session is current any more.
        host.call(chromecast, "stop")
        assertEquals(null, CastContext.getSharedInstance(host.app).sessionManager.currentCastSession)
    }

    @Test
    fun displayRequestsAndRestoresAMode() {
        // Mode ids are list indexes: 0 is 3840x2160@60, which is current, and 1 is 3840x2160@50.
        val host = Host(tv = true, modes = "3840x2160@60,3840x2160@50")
        val info = host.call("prirorel/display", "info").value as Map<*, *>
        // info lists both supported modes.
        assertEquals(2, (info["modes"] as List<*>).size)
        // Mode 1 has the current size and only a different rate. The request replies true and sets
        // the window's preferred mode id to 1.
        assertEquals(true, host.call("prirorel/display", "request", mapOf("owner" to 1, "mode" to 1)).value)
        assertEquals(1, host.activity.window.attributes.preferredDisplayModeId)
        // A restore by the same owner, 1, puts the preferred mode id back to 0.
        host.call("prirorel/display", "restore", mapOf("owner" to 1))
        assertEquals(0, host.activity.window.attributes.preferredDisplayModeId)
    }

    @Test
    fun watchNextWritesTheRows() {
        // tv = true is needed because replace writes no rows on a phone (see RulesTest).
        val host = Host(tv = true)
        // row("a", "movie") sends an id of 64 'a's with a "movie" link, a position of 1000 and a
        // duration of 5000.
        host.call("prirorel/watch_next", "replace", listOf(row("a", "movie")))
        host.app.contentResolver.query(TvContractCompat.WatchNextPrograms.CONTENT_URI, null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            // A "movie" row is written under this title.
            assertEquals("Filme devam et", it.getString(it.getColumnIndex(TvContractCompat.WatchNextPrograms.COLUMN_TITLE)))
        }
    }

    @Test
    fun adblockProxyBlocksAndForwards() {
        val host = Host()
        // The origin answers each request with the request line it received. Its port is used for
        // the forwarded request below.
        val origin = serve()
        // configure replies true and installs a WebView proxy override with a single rule pointing
        // at a port on 127.0.0.1.
        assertEquals(true, host.call("prirorel/adblock", "configure", mapOf("hosts" to listOf("ads.example.test"), "enabled" to true)).value)
        assertTrue(ProxyController.getInstance().proxyConfig!!.proxyRules.single().startsWith("127.0.0.1:"))
        // A listed host gets 403 from the proxy itself and is not forwarded.
        assertTrue(get("http://ads.example.test/x").startsWith("HTTP/1.1 403"))
        // The origin's body is the request line it saw. The answer ends with "GET /page HTTP/1.1",
        // so the proxy forwards only the path, not the whole URL.
        assertTrue(get("http://127.0.0.1:$origin/page").endsWith("GET /page HTTP/1.1"))
        // stats counts only the single request to the listed host as blocked.
        assertEquals(1, (host.call("prirorel/adblock", "stats").value as Map<*, *>)["blocked"])
        // stop removes the override, so proxyConfig reads null.
        host.call("prirorel/adblock", "stop")
        assertEquals(null, ProxyController.getInstance().proxyConfig)
        // Disabled while the enable still waits for its override: no override is left on a stopped proxy.
        host.dart.call("prirorel/adblock", "configure", mapOf("hosts" to listOf("ads.example.test"), "enabled" to true))
        // The enable above went out through dart.call without running the looper, so it is still
        // unanswered when this disable is handled.
        host.call("prirorel/adblock", "configure", mapOf("enabled" to false))
        assertEquals(null, ProxyController.getInstance().proxyConfig)
        // stats reports false under "proxy" once the proxy has stopped.
        assertEquals(false, (host.call("prirorel/adblock", "stats").value as Map<*, *>)["proxy"])
    }

    @Test
    fun pushPostsItsOwnNotification() {
        val host = Host()
        // The app is off screen here. On screen, the same message posts no notification (see
        // RulesTest).
        host.screen(on = false)
        // Messages that carry "sx" are handled by the app's service. The tag becomes the
        // notification's tag.
        host.push("sx" to "1", "kind" to "plan", "tag" to "plan-1", "title" to "Plan", "body" to "Yarın")
        val posted = host.notifications().single()
        assertEquals("plan-1", posted.tag)
        // Kind "plan" gives the category "event".
        assertEquals("event", posted.notification.category)
    }

    @Test
    fun nativeVideoViewHandsItsSurfaceToDart() {
        val host = Host()
        // MainActivity registered this factory under NATIVE_VIDEO_SURFACE. View id 3 also names
        // the view's event channel.
        val view = host.engine.platformViewsController.registry.factories.getValue(MainActivity.NATIVE_VIDEO_SURFACE).create(host.activity, 3, null)
        (view.getView() as TextureView).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(3), 16, 9)
        // Once its texture is available, the view sends exactly one event on
        // "prirorel/native_video_surface/3", carrying a Long handle.
        val handle = host.events("prirorel/native_video_surface/3").single().second as Long
        // The handle stays a key of MediaKitAndroidHelper.references while the view lives.
        assertTrue(MediaKitAndroidHelper.references.containsKey(handle))
        // Disposing the view removes the handle from the references.
        view.dispose()
        assertTrue(!MediaKitAndroidHelper.references.containsKey(handle))
    }

    @Test
    fun syntheticHelpersForwardToThePlatform() {
        val bytes = "hello".toByteArray()
        // The fake reader always returns the full requested length and copies from the start of
        // bytes, so it only serves reads of at most five bytes.
        val reader = Helpers.m(object : MediaParser.InputReader {
            override fun read(buffer: ByteArray, offset: Int, length: Int) = length.also { System.arraycopy(bytes, 0, buffer, offset, it) }
            override fun getPosition() = 0L
            override fun getLength() = bytes.size.toLong()
        } as Any)
        val buffer = ByteArray(7)
        // Five bytes written at offset 2 of a seven-byte buffer fill indexes 2 to 6.
        assertEquals(5, Helpers.m(reader, buffer, 2, 5))
        assertEquals("hello", String(buffer, 2, 5))
        // A plain String given where a reader object is expected must end in ClassCastException.
        assertThrows(ClassCastException::class.java) { Helpers.m("text" as Any) }
        // The built route keeps the one feature added to it.
        val route = Helpers.m("r", "Room" as CharSequence).addFeature(MediaRoute2Info.FEATURE_LIVE_VIDEO).build()
        assertEquals(listOf(MediaRoute2Info.FEATURE_LIVE_VIDEO), route.features)
        val session = Helpers.m("s", "com.prirorel.app").addSelectedRoute("r").build()
        // The copy built from the session keeps its selected route "r".
        assertEquals(listOf("r"), Helpers.m(session).build().selectedRoutes)
        val seller = AdTechIdentifier.fromString("seller.test")
        val config = AdSelectionConfig.Builder().setSeller(seller).setDecisionLogicUri(Uri.parse("https://seller.test/l"))
            .setCustomAudienceBuyers(listOf(seller)).setAdSelectionSignals(AdSelectionSignals.EMPTY).setSellerSignals(AdSelectionSignals.EMPTY)
            .setPerBuyerSignals(emptyMap()).setTrustedScoringSignalsUri(Uri.parse("https://seller.test/s")).build()
        // The request carries the id 7 given with the config.
        assertEquals(7L, Helpers.m(7L, config).adSelectionId)
    }
}

/** A valid Watch Next row of Dart's, with [id] repeated to 64 hex digits. */
fun row(id: String, kind: String, position: Int = 1000) = mapOf(
    "id" to id.repeat(64), "link" to "prirorel://play?source=s&profile=p&kind=$kind&id=x",
    "position" to position, "duration" to 5000, "episode" to (kind == "episode"), "updated" to 1,
)
