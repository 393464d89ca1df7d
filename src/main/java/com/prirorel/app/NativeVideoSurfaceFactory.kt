/*
 * Builds a NativeVideoSurface for each platform view, passing the view id and the shared messenger
 * while ignoring the creation arguments.
 */
package com.prirorel.app

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeVideoSurfaceFactory(
    private val messenger: BinaryMessenger,
) : PlatformViewFactory(null) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        NativeVideoSurface(context, viewId, messenger)
}
