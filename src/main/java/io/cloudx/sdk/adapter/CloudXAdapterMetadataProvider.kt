package io.cloudx.sdk.adapter

/**
 * Versions an adapter declares, so the SDK can report them and skip adapters built for another
 * SDK version or adapter API.
 */
abstract class CloudXAdapterMetadataProvider {
    abstract val adapterVersion: String
    abstract val networkSdkVersion: String
    abstract val minimumSdkVersion: String
    abstract val minimumSdkVersionCode: Int
    abstract val adapterApiVersion: Int
}
