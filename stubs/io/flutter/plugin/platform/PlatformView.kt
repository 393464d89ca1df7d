/*
 * Stand-in for Flutter's platform views (the host engine is not served): a view for the Flutter
 * UI, the factory that builds it, and the registry that keeps factories by view type, from which
 * the engine, or the Dart side here, creates views.
 */
package io.flutter.plugin.platform

import android.content.Context
import android.view.View

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(createArgsCodec: Any?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null
}
