package io.cloudx.adapter.unityads

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

/**
 * These and the values below come from the generated BuildConfig, so the build sets them.
 */
const val AdapterVersion = BuildConfig.ADAPTER_VERSION_NAME
const val UnityAdsSdkVersion = BuildConfig.UNITY_SDK_VERSION_NAME

@Keep
object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = UnityAdsSdkVersion
    override val minimumSdkVersion: String = BuildConfig.MINIMUM_SDK_VERSION_NAME
    override val minimumSdkVersionCode: Int = BuildConfig.MINIMUM_SDK_VERSION_CODE
    override val adapterApiVersion: Int = 1
}
