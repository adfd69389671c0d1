/*
 * Supplies Mintegral's buyer UID as a bid request extra, or reports a failure when there is none.
 */
package io.cloudx.adapter.mintegral

import androidx.annotation.Keep
import com.mbridge.msdk.mbbid.out.BidManager
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.toCloudXError

/**
 * Found by the SDK by class name; gives Mintegral's buyer UID for the bid request.
 */
@Keep
internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {
    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val buyerUid = BidManager.getBuyerUid(params.context)
        // A null or empty UID is reported as ADAPTER_INTERNAL_ERROR and is not sent as an empty
        // value.
        if (buyerUid.isNullOrEmpty()) {
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[Mintegral] buyer UID is empty")
            )
        } else {
            // The listener gets a map with a single entry, keyed buyeruid.
            params.listener.onExtrasProvided(mapOf("buyeruid" to buyerUid))
        }
    }
}
