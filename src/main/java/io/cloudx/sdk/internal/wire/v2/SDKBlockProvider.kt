/*
 * Gathers app, device, screen, connection, user-agent, WebView, advertising-id and privacy signals
 * from the injected providers into one SDKBlock. Each create call runs on the IO context and calls
 * every provider again, so the only values fixed for the life of the instance are the SDK version,
 * app key and plugin version passed to the constructor. Every provider defaults to one obtained
 * from the Context, so a caller or test can replace any of them.
 */
package io.cloudx.sdk.internal.wire.v2

import android.content.Context
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.connectioninfo.toOrtbConnectionType
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.deviceinfo.toOrtbDeviceType
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.screen.ScreenInfoProvider
import io.cloudx.sdk.internal.util.withIOContext

/**
 * Builds a fresh [SDKBlock] on each [create], so signals that change (connection, privacy, the
 * warmed user agent) are current. [pluginVersion] is the version of a wrapping engine plugin.
 */
internal class SDKBlockProvider(
    context: Context,
    private val sdkVersion: String = SDK_VERSION,
    private val appKey: String? = null,
    private val pluginVersion: String? = null,
    private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
    private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance(context),
    private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
    private val connectionInfoProvider: ConnectionInfoProvider = ConnectionInfoProvider.instance(context),
    private val userAgentProvider: UserAgentProvider = UserAgentProvider.instance(context),
    private val webViewInfoProvider: WebViewInfoProvider = WebViewInfoProvider.instance(context),
    private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    private val privacyService: PrivacyService = PrivacyService(context),
) {
    /**
     * The IO context lets a main-thread caller suspend while the providers are read; the reads
     * happen one after another in the order written, not in parallel.
     */
    suspend fun create(): SDKBlock = withIOContext {
        // The four info objects are each fetched once and then feed several fields, so all fields
        // taken from one of them come from the same reading.
        val appInfo = appInfoProvider.getAppInfo()
        val deviceInfo = deviceInfoProvider.getDeviceInfo()
        val screenInfo = screenInfoProvider.getScreenInfo()
        val advertisingId = advertisingIdProvider.getAdvertisingId()
        // getConnectionInfo may return null; the safe call then hands null to
        // toOrtbConnectionType, so a missing connection still produces a connectionType value
        // instead of failing the build.
        SDKBlock(
            sdkVersion = sdkVersion,
            appKey = appKey,
            pluginVersion = pluginVersion,
            appBundle = appInfo.packageName,
            appVersion = appInfo.appVersion,
            make = deviceInfo.manufacturer,
            model = deviceInfo.model,
            hwVersion = deviceInfo.hwVersion,
            os = deviceInfo.os,
            osVersion = deviceInfo.osVersion,
            deviceType = deviceInfo.toOrtbDeviceType(),
            language = deviceInfo.language,
            carrier = deviceInfo.mobileCarrier,
            mccmnc = deviceInfo.mccmnc,
            connectionType = connectionInfoProvider.getConnectionInfo()?.type.toOrtbConnectionType(),
            userAgent = userAgentProvider.userAgentOrFallback(),
            webViewVersion = webViewInfoProvider.versionOrNull(),
            widthPx = screenInfo.widthPx,
            heightPx = screenInfo.heightPx,
            ppi = screenInfo.densityDpi,
            pxRatio = screenInfo.density,
            ifa = advertisingId.advertisingId,
            lmt = advertisingId.isLimitAdTrackingEnabled,
            gdprApplies = privacyService.gdprApplies(),
            gdprConsent = privacyService.tcString(),
            usPrivacy = privacyService.resolveUsPrivacyString(),
            gpp = privacyService.gppString(),
            gppSid = privacyService.gppSid(),
        )
    }
}
