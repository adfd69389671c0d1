package io.cloudx.sdk.internal.tracker

import android.os.SystemClock
import io.cloudx.sdk.internal.AdType

/**
 * Impression counts per format and session duration, sent in each bid request's session block.
 */
internal data class SessionMetrics(
    val bannerImpressionCount: Int,
    val mrecImpressionCount: Int,
    val interstitialImpressionCount: Int,
    val rewardedImpressionCount: Int,
    val nativeImpressionCount: Int,
    val totalImpressionCount: Int,
    val durationSeconds: Long,
)

/**
 * Counts what happens in one SDK session, which starts when the tracker is created at
 * initialization. Thread-safe.
 */
internal class SessionMetricsTracker(
    private val elapsedRealtime: () -> Long = SystemClock::elapsedRealtime,
) {
    private val sessionStartMs = elapsedRealtime()
    private val impressions = mutableMapOf<AdType, Int>()
    private val clicksByAuction = mutableMapOf<String, Int>()
    private var firstImpressionRecorded = false

    @Synchronized
    fun getMetrics(): SessionMetrics {
        fun count(type: AdType) = impressions[type] ?: 0
        return SessionMetrics(
            bannerImpressionCount = count(AdType.Banner.Standard),
            mrecImpressionCount = count(AdType.Banner.MREC),
            interstitialImpressionCount = count(AdType.Interstitial),
            rewardedImpressionCount = count(AdType.Rewarded),
            nativeImpressionCount = count(AdType.Native),
            totalImpressionCount = impressions.values.sum(),
            durationSeconds = (elapsedRealtime() - sessionStartMs) / 1000,
        )
    }

    /** Clicks are counted per auction, so the first click on an ad gives 1. */
    @Synchronized
    fun incrementAndGetClickCount(auctionId: String): Int {
        val count = (clicksByAuction[auctionId] ?: 0) + 1
        clicksByAuction[auctionId] = count
        return count
    }

    @Synchronized
    fun recordImpression(adType: AdType) {
        impressions[adType] = (impressions[adType] ?: 0) + 1
    }

    /** Milliseconds from session start to the first impression; null on every later call. */
    @Synchronized
    fun maybeRecordFirstImpression(): Long? {
        if (firstImpressionRecorded) return null
        firstImpressionRecorded = true
        return elapsedRealtime() - sessionStartMs
    }
}
