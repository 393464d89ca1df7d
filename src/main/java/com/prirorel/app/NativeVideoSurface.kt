/*
 * Reports support by delegating to SurfaceReferences.supported(), and provides the platform view
 * whose Android Surface becomes a media_kit global-reference handle for Dart. The handle goes to
 * Dart as "handle" on the view's own channel; null follows before it is released, when the surface
 * goes away or the view is disposed.
 */
package com.prirorel.app

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

fun nativeVideoSurfaceSupported(): Boolean = SurfaceReferences.supported()

class NativeVideoSurface(
    context: Context,
    viewId: Int,
    messenger: BinaryMessenger,
) : PlatformView, TextureView.SurfaceTextureListener {
    private val channel = MethodChannel(messenger, "prirorel/native_video_surface/$viewId")
    private val view = TextureView(context).also { it.surfaceTextureListener = this }
    private var surface: Surface? = null
    private var handle: Long? = null

    override fun getView(): View = view

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        release()
        val created = Surface(texture).also { surface = it }
        handle = SurfaceReferences.create(created).also { channel.invokeMethod("handle", it) }
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        release()
        return true
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    override fun dispose() {
        view.surfaceTextureListener = null
        release()
    }

    private fun release() {
        handle?.let {
            channel.invokeMethod("handle", null)
            SurfaceReferences.destroy(it)
        }
        handle = null
        surface?.release()
        surface = null
    }
}
