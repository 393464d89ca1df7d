/*
 * Stand-in for Flutter's FlutterEngine (the host engine is not served): the messenger of its Dart
 * executor and its platform-view registry.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class PlatformViewsController {
        val registry = PlatformViewRegistry()
    }
}
