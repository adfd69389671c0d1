/*
 * Reads Unity Ads adapter settings from a Bundle and turns Unity Ads errors into CloudX errors.
 * The getters read fixed keys. The error mapping picks a CloudX code from the numeric Unity Ads
 * code and wraps it with a message that carries the original code and text.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle
import com.unity3d.ads.UnityAdsError
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Bundle.getString returns null when the key is absent, so callers must handle a missing id.
 */
fun Bundle.getUnityAdsGameId() = getString("game_id")

fun Bundle.getUnityAdsPlacementId() = getString("placement_id")

/**
 * A missing key yields false.
 */
fun Bundle.shouldAlwaysRewardUser(): Boolean = getBoolean("shouldAlwaysRewardUser", false)

// Maps Unity Ads numeric error codes to CloudX error codes.
fun UnityAdsError.toCloudXError(): CloudXError {
    // Several Unity Ads codes share one CloudX code, and any code not listed here, such as 52300,
    // falls to ADAPTER_INTERNAL_ERROR.
    val cloudXErrorCode = when (code) {
        2 -> CloudXErrorCode.ADAPTER_TIMEOUT

        52000 -> CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR
        52001 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52002 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52003 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52004 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52005 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        52006 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        52100 -> CloudXErrorCode.ADAPTER_NO_FILL
        52101 -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
        52102 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52103 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52104 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52105 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        52106 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52107 -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED

        52200 -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        52201 -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        52202 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    // For example, code 52100 with message "No fill" becomes ADAPTER_NO_FILL with the text "[Unity
    // Ads] error 52100: No fill".
    return cloudXErrorCode.toCloudXError("[Unity Ads] error $code: $message")
}
