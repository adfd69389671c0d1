package io.cloudx.adapter.mintegral

import android.content.Context
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import java.util.concurrent.ConcurrentHashMap

/**
 * One Mintegral handler per (placement ID, ad unit ID), shared by the adapters that load that pair.
 */
internal object MintegralHandlerCache {
    private val interstitialHandlers = ConcurrentHashMap<Pair<String, String>, MBBidNewInterstitialHandler>()

    fun getOrCreateInterstitialHandler(
        context: Context,
        placementId: String,
        adUnitId: String
    ): MBBidNewInterstitialHandler = interstitialHandlers.getOrPut(placementId to adUnitId) {
        // The application context, so a cached handler holds no Activity.
        MBBidNewInterstitialHandler(context.applicationContext, placementId, adUnitId)
    }
}
