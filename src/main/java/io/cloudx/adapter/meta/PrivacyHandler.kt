package io.cloudx.adapter.meta

import androidx.annotation.Keep
import com.facebook.ads.AdSettings
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

/**
 * Found by the SDK by class name; applies the user's do-not-sell choice as Meta's Limited Data Use.
 */
@Keep
internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val doNotSell = params.privacySettings.isDoNotSell == true
        params.logger.d("Meta Limited Data Use: $doNotSell")
        AdSettings.setDataProcessingOptions(if (doNotSell) arrayOf("LDU") else emptyArray())
    }
}
