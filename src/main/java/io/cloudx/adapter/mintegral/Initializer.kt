/*
 * Starts Mintegral's SDK with credentials from the bidder's init data and records success in a
 * file-level flag, which other adapter code reads through isMintegralSdkInitialized. A call made
 * after a success returns at once. Missing credentials fail before the SDK is touched. Otherwise
 * the result arrives later through Mintegral's callback.
 */
package io.cloudx.adapter.mintegral

import androidx.annotation.Keep
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

/**
 * Set once Mintegral's SDK reports a successful start; loads are refused until then.
 */
@Volatile
private var mintegralSdkInitialized = false

/**
 * Reads the volatile flag, so a check on another thread sees the value set in the init callback.
 */
internal fun isMintegralSdkInitialized(): Boolean = mintegralSdkInitialized

/**
 * Found by the SDK by class name; starts Mintegral's SDK with the app ID and app key of the
 * bidder's init data.
 */
@Keep
internal object Initializer : CloudXAdapterInitializer() {
    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        if (mintegralSdkInitialized) {
            listener.onInitialized()
            return
        }
        val appId = params.initData?.getString("app_id")
        val appKey = params.initData?.getString("app_key")
        // If either value is null or empty, the init fails with ADAPTER_INVALID_CONFIGURATION; for
        // example, an app_id with an empty app_key still fails.
        if (appId.isNullOrEmpty() || appKey.isNullOrEmpty()) {
            params.logger.e("Mintegral app ID or app key is missing")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError(
                    "[Mintegral] app_id and app_key are required"
                )
            )
            return
        }
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        sdk.init(sdk.getMBConfigurationMap(appId, appKey), params.context, object : SDKInitStatusListener {
            override fun onInitSuccess() {
                mintegralSdkInitialized = true
                params.logger.d("Mintegral SDK initialized")
                listener.onInitialized()
            }

            // The flag stays false after a failure, so a later initialize call tries the init
            // again.
            override fun onInitFail(errorMsg: String?) {
                params.logger.e("Mintegral SDK failed to initialize: $errorMsg")
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("[Mintegral] $errorMsg")
                )
            }
        })
    }
}
