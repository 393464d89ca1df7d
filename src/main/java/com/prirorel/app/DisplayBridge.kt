/*
 * Lets Dart read the display's modes and request a preferred mode on TV devices, accepting only
 * modes with the same physical size as the current mode, so only the refresh rate can change. The
 * first accepted request saves the window's preferred mode id, and each request records its owner.
 * restore() puts back the saved id and clears both, but only a matching owner can trigger it
 * through the channel; dispose() always restores.
 */
package com.prirorel.app

import android.content.res.Configuration
import android.view.Display
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Display mode controller for Android TV. Only modes with the current resolution
 * are accepted, and the original mode is kept so that it can be restored.
 */
class DisplayBridge(
    private val activity: FlutterActivity,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, "prirorel/display")
    /**
     * Preferred mode id before the first accepted request; null means there is nothing to restore.
     */
    private var original: Int? = null
    /**
     * Owner id of the latest accepted request; a newer request replaces it.
     */
    private var owner: Int? = null

    /**
     * True when the uiMode type bits equal the television type.
     */
    private val tv: Boolean
        get() = activity.resources.configuration.uiMode and
            Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    private fun display(): Display =
        @Suppress("DEPRECATION")
        (activity.windowManager.defaultDisplay)

    /**
     * Converts the Float refresh rate to Double in the map sent to Dart.
     */
    private fun Display.Mode.toMap() = mapOf(
        "id" to modeId,
        "width" to physicalWidth,
        "height" to physicalHeight,
        "hz" to refreshRate.toDouble(),
    )

    init {
        channel.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "info" -> {
                        val d = display()
                        result.success(
                            mapOf(
                                "tv" to tv,
                                "current" to d.mode.toMap(),
                                "modes" to d.supportedModes.map { it.toMap() },
                            ),
                        )
                    }
                    "request" -> {
                        val id = call.argument<Int>("owner")
                        val mode = call.argument<Int>("mode")
                        val d = display()
                        val target = d.supportedModes.firstOrNull { it.modeId == mode }
                        // A rejected request returns false instead of an error, for example a
                        // 1920x1080 target while the current mode is 3840x2160.
                        if (!tv || id == null || target == null ||
                            activity.isFinishing ||
                            target.physicalWidth != d.mode.physicalWidth ||
                            target.physicalHeight != d.mode.physicalHeight
                        ) {
                            result.success(false)
                            return@setMethodCallHandler
                        }
                        // Only the first original is kept, so repeated requests still restore the
                        // mode from before any of them.
                        if (original == null) {
                            original = activity.window.attributes.preferredDisplayModeId
                        }
                        owner = id
                        // The changed attributes are assigned back to the window so the new
                        // preferred mode takes effect.
                        activity.window.attributes = activity.window.attributes.apply {
                            preferredDisplayModeId = target.modeId
                        }
                        result.success(true)
                    }
                    "restore" -> {
                        // A restore whose owner argument differs from the latest requester leaves
                        // the mode in place but still succeeds.
                        if (owner == call.argument("owner")) restore()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: RuntimeException) {
                // Display errors are reported to Dart instead of crashing.
                result.error("display_unavailable", "Display unavailable", null)
            }
        }
    }

    fun restore() {
        // With no saved original, this only clears the owner.
        original?.let {
            activity.window.attributes =
                activity.window.attributes.apply { preferredDisplayModeId = it }
        }
        original = null
        owner = null
    }

    fun dispose() {
        restore()
        channel.setMethodCallHandler(null)
    }
}
