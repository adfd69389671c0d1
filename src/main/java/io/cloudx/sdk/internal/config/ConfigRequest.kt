/*
 * Assembles the config request body from the session id, SDK details, device identifiers, privacy
 * signals and adapter metadata. The SDK block and three identifier lookups run concurrently inside
 * coroutineScope, so if one fails the others are cancelled and the exception reaches the caller.
 * The Android ID, privacy strings and adapter metadata are read directly while the request is
 * built. Providers default to shared instances but can be injected; privacyService has no default
 * and must be passed.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.deviceinfo.AndroidIdProvider
import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.wire.v2.PrivacyBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Builds the config request body.
 */
 internal suspend fun createConfigRequest(
    context: Context,
    sessionId: String,
    forceTestMode: Boolean? = null,
    appKey: String? = null,
    pluginVersion: String? = null,
    sdkVersion: String = SDK_VERSION,

    sdkBlockProvider: SDKBlockProvider = SDKBlockProvider(context, sdkVersion, appKey, pluginVersion = pluginVersion),
    advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    androidIdProvider: AndroidIdProvider = AndroidIdProvider.instance(context),
    appSetIdProvider: AppSetIdProvider = AppSetIdProvider.instance(context),
    installIdProvider: InstallIdProvider = InstallIdProvider.instance(context),
    privacyService: PrivacyService,
    adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
): ConfigRequest = coroutineScope {
    // All four async blocks start before any await, so the lookups overlap instead of running one
    // after another.
    val sdkBlockDeferred = async { sdkBlockProvider.create() }
    val advertisingIdInfoDeferred = async { advertisingIdProvider.getAdvertisingId() }
    val appSetIdDeferred = async { appSetIdProvider.getAppSetId() }
    val installIdDeferred = async { installIdProvider.getInstallId() }

    // Each await suspends until its lookup finishes, and all four must finish before the request
    // is built, whatever order they complete in.
    val sdkBlock = sdkBlockDeferred.await()
    val advertisingIdInfo = advertisingIdInfoDeferred.await()
    val appSetId = appSetIdDeferred.await()
    val installId = installIdDeferred.await()

    // A null or blank appSetId and a blank androidId are sent as null rather than as empty
    // strings; for example, an appSetId of "  " becomes null. Both lmt and dnt take the same
    // limit-ad-tracking flag.
    ConfigRequest(
        id = sessionId,
        sdk = sdkBlock,
        privacy = PrivacyBlock(
            advertisingId = advertisingIdInfo.advertisingId,
            appSetId = if (appSetId.isNullOrBlank()) null else appSetId,
            androidId = androidIdProvider.getAndroidId().ifBlank { null },
            installId = installId,
            lmt = advertisingIdInfo.isLimitAdTrackingEnabled,
            dnt = advertisingIdInfo.isLimitAdTrackingEnabled,

            gdprApplies = privacyService.gdprApplies(),
            gdprConsent = privacyService.tcString(),
            usPrivacy = privacyService.resolveUsPrivacyString(),
            gpp = privacyService.gppString(),
            gppSid = privacyService.gppSid(),
        ),
        adapterMetadata = adapterMetadataResolver.resolve(),
        forceTestMode = forceTestMode,
    )
}

/**
 * Body of the config request; serialized by [toJson].
 */
internal data class ConfigRequest(
    val id: String,
    val sdk: SDKBlock,
    val privacy: PrivacyBlock,
    val adapterMetadata: List<AdapterMetadata>,
    val forceTestMode: Boolean?,
)
