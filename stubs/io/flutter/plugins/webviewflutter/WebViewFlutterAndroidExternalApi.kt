/*
 * Stand-in for the webview_flutter plugin's external API (the plugin is not served): the WebViews
 * that the Dart side created in an engine, by their identifier.
 */
package io.flutter.plugins.webviewflutter

import android.webkit.WebView
import io.flutter.embedding.engine.FlutterEngine
import java.util.WeakHashMap

object WebViewFlutterAndroidExternalApi {
    private val views = WeakHashMap<FlutterEngine, MutableMap<Long, WebView>>()

    /** Records the WebView that the Dart side created under [identifier]. */
    fun created(engine: FlutterEngine, identifier: Long, webView: WebView) {
        views.getOrPut(engine) { HashMap() }[identifier] = webView
    }

    @JvmStatic
    fun getWebView(engine: FlutterEngine, identifier: Long): WebView? = views[engine]?.get(identifier)
}
