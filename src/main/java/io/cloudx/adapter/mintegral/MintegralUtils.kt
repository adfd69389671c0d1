package io.cloudx.adapter.mintegral

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Null when the bundle lacks the key.
 */
internal fun getMintegralPlacementId(extras: Bundle): String? = extras.getString("placement_id")

internal fun getMintegralAdUnitId(extras: Bundle): String? = extras.getString("ad_unit_id")

/**
 * Mintegral reports load failures as text only, so the CloudX code is picked from the words in it.
 */
internal fun toMintegralError(errorMsg: String?): CloudXError {
    val text = errorMsg.orEmpty().lowercase()
    val cloudXErrorCode = when {
        "no ads" in text || "no fill" in text -> CloudXErrorCode.ADAPTER_NO_FILL
        "timeout" in text -> CloudXErrorCode.ADAPTER_TIMEOUT
        "network" in text -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    return cloudXErrorCode.toCloudXError("[Mintegral] ${errorMsg ?: "Ad load failed"}")
}
