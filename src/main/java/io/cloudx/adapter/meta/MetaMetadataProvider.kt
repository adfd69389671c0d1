package io.cloudx.adapter.meta

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

const val AdapterVersion = "6.20.0.0"
const val MetaSdkVersion = "6.20.0"

/**
 * Found by the SDK by class name; its versions go into the config request.
 */
@Keep
object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = MetaSdkVersion
    override val minimumSdkVersion: String = "4.0.0"
    override val minimumSdkVersionCode: Int = 4000000
    override val adapterApiVersion: Int = 1
}
