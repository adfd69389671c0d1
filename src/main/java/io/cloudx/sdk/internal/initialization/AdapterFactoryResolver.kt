/*
 * Builds the AdapterFactories for a set of networks by loading up to six named adapter classes
 * from each network's package prefix. Each loaded object is sorted into the matching map, keyed by
 * network. Networks with no package prefix are skipped. So are networks whose metadata provider
 * asks for a newer SDK version code than this build's, and that rejection is logged and tracked as
 * an adapter compatibility failure. A class that fails to load, or is not of the expected adapter
 * type, is simply absent from its map. The method returns a Success even when every map is empty,
 * with a new CloudXRendererFactorySet alongside the maps.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.SDK_VERSION_CODE
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError

/**
 * Finds each network's adapter classes by name in `io.cloudx.adapter.<network>`: `Initializer`,
 * `BidRequestExtrasProvider`, `BannerFactory`, `InterstitialFactory`, `RewardedFactory` and
 * `NativeFactory`. A class that is absent leaves that network out of the matching map. A network
 * whose `MetadataProvider` asks for a newer SDK than this one is left out entirely.
 */
internal class AdapterFactoryResolver {

    private val logger = CXLogger.forComponent("AdapterFactoryResolver")

    fun resolveAdapterFactories(
        networks: Set<AdNetwork>,
        tracker: MetricsTelemetryTracker,
    ): CXResult<AdapterFactories> {
        val initializers = mutableMapOf<AdNetwork, CloudXAdapterInitializer>()
        val extrasProviders = mutableMapOf<AdNetwork, CloudXAdapterBidRequestExtrasProvider>()
        val banners = mutableMapOf<AdNetwork, CloudXAdViewAdapterFactory>()
        val interstitials = mutableMapOf<AdNetwork, CloudXInterstitialAdapterFactory>()
        val rewardedAds = mutableMapOf<AdNetwork, CloudXRewardedAdapterFactory>()
        val nativeAds = mutableMapOf<AdNetwork, CloudXNativeAdAdapterFactory>()

        for (network in networks) {
            // A null prefix means the network has no adapter package, so it gets no entries and no
            // compatibility check.
            val prefix = network.toAdapterPackagePrefix() ?: continue
            // Incompatible networks are dropped before any of their classes are loaded.
            if (!isCompatible(network, tracker)) continue

            // Each load passes the tracker, so a class that is present but fails to instantiate is
            // reported. A null or mistyped result makes the as? cast null, and that map entry is
            // skipped.
            fun load(name: String): Any? = AdapterObjectLoader.load(prefix + name, logger, tracker)

            (load("Initializer") as? CloudXAdapterInitializer)?.let { initializers[network] = it }
            (load("BidRequestExtrasProvider") as? CloudXAdapterBidRequestExtrasProvider)?.let { extrasProviders[network] = it }
            (load("BannerFactory") as? CloudXAdViewAdapterFactory)?.let { banners[network] = it }
            (load("InterstitialFactory") as? CloudXInterstitialAdapterFactory)?.let { interstitials[network] = it }
            (load("RewardedFactory") as? CloudXRewardedAdapterFactory)?.let { rewardedAds[network] = it }
            (load("NativeFactory") as? CloudXNativeAdAdapterFactory)?.let { nativeAds[network] = it }
        }
        // Only the initializer networks are logged; the other maps may hold a different set of
        // networks.
        logger.i("Resolved adapters: initializers=${initializers.keys.map { it.networkName }}")

        return AdapterFactories(
            initializers = initializers,
            adapterBidRequestExtrasProviders = extrasProviders,
            banners = banners,
            interstitials = interstitials,
            rewardedAds = rewardedAds,
            nativeAds = nativeAds,
            renderer = CloudXRendererFactorySet(),
        ).toSuccess()
    }

    private fun isCompatible(network: AdNetwork, tracker: MetricsTelemetryTracker): Boolean {
        // A network with no loadable metadata provider counts as compatible, so an adapter that
        // ships no MetadataProvider is not blocked.
        val metadata = AdapterMetadataResolver.instance.provider(network) ?: return true
        // Example: a minimumSdkVersionCode of 3 against an SDK_VERSION_CODE of 5 passes, while 6
        // against 5 falls through to the rejection below.
        if (metadata.minimumSdkVersionCode <= SDK_VERSION_CODE) return true
        val error = CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError(
            "${network.networkName} adapter ${metadata.adapterVersion} needs SDK ${metadata.minimumSdkVersion} or later"
        )
        logger.w(error.message)
        // The same error is logged and sent as telemetry, and the caller then skips every class of
        // this network.
        tracker.track(TelemetryMetric.AdapterCompatibilityFailure(network.networkName, error.toTelemetryError()))
        return false
    }
}
