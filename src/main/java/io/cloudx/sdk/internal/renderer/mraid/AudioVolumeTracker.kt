package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.provider.Settings
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

/**
 * Tracks system audio volume changes and reports them as a percentage (0–100).
 * Reports immediately when observation starts, then on each relevant ContentObserver
 * callback. Coalesces rapid changes within [COALESCE_INTERVAL_MS] to avoid spamming
 * when ContentObserver.onChange is called multiple times.
 */
internal class AudioVolumeTracker(
    private val context: Context,
    private val mainHandler: Handler,
    private val onVolumeChanged: (Float) -> Unit
) {
    private val logger = CXLogger.forComponent("AudioVolumeTracker")
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var isObserving = false
    private var lastReportedVolume = -1f
    private var lastReportTimeMs = 0L

    /**
     * Callbacks are delivered through mainHandler.
     */
    private val volumeObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            reportVolumeIfChanged()
        }
    }

    // Runs at the end of the coalescing window for the callbacks that came within it.
    private val coalescedCheck = Runnable { reportVolumeIfChanged() }

    private fun reportVolumeIfChanged() {
        val now = System.currentTimeMillis()
        // Callbacks within 100 ms of the last report are coalesced into one check at the end of
        // that window, so the latest volume is still reported.
        if (now - lastReportTimeMs < COALESCE_INTERVAL_MS) {
            mainHandler.removeCallbacks(coalescedCheck)
            mainHandler.postDelayed(coalescedCheck, COALESCE_INTERVAL_MS - (now - lastReportTimeMs))
            return
        }

        val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A zero maximum would make the division produce NaN.
        if (maxVol == 0) return

        val currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // For example, 7 of 15 gives about 46.67.
        val percent = (currentVol.toFloat() / maxVol.toFloat()) * 100f

        // The timestamp advances only when a value is reported, so unchanged readings do not
        // extend the window.
        if (percent != lastReportedVolume) {
            lastReportedVolume = percent
            lastReportTimeMs = now
            onVolumeChanged(percent)
        }
    }

    fun start() {
        if (isObserving) return
        isObserving = true
        // The -1 sentinel and zeroed time make the first reading after start always report.
        lastReportedVolume = -1f
        lastReportTimeMs = 0L

        // This observes every system setting, so unrelated changes also trigger a check, and the
        // percent comparison filters them.
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            volumeObserver
        )
        reportVolumeIfChanged()
        logger.d("Audio volume tracking started")
    }

    fun stop() {
        if (!isObserving) return
        isObserving = false
        context.contentResolver.unregisterContentObserver(volumeObserver)
        mainHandler.removeCallbacks(coalescedCheck)
        logger.d("Audio volume tracking stopped")
    }

    companion object {
        private const val COALESCE_INTERVAL_MS = 100L
    }
}
