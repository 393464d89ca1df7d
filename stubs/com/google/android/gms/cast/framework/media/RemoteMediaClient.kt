/*
 * Stand-in for the Cast framework's RemoteMediaClient (Google Play services and the receiver are
 * absent here): the simulated receiver's player. It loads the requested media at its start
 * position, plays and pauses, keeps the stream position by the main looper's clock and reports it
 * to the progress listeners at their intervals while media is loaded. Results are the real
 * PendingResults of Google Play services, delivered on the main looper.
 */
package com.google.android.gms.cast.framework.media

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.PendingResults
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status

class RemoteMediaClient internal constructor() {
    fun interface ProgressListener {
        fun onProgressUpdated(progress: Long, duration: Long)
    }

    interface MediaChannelResult : Result

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableSetOf<ProgressListener>()
    var mediaInfo: MediaInfo? = null
        private set
    var isPlaying = false
        private set
    private var position = 0L
    private var since = 0L

    val approximateStreamPosition: Long
        get() = position + if (isPlaying) SystemClock.uptimeMillis() - since else 0

    fun addProgressListener(listener: ProgressListener, updateIntervalMs: Long): Boolean {
        if (!listeners.add(listener)) return false
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (listener !in listeners) return
                mediaInfo?.let { listener.onProgressUpdated(approximateStreamPosition, it.streamDuration) }
                handler.postDelayed(this, updateIntervalMs)
            }
        }, updateIntervalMs)
        return true
    }

    fun removeProgressListener(listener: ProgressListener) {
        listeners -= listener
    }

    fun load(request: MediaLoadRequestData): PendingResult<MediaChannelResult> {
        mediaInfo = request.mediaInfo ?: return answer(false)
        position = request.currentTime
        since = SystemClock.uptimeMillis()
        isPlaying = request.autoplay == true
        return answer(true)
    }

    fun play() = control(true)

    fun pause() = control(false)

    private fun control(play: Boolean): PendingResult<MediaChannelResult> {
        if (mediaInfo == null) return answer(false)
        position = approximateStreamPosition
        since = SystemClock.uptimeMillis()
        isPlaying = play
        return answer(true)
    }

    internal fun release() {
        listeners.clear()
        handler.removeCallbacksAndMessages(null)
        mediaInfo = null
        isPlaying = false
    }

    private fun answer(success: Boolean): PendingResult<MediaChannelResult> {
        val status = Status(if (success) CommonStatusCodes.SUCCESS else CommonStatusCodes.ERROR)
        return PendingResults.immediatePendingResult(object : MediaChannelResult {
            override fun getStatus() = status
        })
    }
}
