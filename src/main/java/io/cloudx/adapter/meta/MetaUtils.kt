package io.cloudx.adapter.meta

import android.os.Bundle
import com.facebook.ads.AdError
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.banner.NativeBannerBridge
import io.cloudx.sdk.toCloudXError

/**
 * Null when the bundle lacks the key.
 */
internal fun Bundle.getMetaPlacementId(): String? = getString("placement_id")

/**
 * True when the SDK's banner bridge drives this native load, so a NativeBannerAd is wanted.
 */
internal fun isMetaNativeBanner(extras: Bundle): Boolean =
    extras.getBoolean(NativeBannerBridge.KEY_IS_NATIVE_BANNER, false)

/**
 * A missing key reads as false, so unconditional rewarding is opt-in.
 */
internal fun Bundle.shouldAlwaysRewardUser(): Boolean = getBoolean("shouldAlwaysRewardUser", false)

// Maps Meta Audience Network error codes to CloudX error codes.
internal fun AdError?.toCloudXError(): CloudXError {
    if (this == null) {
        return CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[Meta] unknown error")
    }
    val cloudXErrorCode = when (errorCode) {
        1000 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        1001 -> CloudXErrorCode.ADAPTER_NO_FILL
        1002 -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    return cloudXErrorCode.toCloudXError("[Meta] error $errorCode: $errorMessage")
}
