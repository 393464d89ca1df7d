/*
 * Mirrors a list sent from Flutter into the Android TV Watch Next row as "continue watching"
 * entries. Each "replace" call on the method channel is checked against the device, then handed to
 * a single background thread. That thread reads this app's existing Watch Next programs, inserts
 * or updates one program per valid row, and deletes any leftovers. The Flutter reply is then
 * posted back on the main thread.
 */
package com.prirorel.app

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.WatchNextProgram
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class WatchNext(private val context: Context, messenger: BinaryMessenger) {
    /**
     * A single thread runs replace calls one at a time, in the order they arrive, so two syncs
     * never interleave their reads and writes.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val channel = MethodChannel(messenger, "prirorel/watch_next")
    private val main = Handler(Looper.getMainLooper())

    init {
        channel.setMethodCallHandler { call, result ->
            if (call.method != "replace") return@setMethodCallHandler result.notImplemented()
            // A device counts as a TV if its UI mode is television or it has the leanback feature.
            val isTv = context.getSystemService(Context.UI_MODE_SERVICE).let {
                (it as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            } || context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            // Devices that are not TVs, or that run below API 26, get an immediate null success
            // and are left untouched.
            if (!isTv || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@setMethodCallHandler result.success(null)

            // Arguments that are not a list become an empty list, which deletes every Watch Next
            // entry this app owns.
            val rows = (call.arguments as? List<*>).orEmpty()
            worker.execute {
                try {
                    replace(rows)
                } catch (_: Exception) {
                }
                // The reply is always a null success, even when replace threw, and it is sent from
                // the main thread.
                main.post { result.success(null) }
            }
        }
    }

    /**
     * shutdown lets any sync already queued finish, but accepts no new work.
     */
    fun dispose() {
        channel.setMethodCallHandler(null)
        worker.shutdown()
    }

    private fun replace(rows: List<*>) {
        val resolver = context.contentResolver
        val uri = TvContractCompat.WatchNextPrograms.CONTENT_URI
        val current = mutableMapOf<String, Long>()
        resolver.query(
            uri,
            arrayOf(
                TvContractCompat.WatchNextPrograms._ID,
                TvContractCompat.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID,
                TvContractCompat.WatchNextPrograms.COLUMN_PACKAGE_NAME,
            ),
            null,
            null,
            null,
        )?.use {
            while (it.moveToNext()) {
                // Column indexes follow the projection order: 0 is the row id, 1 is the provider
                // id and 2 is the package. Rows belonging to other packages are ignored.
                if (it.getString(2) == context.packageName) {
                    // A null provider id becomes the key "". No valid 64-hex id can match it, so
                    // such rows are deleted at the end.
                    current[it.getString(1).orEmpty()] = it.getLong(0)
                }
            }
        }

        for (row in rows) {
            val item = row as? Map<*, *> ?: continue
            val id = item["id"] as? String ?: continue
            val link = item["link"] as? String ?: continue
            val intent = Uri.parse(link)
            // Only plain prirorel://play links with exactly these single-valued, safe query parameters
            val isCompleteIntent = intent.scheme == "prirorel" &&
                intent.host == "play" &&
                intent.path.orEmpty().isEmpty() &&
                intent.userInfo == null &&
                intent.fragment == null &&
                intent.port == -1 &&
                intent.queryParameterNames == setOf("source", "profile", "kind", "id") &&
                intent.queryParameterNames.all { name ->
                    val values = intent.getQueryParameters(name)
                    values.size == 1 && values[0]?.matches(Regex("[A-Za-z0-9_.-]{1,256}")) == true
                } &&
                intent.getQueryParameter("kind") in setOf("movie", "episode")
            val position = (item["position"] as? Number)?.toInt() ?: continue
            val duration = (item["duration"] as? Number)?.toInt() ?: continue
            // Progress must lie strictly inside the item. Position 0 is skipped, and so is
            // position 5000 with duration 5000.
            if (!id.matches(Regex("[a-f0-9]{64}")) || !isCompleteIntent ||
                position <= 0 || duration <= position
            ) {
                continue
            }
            // Only a Boolean true marks an episode. Any other value produces a movie entry.
            val episode = item["episode"] == true
            val updatedAt = (item["updated"] as? Number)?.toLong() ?: 0L
            val values = WatchNextProgram.Builder()
                .setInternalProviderId(id)
                .setContentId(id)
                .setPosterArtUri(
                    Uri.parse(
                        "android.resource://${context.packageName}/${R.drawable.tv_banner}",
                    ),
                )
                .setTitle(if (episode) "Bölüme devam et" else "Filme devam et")
                .setType(
                    if (episode) TvContractCompat.PreviewProgramColumns.TYPE_TV_EPISODE
                    else TvContractCompat.PreviewProgramColumns.TYPE_MOVIE,
                )
                .setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                .setIntentUri(intent)
                .setLastPlaybackPositionMillis(position)
                .setDurationMillis(duration)
                .setLastEngagementTimeUtcMillis(updatedAt)
                .build()
                .toContentValues()
            // Removing the id from current marks the entry as kept. A hit updates the existing
            // row, and a miss inserts a new one.
            val rowId = current.remove(id)
            if (rowId == null) {
                resolver.insert(uri, values)
            } else {
                resolver.update(TvContractCompat.buildWatchNextProgramUri(rowId), values, null, null)
            }
        }
        // Whatever is left belonged to this app but is absent from the new list, so it is deleted.
        for (rowId in current.values) {
            resolver.delete(TvContractCompat.buildWatchNextProgramUri(rowId), null, null)
        }
    }
}
