/*
 * Stand-in for androidx.webkit's front of the system WebView: the Chromium WebView that does this
 * work is absent under Robolectric, where the real library reports no feature. Both features that
 * the app uses are supported; the proxy override and the document-start scripts of each WebView
 * are kept here, where they can be read back.
 */
package androidx.webkit

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.util.WeakHashMap
import java.util.concurrent.Executor

object WebViewFeature {
    const val PROXY_OVERRIDE = "PROXY_OVERRIDE"
    const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT"

    @JvmStatic
    fun isFeatureSupported(feature: String): Boolean = feature == PROXY_OVERRIDE || feature == DOCUMENT_START_SCRIPT
}

class ProxyConfig private constructor(val proxyRules: List<String>) {
    class Builder {
        private val rules = mutableListOf<String>()

        fun addProxyRule(proxyUrl: String) = apply { rules += proxyUrl }

        fun build() = ProxyConfig(rules.toList())
    }
}

class ProxyController private constructor() {
    /** The override in force for every WebView of the process; null when there is none. */
    @Volatile var proxyConfig: ProxyConfig? = null
        private set

    // As the WebView's own, a change is applied later, on the main thread, in the order asked.
    fun setProxyOverride(proxyConfig: ProxyConfig, executor: Executor, listener: Runnable) {
        Handler(Looper.getMainLooper()).post { this.proxyConfig = proxyConfig; executor.execute(listener) }
    }

    fun clearProxyOverride(executor: Executor, listener: Runnable) {
        Handler(Looper.getMainLooper()).post { proxyConfig = null; executor.execute(listener) }
    }

    companion object {
        private val instance = ProxyController()

        @JvmStatic
        fun getInstance() = instance
    }
}

fun interface ScriptHandler {
    fun remove()
}

object WebViewCompat {
    private val scripts = WeakHashMap<WebView, MutableList<String>>()

    @JvmStatic
    fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>): ScriptHandler {
        val kept = scripts.getOrPut(webView) { mutableListOf() }
        kept += script
        return ScriptHandler { kept.remove(script) }
    }

    /** The scripts that run at document start in [webView], in the order they were added. */
    fun documentStartScripts(webView: WebView): List<String> = scripts[webView].orEmpty()
}
