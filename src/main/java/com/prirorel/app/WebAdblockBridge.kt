/*
 * Blocks ads while sites are viewed in a Flutter WebView, controlled over a method channel from
 * Dart. A "configure" call replaces the host rules and then either starts a loopback HTTP proxy
 * and points the WebView at it through a proxy override, or clears the override and stops the
 * proxy. Proxy pool threads read the same Rules object that the channel handler writes, which is
 * why its fields are volatile or atomic. For each connection, Rules.shouldBlock decides between
 * refusing with a status code and relaying bytes both ways. Separately, "documentStart" attaches
 * one document-start script to each WebView id, replacing any earlier one.
 */
package com.prirorel.app

import android.util.Log
import android.webkit.WebView
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Site web izlemesinde reklam engelleme.
 *
 * Katmanlar:
 *  1) WebView'a `ProxyController` ile uygulanan yerel bir HTTP proxy (`127.0.0.1:PORT`).
 *     Engelli host'lara giden istekler 403 ile reddedilir, diğerleri üst sunucuya aktarılır.
 *  2) `DOCUMENT_START_SCRIPT` — sayfa betiklerinden önce çalışan betik.
 */
internal class WebAdblockBridge(private val engine: FlutterEngine) {
    /**
     * One Rules instance lives for the bridge's lifetime and is handed to every proxy, so a later
     * "configure" changes what is blocked without restarting the server.
     */
    private val rules = Rules()
    // WebView kimliğine göre eklenmiş DOCUMENT_START_SCRIPT işleyicileri.
    private val scripts = HashMap<Long, ScriptHandler>()
    /**
     * proxy can be non-null while proxyApplied is still false, because proxyApplied is set only
     * inside the setProxyOverride callback.
     */
    private var proxy: AdblockProxy? = null
    private var proxyApplied = false

    fun register() {
        // register must run before Dart calls the channel. Any Throwable from handle is logged by
        // its class name only and answered with false.
        MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler { call, result ->
            try {
                handle(call, result)
            } catch (t: Throwable) {
                // Köprüdeki hata Flutter tarafına false olarak döner.
                Log.w(TAG, "adblock call ${call.method} failed: ${t.javaClass.simpleName}")
                result.success(false)
            }
        }
    }

