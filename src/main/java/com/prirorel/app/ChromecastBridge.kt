/*
 * Connects a Flutter method channel to the Cast framework and MediaRouter, creating the shared
 * CastContext, router and selector on the first channel call. "discover" runs a five-second active
 * scan that fills `routes` and returns each route's id and name. "load" stores a load request plus
 * the pending result and target route, then either loads at once or selects the route and waits
 * for a session listener callback to call load(session), with a 20-second timeout. fail() and
 * lost() clear that shared state (the end of an earlier session keeps a waiting load), and the
 * progress listener sends "position" events only while a load has succeeded.
 */
package com.prirorel.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Chromecast bridge: route discovery, media loading and playback control over a method channel.
 */
class ChromecastBridge(
    private val context: Context,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, "prirorel/chromecast")
    /**
     * Main-looper handler that runs the scan and load timeouts; dispose removes every callback
     * posted on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null until init() runs, and the `!!` uses in the call handler rely on init() having run at
     * the start of every call.
     */
    private var cast: CastContext? = null
    private var router: MediaRouter? = null
    private var selector: MediaRouteSelector? = null
    /**
     * Result of the scan in progress, compared by identity in the delayed task so that a
     * superseded scan's timer does nothing.
     */
    private var scanResult: MethodChannel.Result? = null
    /**
     * Keyed by route id, and "load" looks up its requested id here, so the id must come from
     * routes remembered since the last "discover" cleared the map.
     */
    private val routes = mutableMapOf<String, MediaRouter.RouteInfo>()
    private val callback = object : MediaRouter.Callback() {
        // Added and changed routes both go through remember(), which filters them and overwrites
        // any entry with the same id.
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) = remember(route)
        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) = remember(route)
        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
            routes.remove(route.id)
        }
    }
    // The load request waits here until a session on the expected route is ready.
    private var media: MediaLoadRequestData? = null
    /**
     * Target route id of the waiting load; load(session) fails when the router's selected route
     * differs from it.
     */
    private var expectedRoute: String? = null
    /**
     * Result of the in-flight load; while it is non-null, a new "load" gets a "busy" error.
     */
    private var pending: MethodChannel.Result? = null
    /**
     * Set only after a load succeeds and cleared by stop, dispose and lost(); it gates "position"
     * events and the "disconnected" event.
     */
    private var active = false
    /**
     * Client that the progress listener is attached to, kept so detachProgress() removes it from
     * that same client.
     */
    private var remote: RemoteMediaClient? = null
    /**
     * Fires at the 1000 ms interval given in load(); duration is ignored and only the position
     * goes to Dart.
     */
    private val progress = RemoteMediaClient.ProgressListener {
            position,
            duration,
            ->
        if (active) channel.invokeMethod("position", position)
    }
    private val listener = object : SessionManagerListener<CastSession> {
        // Start and resume both try to load; load() returns at once when no request is waiting.
        override fun onSessionStarted(session: CastSession, id: String) = load(session)
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = load(session)
        override fun onSessionStartFailed(session: CastSession, error: Int) = lost()
        override fun onSessionResumeFailed(session: CastSession, error: Int) = lost()
        // A load still waiting for its session outlives the end of the earlier session.
        override fun onSessionEnded(session: CastSession, error: Int) = lost(media != null)
        // Suspension is treated as a loss, and the session is then ended.
        override fun onSessionSuspended(session: CastSession, reason: Int) {
            lost()
            cast?.sessionManager?.endCurrentSession(true)
        }
        override fun onSessionStarting(session: CastSession) = Unit
        override fun onSessionResuming(session: CastSession, id: String) = Unit
        override fun onSessionEnding(session: CastSession) = Unit
    }

    init {
        channel.setMethodCallHandler { call, result ->
            try {
                init()
                when (call.method) {
                    "discover" -> {
                        // A previous scan's result is completed with an empty list so that its
                        // caller still gets an answer.
                        scanResult?.success(emptyList<Map<String, String>>())
                        scanResult = result
                        routes.clear()
                        // Routes the router already knows are seeded before the callback reports
                        // new ones.
                        router!!.routes.forEach { remember(it) }
                        router!!.addCallback(selector!!, callback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
                        // After 5000 ms the callback is removed and the collected routes are
                        // returned, unless another discover or dispose has replaced or cleared
                        // scanResult.
                        handler.postDelayed({
                            if (scanResult != result) return@postDelayed
                            router?.removeCallback(callback)
                            scanResult = null
                            result.success(
                                routes.values.map {
                                    mapOf(
                                        "id" to it.id,
                                        "name" to it.name,
                                    )
                                },
                            )
                        }, 5000)
                    }
                    "load" -> {
                        if (pending != null) {
                            result.error("busy", "Aktarım sürüyor", null)
                            return@setMethodCallHandler
                        }
                        // An unknown id throws before pending is set, so the catch block answers
                        // with the generic error.
                        val route = routes[call.argument<String>("id")] ?: throw IllegalStateException()
                        // The url and mime arguments are required; a missing one throws through
                        // `!!`.
                        val stream = MediaInfo.Builder(call.argument<String>("url")!!)
                            .setContentType(call.argument<String>("mime")!!)
                            .setStreamType(
                                if (call.argument<Boolean>("live") == true) {
                                    MediaInfo.STREAM_TYPE_LIVE
                                } else {
                                    MediaInfo.STREAM_TYPE_BUFFERED
                                },
                            ).build()
                        media = MediaLoadRequestData.Builder()
                            .setMediaInfo(stream)
                            .setAutoplay(true)
                            .setCurrentTime(
                                call.argument<Number>("position")?.toLong() ?: 0,
                            ).build()
                        // Pending state is set before selecting the route because the session
                        // callbacks call load(session), which reads it.
                        pending = result
                        expectedRoute = route.id
                        val session = cast!!.sessionManager.currentCastSession
                        // If the route is already selected with a connected session, the load runs
                        // directly; otherwise selecting the route waits for a session start or
                        // resume callback to trigger it.
                        if (
                            router!!.selectedRoute.id == route.id &&
                            session != null && session.isConnected
                        ) {
                            load(session)
                        } else {
                            router!!.selectRoute(route)
                        }
                        // After 20 s the load fails only if this same result is still pending; a
                        // completed or newer load is left alone.
                        handler.postDelayed({
                            if (pending === result) {
                                fail()
                                cast?.sessionManager?.endCurrentSession(true)
                            }
                        }, 20000)
                    }
                    "play", "pause" -> {
                        // Without a current session or media client this throws; the command's
                        // outcome is reported from its result callback status.
                        val media = cast!!.sessionManager.currentCastSession?.remoteMediaClient
                            ?: throw IllegalStateException()
                        (if (call.method == "pause") media.pause() else media.play())
                            .setResultCallback {
                                if (it.status.isSuccess) {
                                    result.success(null)
                                } else {
                                    result.error(
                                        "cast_failed",
                                        "Chromecast komutu başarısız",
                                        null,
                                    )
                                }
                            }
                    }
                    "volume" -> {
                        val session = cast!!.sessionManager.currentCastSession
                            ?: throw IllegalStateException()
                        // Clamped to 0..1 with 0.5 as the default, so 1.4 becomes 1.0.
                        session.volume = (call.argument<Double>("volume") ?: 0.5).coerceIn(0.0, 1.0)
                        result.success(null)
                    }
                    "stop" -> {
                        // Cleared before ending the session so that the lost() call from the
                        // resulting session callbacks sends no "disconnected" event.
                        active = false
                        detachProgress()
                        fail()
                        cast!!.sessionManager.endCurrentSession(true)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // When the failing call is the pending load, fail() answers it, so the result is
                // answered exactly once.
                if (pending === result) {
                    fail()
                } else {
                    result.error(
                        "cast_failed",
                        "Chromecast kullanılamıyor",
                        null,
                    )
                }
            }
        }
    }

    private fun detachProgress() {
        remote?.removeProgressListener(progress)
        remote = null
    }

    private fun remember(route: MediaRouter.RouteInfo) {
        // Before init() the selector is null and nothing is stored; default and disabled routes
        // are always skipped.
        if (!route.isDefault && route.isEnabled && route.matchesSelector(selector ?: return)) {
            routes[route.id] = route
        }
    }

    /**
     * Drops the waiting request and answers any pending load with an error; with nothing pending
     * it only clears fields.
     */
    private fun fail() {
        media = null
        expectedRoute = null
        pending?.error("cast_failed", "Chromecast işlemi başarısız", null)
        pending = null
    }

    /**
     * Common path for session failure, end and suspension; "disconnected" is sent only if a load
     * had succeeded. A [waiting] load is kept for the session that it waits for.
     */
    private fun lost(waiting: Boolean = false) {
        detachProgress()
        if (!waiting) fail()
        if (active) {
            active = false
            channel.invokeMethod("disconnected", null)
        }
    }

    private fun init() {
        // Runs its setup once, so the session listener is registered a single time.
        if (cast != null) return
        cast = CastContext.getSharedInstance(context)
        router = MediaRouter.getInstance(context)
        // Route discovery uses the Cast SDK's merged selector.
        selector = cast!!.mergedSelector
        cast!!.sessionManager.addSessionManagerListener(listener, CastSession::class.java)
    }

    private fun load(session: CastSession) {
        val request = media ?: return
        // A session on a different route than the requested one fails the load rather than casting
        // elsewhere.
        if (router?.selectedRoute?.id != expectedRoute) {
            fail()
            return
        }
        // Cleared before loading so that a second start or resume callback does not send the same
        // request again.
        media = null
        val client = session.remoteMediaClient ?: run {
            fail()
            return
        }
        // Captures the load being served, so a result that arrives after a timeout or a newer load
        // is ignored.
        val attempt = pending
        detachProgress()
        remote = client
        client.addProgressListener(progress, 1000)
        client.load(request).setResultCallback {
            if (pending == null || pending !== attempt) return@setResultCallback
            if (it.status.isSuccess) {
                active = true
                expectedRoute = null
                pending?.success(null)
                pending = null
            } else {
                fail()
                cast?.sessionManager?.endCurrentSession(true)
            }
        }
    }

    fun dispose() {
        // Pending timers are removed first so no scan or load timeout fires after disposal, and
        // any open scan is answered with an empty list.
        handler.removeCallbacksAndMessages(null)
        router?.removeCallback(callback)
        scanResult?.success(emptyList<Map<String, String>>())
        scanResult = null
        active = false
        detachProgress()
        fail()
        // The listener is removed before the session is ended, so ending it triggers no lost()
        // callback here.
        cast?.sessionManager?.removeSessionManagerListener(
            listener,
            CastSession::class.java,
        )
        cast?.sessionManager?.endCurrentSession(true)
        channel.setMethodCallHandler(null)
    }
}
