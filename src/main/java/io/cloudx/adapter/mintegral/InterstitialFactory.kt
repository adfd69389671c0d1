/*
 * Gives the SDK a factory that builds a Mintegral interstitial adapter from each set of
 * interstitial params.
 */
package io.cloudx.adapter.mintegral

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

/**
 * Found by the SDK by class name; builds one [MintegralInterstitialAdapter] per bid.
 */
@Keep
internal object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    /**
     * Passes the params' context, serverExtras, adm, listener and logger through unchanged.
     */
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        MintegralInterstitialAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
        )
}
