/*
 * Reports the current network kind by asking ConnectivityManager for the active NetworkInfo on
 * every call, with no caching. getConnectionInfo returns null when the service is missing, when
 * there is no active network, when that network is not connected, or when reading throws.
 * Otherwise toConnectionType maps the legacy network type, and for mobile the radio subtype, to a
 * generation. instance returns the provider held by a ContextSingleton.
 */
package io.cloudx.sdk.internal.connectioninfo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Classifies the active network on each call. Reads ConnectivityManager, which needs
 * ACCESS_NETWORK_STATE; without it, or with no active network, the result is null.
 */
internal class ConnectionInfoProvider(private val context: Context) {

    private val logger = CXLogger.forComponent("ConnectionInfoProvider")

    @Suppress("DEPRECATION")
    fun getConnectionInfo(): ConnectionInfo? {
        return try {
            // ContextCompat returns null rather than throwing when the service is unavailable, and
            // the safe calls turn that into a null result.
            val cm = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
            // NetworkInfo carries the mobile subtype without READ_PHONE_STATE.
            cm?.activeNetworkInfo?.takeIf { it.isConnected }?.let { ConnectionInfo(it.toConnectionType()) }
        } catch (e: Exception) {
            // This also catches a SecurityException from a missing ACCESS_NETWORK_STATE
            // permission, so the caller gets null instead of an exception.
            logger.w("Failed to read connection info", e)
            null
        }
    }

    @Suppress("DEPRECATION")
    private fun NetworkInfo.toConnectionType(): ConnectionType = when (type) {
        ConnectivityManager.TYPE_WIFI -> ConnectionType.WIFI
        ConnectivityManager.TYPE_ETHERNET -> ConnectionType.Ethernet
        ConnectivityManager.TYPE_MOBILE -> when (subtype) {
            // For example, an EDGE connection gives Mobile2g, which toOrtbConnectionType reports
            // as code 4.
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_GSM -> ConnectionType.Mobile2g
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> ConnectionType.Mobile3g
            // IWLAN is grouped with LTE here, so it counts as 4G.
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN -> ConnectionType.Mobile4g
            // Any subtype not listed, including newer ones, falls through to MobileUnknown.
            TelephonyManager.NETWORK_TYPE_NR -> ConnectionType.Mobile5g
            else -> ConnectionType.MobileUnknown
        }
        else -> ConnectionType.Unknown
    }

    companion object {
        private val singleton = ContextSingleton(::ConnectionInfoProvider)

        fun instance(context: Context): ConnectionInfoProvider = singleton.get(context)
    }
}
