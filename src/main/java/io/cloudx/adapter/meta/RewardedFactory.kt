/*
 * Gives the SDK a factory that turns rewarded ad params into a Meta rewarded adapter.
 */
package io.cloudx.adapter.meta

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

/**
 * Found by the SDK by class name; builds one [MetaRewardedAdapter] per bid.
 */
@Keep
internal object RewardedFactory : CloudXRewardedAdapterFactory() {
    /**
     * Copies each param field straight through, passing the params' reward to the adapter; no
     * local extras are passed.
     */
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        MetaRewardedAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger,
        )
}
