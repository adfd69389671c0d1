package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toAdapterPackagePrefix

/** Version info of one adapter found on the class path, sent in the config request. */
internal data class AdapterMetadata(
    val network: AdNetwork,
    val adapterVersion: String,
    val networkSdkVersion: String,
)

/**
 * Finds the `MetadataProvider` of every network adapter on the class path.
 */
internal class AdapterMetadataResolver {

    private val logger = CXLogger.forComponent("AdapterMetadataResolver")

    fun resolve(): List<AdapterMetadata> = AdNetwork.entries.mapNotNull { network ->
        provider(network)?.let { AdapterMetadata(network, it.adapterVersion, it.networkSdkVersion) }
    }

    fun provider(network: AdNetwork): CloudXAdapterMetadataProvider? {
        val prefix = network.toAdapterPackagePrefix() ?: return null
        return AdapterObjectLoader.load(prefix + "MetadataProvider", logger, null) as? CloudXAdapterMetadataProvider
    }

    companion object {
        val instance = AdapterMetadataResolver()
    }
}
