package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext
import java.util.Locale

/**
 * Static facts about the device: make, model, OS, language, form factor and mobile carrier.
 * Resolved once per instance.
 *
 * Public only because the public UserAgentProvider takes one; everything else is internal.
 */
class DeviceInfoProvider internal constructor(
    private val context: Context,
    private val mobileCarrierProvider: MobileCarrierProvider = MobileCarrierProvider.instance(context),
) {
    /** Resolved on first access, on the calling thread. Off the main thread, prefer [getDeviceInfo]. */
    internal val deviceInfo: DeviceInfo by lazy { resolve() }

    internal suspend fun getDeviceInfo(): DeviceInfo = withIOContext { deviceInfo }

    private fun resolve(): DeviceInfo {
        // A carrier persisted by an earlier launch is used as is; otherwise it is resolved now.
        val carrier = mobileCarrierProvider.persistedOrNull() ?: mobileCarrierProvider.resolveAndPersist()
        val smallestWidthDp = context.resources.configuration.smallestScreenWidthDp
        return DeviceInfo(
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            hwVersion = Build.DEVICE.orEmpty(),
            os = "Android",
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            isTablet = smallestWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED &&
                smallestWidthDp >= TABLET_MIN_WIDTH_DP,
            language = Locale.getDefault().toLanguageTag(),
            mobileCarrier = carrier.carrier,
            mccmnc = carrier.mccmnc,
        )
    }

    internal companion object {
        private const val TABLET_MIN_WIDTH_DP = 600

        private val singleton = ContextSingleton(::DeviceInfoProvider)

        fun instance(context: Context): DeviceInfoProvider = singleton.get(context)
    }
}

/**
 * [language] is a BCP-47 tag such as "en-US". [mobileCarrier] and [mccmnc] are "" when unknown.
 */
internal data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val hwVersion: String,
    val os: String,
    val osVersion: String,
    val isTablet: Boolean,
    val language: String,
    val mobileCarrier: String,
    val mccmnc: String,
)

/** OpenRTB 2.x device type: 5 tablet, 4 phone. */
internal fun DeviceInfo.toOrtbDeviceType(): Int = if (isTablet) 5 else 4
