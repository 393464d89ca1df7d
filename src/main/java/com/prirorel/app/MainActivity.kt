/*
 * The Flutter host activity. When the engine is configured it joins each native bridge to the
 * engine's messenger, and the native video surface factory to its platform-view registry where
 * that surface is supported; when the engine is cleaned up it disposes the bridges.
 */
package com.prirorel.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var chromecast: ChromecastBridge? = null
    private var display: DisplayBridge? = null
    private var watchNext: WatchNext? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        chromecast = ChromecastBridge(applicationContext, messenger)
        display = DisplayBridge(this, messenger)
        watchNext = WatchNext(applicationContext, messenger)
        WebAdblockBridge(flutterEngine).register()
        if (nativeVideoSurfaceSupported()) {
            flutterEngine.platformViewsController.registry
                .registerViewFactory(NATIVE_VIDEO_SURFACE, NativeVideoSurfaceFactory(messenger))
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        chromecast?.dispose()
        display?.dispose()
        watchNext?.dispose()
        chromecast = null
        display = null
        watchNext = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    companion object {
        const val NATIVE_VIDEO_SURFACE = "prirorel/native_video_surface"
    }
}