    /**
     * Each branch must answer result exactly once, including early returns, because the channel
     * expects a single reply.
     */
    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "support" -> result.success(
                mapOf(
                    "proxy" to WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE),
                    "documentStart" to WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT),
                ),
            )
            "configure" -> {
                // A list that is absent keeps the previous set. For example, sending only "hosts"
                // leaves media and allow as they were.
                call.argument<List<String>>("hosts")?.let { rules.hosts = it.toHashSet() }
                call.argument<List<String>>("media")?.let { rules.media = it.toHashSet() }
                call.argument<List<String>>("allow")?.let { rules.allow = it.toHashSet() }
                // site is lowercased so it compares equal to normalized hosts in shouldBlock.
                call.argument<String>("site")?.let { rules.site = it.lowercase() }
                // Unlike the sets, a missing or non-true "enabled" turns blocking off.
                rules.enabled = call.argument<Boolean>("enabled") == true
                // The proxy runs only with blocking on and at least one host. For example,
                // enabled=true with an empty hosts list stops the proxy.
                if (rules.enabled && rules.hosts.isNotEmpty()) startProxy(result) else stopProxy(result)
            }
            "stop" -> stopProxy(result)
            "stats" -> result.success(
                mapOf("blocked" to rules.blocked.get(), "top" to rules.topHosts(10), "proxy" to proxyApplied),
            )

            // Sayfa betiklerinden önce çalışacak betiği WebView'a bağlar.
            "documentStart" -> {
                // Number is accepted so the id works whether the channel delivers an Int or a
                // Long. A missing id answers false.
                val id = (call.argument<Number>("id") ?: run { result.success(false); return }).toLong()
                // The old script is removed first, so it is gone even when the new one is rejected
                // below.
                scripts.remove(id)?.remove() // önceki betiği kaldır
                val js = call.argument<String>("script")
                if (js.isNullOrEmpty()) { result.success(true); return } // boş betik: yalnızca kaldırma
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    result.success(false); return
                }
                // A null WebView means no live WebView is registered under that id, and the call
                // answers false.
                val wv = WebViewFlutterAndroidExternalApi.getWebView(engine, id)
                if (wv == null) { result.success(false); return }
                // The "*" origin rule lets the script run on pages from every origin.
                scripts[id] = WebViewCompat.addDocumentStartJavaScript(wv, js, setOf("*"))
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /** Yerel proxy'yi başlatır ve WebView proxy override'ını uygular. */
    private fun startProxy(result: MethodChannel.Result) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            result.success(false); return
        }
        // An applied override short-circuits. If an earlier start is still waiting for its
        // callback, execution falls through and start() returns the already-open port.
        if (proxyApplied && proxy != null) { result.success(true); return }
        val p = proxy ?: AdblockProxy(rules).also { proxy = it }
        // On a start failure such as a bind error, proxy is cleared so the next call builds a
        // fresh instance.
        val port = try { p.start() } catch (t: Throwable) {
            Log.w(TAG, "proxy start failed: ${t.javaClass.simpleName}")
            proxy = null
            result.success(false); return
        }
        // The rule has no bypass entries, so all WebView traffic goes through the loopback port.
        val cfg = ProxyConfig.Builder().addProxyRule("127.0.0.1:$port").build()
        // Sonuç, override uygulandıktan sonra döner.
        ProxyController.getInstance().setProxyOverride(cfg, { it.run() }) {
            proxyApplied = true
            result.success(true)
        }
    }

    private fun stopProxy(result: MethodChannel.Result) {
        // The proxy is captured before the asynchronous clear, so the callback stops the instance
        // that existed when stop was requested.
        val p = proxy
        if (!proxyApplied && p == null) {
            // Override yok ve beklenmiyor: yalnızca yanıtla.
            result.success(true); return
        }
        // Sunucuyu yalnızca override kaldırıldıktan sonra durdur; bekleyen override da böyle kaldırılır.
        ProxyController.getInstance().clearProxyOverride({ it.run() }) {
            proxyApplied = false
            // Nulling proxy makes the next start create a new server on a new ephemeral port.
            p?.stop(); proxy = null
            result.success(true)
        }
    }

    /** Reklam-host kurallarını uygulayan local HTTP proxy. Yalnız `localhost` dinler. */
    private class AdblockProxy(private val rules: Rules) {
        private var server: ServerSocket? = null
        /**
         * Threads are created on demand: one for the accept loop, one per connection, and one more
         * per connection for the upload direction. They are daemon threads so they do not keep the
         * process alive.
         */
        private val pool = Executors.newCachedThreadPool { r ->
            Thread(r, "prirorel-adblock").apply { isDaemon = true }
        }

        fun start(): Int {
            // While the server is open, start is idempotent and returns the same port.
            server?.let { if (!it.isClosed) return it.localPort }
            val ss = ServerSocket(0, 64, InetAddress.getByName("127.0.0.1"))
            server = ss
            pool.execute {
                // stop() closes the socket, which makes accept throw and ends this loop.
                while (!ss.isClosed) {
                    val c = try { ss.accept() } catch (t: Throwable) { return@execute }
                    pool.execute { serve(c) }
                }
            }
            return ss.localPort
        }

        /**
         * Only the listening socket is closed, so connections already being relayed run until
         * their pipes end.
         */
        fun stop() {
            try { server?.close() } catch (_: Throwable) {}
            server = null
        }

        /** İstek başlığını boş satıra (CRLF CRLF) kadar okur; akış biterse veya 32 KB aşılırsa null. */
        private fun readHead(input: InputStream): ByteArray? {
            val buf = ByteArrayOutputStream()
            var matched = 0 // CRLF CRLF dizisinde eşleşen bayt sayısı
            // Past 32768 bytes the head is abandoned, and serve returns without a reply.
            while (buf.size() < 32768) {
                val b = input.read()
                if (b < 0) return null
                buf.write(b)
                matched = when {
                    // For "GET / HTTP/1.1\r\nHost: a\r\n\r\n", the first CRLF moves matched to 2,
                    // the letter H resets it to 0, and the final CRLF CRLF steps it through 1, 2,
                    // 3, 4.
                    b == '\r'.code && (matched == 0 || matched == 2) -> matched + 1
                    b == '\n'.code && (matched == 1 || matched == 3) -> matched + 1
                    else -> 0
                }
                if (matched == 4) return buf.toByteArray()
            }
            return null
        }

        /**
         * Write errors are ignored because the caller closes the connection right after.
         */
        private fun refuse(out: OutputStream, code: String) {
            try {
                val body = "HTTP/1.1 $code\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                out.write(body.toByteArray())
                out.flush()
            } catch (_: Throwable) {}
        }

        /** Tek bir istemci bağlantısını baştan sona işler; hatada bağlantı sessizce kapanır. */
        private fun serve(client: Socket) {
            // upstream is declared outside the try so the finally block can close it on every
            // path.
            var upstream: Socket? = null
            try {
                // The 20-second timeout covers only reading the request head and is raised for the
                // relay phase.
                client.soTimeout = 20_000
                client.tcpNoDelay = true
                val cin = client.getInputStream()
                val cout = client.getOutputStream()
                val head = readHead(cin) ?: return
                // ISO_8859_1 maps each byte to one char, so header bytes survive unchanged when
                // re-encoded during the rewrite.
                val lines = String(head, Charsets.ISO_8859_1).split("\r\n")
                val req = lines[0].split(" ")
                // A request line with fewer than three space-separated parts gets 400.
                if (req.size < 3) { refuse(cout, "400 Bad Request"); return }
                val method = req[0]
                val target = req[1]

                val host: String
                val port: Int
                if (method.equals("CONNECT", true)) {
                    // HTTPS: hedef host:port biçimindedir, bağlantı tünel olarak aktarılır.
                    val sepIdx = target.lastIndexOf(':')
                    // "a.com:8443" gives host a.com and port 8443. "[::1]:443" splits at the last
                    // colon and trims the brackets to ::1. With no colon or a non-numeric port,
                    // the port is 443.
                    host = if (sepIdx > 0) target.substring(0, sepIdx).trim('[', ']') else target
                    port = if (sepIdx > 0) target.substring(sepIdx + 1).toIntOrNull() ?: 443 else 443
                    // The block check comes before the socket connect, so a blocked host is never
                    // contacted.
                    if (rules.shouldBlock(host)) { refuse(cout, "403 Forbidden"); return }
                    upstream = Socket()
                    try {
                        upstream.connect(InetSocketAddress(host, port), 10_000)
                    } catch (t: Throwable) { refuse(cout, "502 Bad Gateway"); return }
                    // After this reply the client runs TLS through the tunnel. The proxy sees only
                    // encrypted bytes, so HTTPS blocking works per host only.
                    cout.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
                    cout.flush()
                } else {
                    // Düz HTTP: hedef mutlak URL biçiminde gelir.
                    val uri = try { URI(target) } catch (_: Throwable) {
                        refuse(cout, "400 Bad Request"); return
                    }
                    // A URI without a host, such as a bare "/path", gets 400.
                    host = uri.host ?: run { refuse(cout, "400 Bad Request"); return }
                    // URI.port is -1 when absent, so the port defaults to 80.
                    port = if (uri.port > 0) uri.port else 80
                    if (rules.shouldBlock(host)) { refuse(cout, "403 Forbidden"); return }
                    upstream = Socket()
                    try {
                        upstream.connect(InetSocketAddress(host, port), 10_000)
                    } catch (t: Throwable) { refuse(cout, "502 Bad Gateway"); return }
                    // absolute-form isteği origin-form'a çevir; bağlantı ve proxy başlıkları atılır.
                    val path = (uri.rawPath?.ifEmpty { "/" } ?: "/") + (uri.rawQuery?.let { "?$it" } ?: "")
                    // The client's HTTP version from the request line is kept.
                    val rebuilt = StringBuilder("$method $path ${req[2]}\r\n")
                    for (i in 1 until lines.size) {
                        val l = lines[i]
                        // This skips the trailing empty strings that split leaves after the final
                        // CRLF CRLF.
                        if (l.isEmpty()) continue
                        val name = l.substringBefore(':').lowercase()
                        if (name == "connection" || name == "proxy-connection" || name == "proxy-authorization") continue
                        rebuilt.append(l).append("\r\n")
                    }
                    // Forcing close keeps one request per upstream connection, so the relay ends
                    // when the server closes.
                    rebuilt.append("Connection: close\r\n\r\n")
                    upstream.getOutputStream().write(rebuilt.toString().toByteArray(Charsets.ISO_8859_1))
                    upstream.getOutputStream().flush()
                }

                val up = upstream
                // Timeouts are raised to five minutes for long downloads and idle tunnels.
                client.soTimeout = 300_000
                up.soTimeout = 300_000
                up.tcpNoDelay = true
                // Upload runs on a pool thread and download on this thread. When either source
                // ends, its pipe half-closes the other socket.
                val t1 = pool.submit { pipe(cin, up.getOutputStream(), up) }
                pipe(up.getInputStream(), cout, client)
                // Waiting for the upload side keeps finally from closing sockets it is still
                // writing to.
                try { t1.get() } catch (_: Throwable) {}
            } catch (_: Throwable) {
            } finally {
                try { upstream?.close() } catch (_: Throwable) {}
                try { client.close() } catch (_: Throwable) {}
            }
        }

        /**
         * Every chunk is flushed so interactive traffic is not held in a buffer. On EOF or any
         * error, only the destination's output is shut down.
         */
        private fun pipe(from: InputStream, to: OutputStream, toSocket: Socket) {
            val buf = ByteArray(16384)
            try {
                while (true) {
                    val n = from.read(buf)
                    if (n < 0) break
                    to.write(buf, 0, n)
                    to.flush()
                }
            } catch (_: Throwable) {}
            try { toSocket.shutdownOutput() } catch (_: Throwable) {}
        }
    }

    /// Kurallar proxy iş parçacıklarından okunur; `configure` kümeleri bütün olarak değiştirir.
    class Rules {
        /**
         * An entry also blocks its subdomains. For example, "ads.net" blocks "x.ads.net".
         */
        @Volatile var hosts: Set<String> = emptySet()
        /// Medya host'ları; asla engellenmez.
        @Volatile var media: Set<String> = emptySet()
        /// İzin listesi; asla engellenmez.
        @Volatile var allow: Set<String> = emptySet()
        /// İzlenen sitenin alan adı; kendisi ve alt alanları engellenmez.
        @Volatile var site: String = ""
        @Volatile var enabled = false
        /**
         * This is the total of refused requests across all hosts. It is never reset here.
         */
        val blocked = AtomicInteger(0)
        /**
         * The counts are keyed by the full normalized host, not by the rule entry that matched.
         */
        private val perHost = ConcurrentHashMap<String, AtomicInteger>()

        /**
         * "Ads.Example.COM. " becomes "ads.example.com".
         */
        private fun normal(raw: String): String =
            raw.trim().lowercase().let { if (it.endsWith(".")) it.dropLast(1) else it }

        /**
         * For "a.b.com", the suffix walk checks "a.b.com", "b.com" and "com".
         */
        private fun matches(host: String, set: Set<String>): Boolean {
            var h = host
            while (true) {
                if (h.length <= 0) return false
                if (h in set) return true
                val dot = h.indexOf('.')
                if (dot < 0) return false
                h = h.substring(dot + 1)
            }
        }

        fun shouldBlock(rawHost: String): Boolean {
            if (!enabled) return false
            val host = normal(rawHost)
            if (host.isEmpty()) return false
            // Medya ve izin listesi önce gelir.
            if (matches(host, media) || matches(host, allow)) return false
            // İzlenen sitenin kendi host'ları engellenmez.
            val site = site
            // With site "example.com", "cdn.example.com" is exempt but "badexample.com" is not,
            // because the dot is required.
            if (site.length > 0 && (host == site || host.endsWith(".$site"))) return false
            var h = host
            // The loop stops once no dot remains, so a single-label entry like "net" is never
            // checked against hosts, unlike in matches.
            while (h.contains('.')) {
                if (h in hosts) {
                    blocked.incrementAndGet()
                    // At most 400 distinct hosts are tracked, and hosts already tracked keep
                    // counting.
                    if (perHost.size < 400 || perHost.containsKey(host)) perHost.computeIfAbsent(host) { AtomicInteger() }.incrementAndGet()
                    return true
                }
                h = h.substring(h.indexOf('.') + 1)
            }
            return false
        }

        /** En çok engellenen host'lar, sayılarıyla. */
        fun topHosts(n: Int): List<String> =
            perHost.entries.sortedByDescending { it.value.get() }.take(n)
                .map { "${it.key} x${it.value.get()}" }
    }

    /**
     * CHANNEL must equal the channel name used by the Dart side for calls to arrive.
     */
    companion object {
        private const val CHANNEL = "prirorel/adblock"
        private const val TAG = "PrirorelAdblock"
    }
}
