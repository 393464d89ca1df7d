/*
 * Stand-in for androidx.mediarouter's MediaRouter and MediaRouteSelector over a simulated network
 * of Chromecast receivers: the Cast route provider of Google Play services and the devices are
 * absent here. The receivers are named by the system property prirorel.cast.devices, as
 * "id=Name,id=Name"; an active scan reads it again, adds and changes the routes found and removes
 * the ones gone. The default route is this device. One router per application; its callbacks run
 * on the main looper.
 */
package androidx.mediarouter.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.WeakHashMap

class MediaRouteSelector internal constructor(internal val categories: Set<String>)

class MediaRouter private constructor() {
    abstract class Callback {
        open fun onRouteAdded(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteChanged(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteRemoved(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteSelected(router: MediaRouter, route: RouteInfo) {}
    }

    class RouteInfo internal constructor(val id: String, val name: String, private val category: String) {
        val isDefault get() = id == DEFAULT_ROUTE
        val isEnabled get() = true

        fun matchesSelector(selector: MediaRouteSelector) = category in selector.categories
    }

    private val handler = Handler(Looper.getMainLooper())
    private val callbacks = mutableListOf<Callback>()
    private val known = linkedMapOf(DEFAULT_ROUTE to RouteInfo(DEFAULT_ROUTE, "This device", CATEGORY_LIVE_VIDEO))

    val routes: List<RouteInfo> get() = known.values.toList()
    var selectedRoute: RouteInfo = known.getValue(DEFAULT_ROUTE)
        private set

    fun addCallback(selector: MediaRouteSelector, callback: Callback, flags: Int) {
        if (callback !in callbacks) callbacks += callback
        if (flags and CALLBACK_FLAG_PERFORM_ACTIVE_SCAN != 0) handler.postDelayed(::scan, SCAN_MILLIS)
    }

    fun removeCallback(callback: Callback) {
        callbacks -= callback
    }

    fun selectRoute(route: RouteInfo) {
        if (route.id == selectedRoute.id) return
        selectedRoute = route
        callbacks.toList().forEach { it.onRouteSelected(this, route) }
    }

    internal fun selectDefault() = selectRoute(known.getValue(DEFAULT_ROUTE))

    /** Whether the receiver of this route answers on the network now. */
    internal fun reachable(id: String) = id in devices()

    private fun scan() {
        val found = devices()
        for (route in routes) {
            if (!route.isDefault && route.id !in found) {
                known.remove(route.id)
                callbacks.toList().forEach { it.onRouteRemoved(this, route) }
            }
        }
        for ((id, name) in found) {
            val route = RouteInfo(id, name, CATEGORY_CAST)
            val old = known.put(id, route)
            callbacks.toList().forEach {
                if (old == null) it.onRouteAdded(this, route) else it.onRouteChanged(this, route)
            }
        }
    }

    companion object {
        const val CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1
        internal const val CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST"
        private const val CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO"
        private const val DEFAULT_ROUTE = "DEFAULT_ROUTE"
        private const val SCAN_MILLIS = 1000L
        private val routers = WeakHashMap<Context, MediaRouter>()

        private fun devices(): Map<String, String> =
            System.getProperty("prirorel.cast.devices").orEmpty().split(',')
                .filter { '=' in it }
                .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

        fun getInstance(context: Context): MediaRouter =
            synchronized(routers) { routers.getOrPut(context.applicationContext) { MediaRouter() } }
    }
}
