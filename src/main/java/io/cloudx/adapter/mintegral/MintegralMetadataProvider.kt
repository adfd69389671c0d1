/*
 * Declares this Mintegral adapter's own version, the Mintegral SDK version it is built with, and
 * the lowest CloudX SDK version, as text and code, and adapter API it needs.
 */
package io.cloudx.adapter.mintegral

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

const val AdapterVersion = "17.1.61.0"
const val MintegralSdkVersion = "17.1.61"

@Keep
object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = MintegralSdkVersion
    override val minimumSdkVersion: String = "4.0.0"

    override val minimumSdkVersionCode: Int = 4000000
    override val adapterApiVersion: Int = 1
}
