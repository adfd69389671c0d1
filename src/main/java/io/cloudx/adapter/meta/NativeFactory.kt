/*
 * Gives the SDK a factory that turns native ad params into a Meta native adapter.
 */
package io.cloudx.adapter.meta

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

/**
 * Found by the SDK by class name; builds one [MetaNativeAdapter] per bid.
 */
@Keep
internal object NativeFactory : CloudXNativeAdAdapterFactory() {
    /**
     * Passes the params' fields through unchanged, including localExtras, which the native adapter
     * takes and the rewarded adapter does not.
     */
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter =
        MetaNativeAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            localExtras = params.localExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
        )
}
