/*
 * Builds the HTTP headers and the JSON body for a Nefta init request from app, device, screen,
 * connection, user-agent and advertising-ID providers. Both builders are suspend functions that
 * query the providers again on every call and keep no state between calls. When a provider is not
 * passed in, the constructor gets it from that provider's instance(context), so tests can supply
 * replacements.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.connectioninfo.toOrtbConnectionType
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.deviceinfo.toOrtbDeviceType
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.screen.ScreenInfoProvider
import io.cloudx.sdk.internal.util.toInt
import org.json.JSONObject
import java.util.Date
import java.util.TimeZone

internal class CXNeftaRequestProvider(
    context: Context,
    private val country: String? = null,
    private val sdkVersion: String = SDK_VERSION,
    private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
    private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance(context),
    private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
    private val connectionInfoProvider: ConnectionInfoProvider = ConnectionInfoProvider.instance(context),
    private val userAgentProvider: UserAgentProvider = UserAgentProvider.instance(context),
    private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context)
) {
    /**
     * A null nuid becomes an empty string here, so the map always holds all five header keys.
     */
    suspend fun buildHeaders(nuid: String?): Map<String, Any> {
        val appInfo = appInfoProvider.getAppInfo()
        return mapOf(
            "nefta-sdk-version" to sdkVersion,
            "nefta-sdk-platform" to "android",
            "nefta-sdk-bundle" to appInfo.packageName,
            "nefta-sdk-app-version" to appInfo.appVersion,
            "nefta-sdk-nuid" to nuid.orEmpty()
        )
    }

    /**
     * Session and app fields sit at the top level, device fields are nested under "device", and
     * time zone plus optional country go under "user_geo".
     */
    suspend fun buildInitRequest(nuid: String?, sessionId: Int): JSONObject {
        val appInfo = appInfoProvider.getAppInfo()
        val deviceInfo = deviceInfoProvider.getDeviceInfo()
        val screenInfo = screenInfoProvider.getScreenInfo()
        val advertisingId = advertisingIdProvider.getAdvertisingId()
        // The single limit-ad-tracking flag, converted with toInt, is written to both "dnt" and
        // "lmt" below.
        val dntInt = advertisingId.isLimitAdTrackingEnabled.toInt()

        val request = JSONObject()
        // In org.json, putting a null value removes the key, so a null nuid leaves "nuid" out of
        // the request instead of writing a JSON null.
        request.put("nuid", nuid)
        request.put("session_id", sessionId)
        request.put("app_bundle", appInfo.packageName)
        request.put("app_platform", "android")
        request.put("app_version", appInfo.appVersion)
        request.put("sdk_version", sdkVersion)

        val device = JSONObject()
        device.put("dnt", dntInt)
        device.put("lmt", dntInt)
        device.put("ua", userAgentProvider.userAgentOrFallback())
        device.put("devicetype", deviceInfo.toOrtbDeviceType())
        device.put("make", deviceInfo.manufacturer)
        device.put("model", deviceInfo.model)
        device.put("os", deviceInfo.os)
        device.put("osv", deviceInfo.osVersion)
        device.put("hwv", deviceInfo.hwVersion)
        device.put("h", screenInfo.heightPx)
        device.put("w", screenInfo.widthPx)
        device.put("ppi", screenInfo.densityDpi)
        device.put("pxratio", screenInfo.density)
        device.put("langb", deviceInfo.language)
        device.put("carrier", deviceInfo.mobileCarrier)
        // "mccmnc" is written only when non-empty, while "carrier" is always written.
        if (deviceInfo.mccmnc.isNotEmpty()) {
            device.put("mccmnc", deviceInfo.mccmnc)
        }
        val connectionInfo = connectionInfoProvider.getConnectionInfo()
        // Connection info can be null; the safe call then passes a null type to
        // toOrtbConnectionType.
        device.put("connectiontype", (connectionInfo?.type).toOrtbConnectionType())
        device.put("ifa", advertisingId.advertisingId)

        request.put("device", device)

        val userGeo = JSONObject()
        // A null or blank country is left out of user_geo.
        country?.takeIf { it.isNotBlank() }?.let { userGeo.put("country", it) }
        // getOffset at the current instant includes daylight saving, and the integer division
        // truncates; for example, UTC+5:30 gives 19800000 / 60000 = 330.
        val timeZone = TimeZone.getDefault()
        // UTC offset in minutes
        userGeo.put("utcoffset", timeZone.getOffset(Date().time) / 60000)

        request.put("user_geo", userGeo)

        return request
    }
}
