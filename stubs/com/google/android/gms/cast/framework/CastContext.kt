/*
 * Stand-in for the Cast framework's CastContext, SessionManager and CastSession: the real ones
 * need Google Play services and a Chromecast on the network, absent here. Sessions run against
 * the simulated receivers of the MediaRouter stand-in: selecting a receiver's route connects to it
 * when it answers (a receiver that is gone leaves the connection pending), a connected session
 * ends with a network error once its receiver no longer answers, and selecting another route or
 * endCurrentSession ends it. Listeners are called on the main looper.
 */
package com.google.android.gms.cast.framework

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.util.WeakHashMap

/**
 * One CastContext per application context owns a SessionManager that follows route selection on
 * the shared MediaRouter; each session connects after a delay only if still current, then chained
 * heartbeats poll its receiver.
 */
class CastContext private constructor(context: Context) {
    val mergedSelector = MediaRouteSelector(setOf(MediaRouter.CATEGORY_CAST))
    val sessionManager = SessionManager(MediaRouter.getInstance(context), mergedSelector)

    companion object {
        private val contexts = WeakHashMap<Context, CastContext>()

        fun getSharedInstance(context: Context): CastContext =
            synchronized(contexts) { contexts.getOrPut(context.applicationContext) { CastContext(context) } }
    }
}

interface SessionManagerListener<T> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, error: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, error: Int)
    fun onSessionSuspended(session: T, reason: Int)
}

class CastSession internal constructor(internal val routeId: String) {
    var isConnected = false
        private set
    var volume = 1.0
    private val client = RemoteMediaClient()
    val remoteMediaClient: RemoteMediaClient? get() = client.takeIf { isConnected }

    internal fun connect() {
        isConnected = true
    }

    internal fun disconnect() {
        isConnected = false
        client.release()
    }
}

class SessionManager internal constructor(private val router: MediaRouter, selector: MediaRouteSelector) {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<SessionManagerListener<CastSession>>()
    var currentCastSession: CastSession? = null
        private set

    init {
        router.addCallback(
            selector,
            object : MediaRouter.Callback() {
                override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo) = start(route)
            },
            0,
        )
    }

    /**
     * sessionClass is ignored in this stub; the Cast framework calls the listener only for
     * sessions of that class.
     */
    fun addSessionManagerListener(listener: SessionManagerListener<CastSession>, sessionClass: Class<CastSession>) {
        if (listener !in listeners) listeners += listener
    }

    fun removeSessionManagerListener(listener: SessionManagerListener<CastSession>, sessionClass: Class<CastSession>) {
        listeners -= listener
    }

    /**
     * stopCasting is ignored in this stub; in the Cast framework it chooses whether the receiver
     * application is stopped too.
     */
    fun endCurrentSession(stopCasting: Boolean) {
        end(0)
        router.selectDefault()
    }

    private fun start(route: MediaRouter.RouteInfo) {
        end(0)
        if (route.isDefault) return
        val session = CastSession(route.id)
        currentCastSession = session
        listeners.toList().forEach { it.onSessionStarting(session) }
        handler.postDelayed({
            if (currentCastSession === session && router.reachable(route.id)) {
                session.connect()
                listeners.toList().forEach { it.onSessionStarted(session, "${route.id}-${session.hashCode()}") }
                handler.postDelayed({ heartbeat(session) }, HEARTBEAT_MILLIS)
            }
        }, CONNECT_MILLIS)
    }

    private fun heartbeat(session: CastSession) {
        if (currentCastSession !== session) return
        if (router.reachable(session.routeId)) {
            handler.postDelayed({ heartbeat(session) }, HEARTBEAT_MILLIS)
        } else {
            end(NETWORK_ERROR)
            router.selectDefault()
        }
    }

    private fun end(error: Int) {
        val session = currentCastSession ?: return
        listeners.toList().forEach { it.onSessionEnding(session) }
        currentCastSession = null
        session.disconnect()
        listeners.toList().forEach { it.onSessionEnded(session, error) }
    }

    private companion object {
        const val CONNECT_MILLIS = 300L
        const val HEARTBEAT_MILLIS = 1000L
        const val NETWORK_ERROR = 7
    }
}
