package io.cloudx.adapter.meta

import androidx.annotation.Keep
import com.facebook.ads.BidderTokenProvider
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.toCloudXError

/**
 * Found by the SDK by class name; gives Meta's bidder token for the bid request.
 */
@Keep
internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {
    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val token = BidderTokenProvider.getBidderToken(params.context)
        if (token.isNullOrEmpty()) {
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[Meta] bidder token is empty")
            )
        } else {
            params.listener.onExtrasProvided(mapOf("bidder_token" to token))
        }
    }

    // Meta's bidder token must not be fetched on the main thread.
    override fun getExtrasThreadRequirement(): CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.BACKGROUND
}
