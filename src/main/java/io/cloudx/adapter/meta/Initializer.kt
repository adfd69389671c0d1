/*
 * Starts Meta's Audience Network SDK for the CloudX SDK and reports the result to the init
 * listener. An SDK that is already running is reported as initialized at once. Otherwise test mode
 * is set, then the init runs asynchronously and its callback chooses success or failure.
 */
package io.cloudx.adapter.meta

import androidx.annotation.Keep
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

/**
 * Found by the SDK by class name; starts Meta's Audience Network SDK once.
 */
@Keep
internal object Initializer : CloudXAdapterInitializer() {
    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        if (AudienceNetworkAds.isInitialized(params.context)) {
            params.logger.d("Meta Audience Network SDK already initialized")
            listener.onInitialized()
            return
        }
        // Runs only when Meta is not yet initialized, so test mode is never changed on an SDK that
        // is already running.
        AdSettings.setTestMode(params.isTestMode)
        AudienceNetworkAds.buildInitSettings(params.context)
            .withInitListener { result ->
                if (result.isSuccess) {
                    params.logger.d("Meta Audience Network SDK initialized")
                    listener.onInitialized()
                } else {
                    // Meta's failure message is logged and also carried into the
                    // ADAPTER_INITIALIZATION_ERROR given to the listener.
                    params.logger.e("Meta Audience Network SDK failed to initialize: ${result.message}")
                    listener.onInitializationFailed(
                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("[Meta] ${result.message}")
                    )
                }
            }
            .initialize()
    }
}
