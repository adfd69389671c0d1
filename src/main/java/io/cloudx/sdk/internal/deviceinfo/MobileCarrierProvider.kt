package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One instance per context through instance(). Resolution runs once per instance, and later calls
 * get the in-memory result.
 */
internal class MobileCarrierProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("MobileCarrierProvider"),
) {
    companion object {
        private const val KEY_MOBILE_CARRIER = "mobile_carrier"
        private const val KEY_MCCMNC  = "mccmnc"

        private val singleton = ContextSingleton(::MobileCarrierProvider)
        fun instance(context: Context): MobileCarrierProvider = singleton.get(context)
    }

    private val logger = CXLogger.forComponent("MobileCarrierProvider")

    // Guards resolution so the carrier data is resolved and persisted only once.
    private val lock = Any()

    @Volatile
    private var resolved: MobileCarrierData? = null

    /**
     * Returns the carrier information already persisted to the disk cache.
     *
     * If the carrier key is missing, this means the provider has never resolved the
     * carrier data on this device. Returns null to signal that the data has not
     * been initialized yet.
     *
     * If cached values exist, they are returned immediately without querying
     * TelephonyManager.
     */
    fun persistedOrNull(): MobileCarrierData? {
        // Only the carrier key decides. An empty carrier string still counts as persisted, because
        // resolution stores "" when nothing is known.
        if (!store.contains(KEY_MOBILE_CARRIER)) return null // not persisted yet
        val carrier = store.getString(KEY_MOBILE_CARRIER) ?: ""
        val mccMnc  = store.getString(KEY_MCCMNC) ?: ""
        return MobileCarrierData(carrier, mccMnc)
    }

    /**
     * Resolves the current mobile carrier information using TelephonyManager, persists
     * the values to the disk cache, and returns the resolved carrier data.
     *
     * The resolved value is also cached in memory to avoid repeated queries during the
     * lifetime of this provider instance.
     *
     * @return The resolved carrier information.
     */
    fun resolveAndPersist(): MobileCarrierData {
        synchronized(lock) {
            // Later calls return here, so the store is written at most once per instance.
            resolved?.let { return it } // fast path (other thread already resolved)

            val tm: TelephonyManager? = try {
                // A failure here leaves both fields empty instead of throwing.
                ContextCompat.getSystemService(context, TelephonyManager::class.java)
            } catch (e: Exception) {
                logger.w("Failed to get TelephonyManager", e)
                null
            }

            val operatorName = tm?.networkOperatorName.orEmpty()
            val raw = tm?.simOperator
            // For example, "310260" becomes "310-260". A null or shorter-than-5 value gives "".
            val mccmnc = if (raw != null && raw.length >= 5) {
                "${raw.substring(0, 3)}-${raw.substring(3)}" // MCC(3)-MNC(2-3)
            } else ""

            // Both keys are written even when empty, so persistedOrNull() returns empty data
            // rather than null from now on.
            store.putString(KEY_MOBILE_CARRIER, operatorName)
            store.putString(KEY_MCCMNC,  mccmnc)

            return MobileCarrierData(operatorName, mccmnc).also { resolved = it }
        }
    }

    /**
     * Precomputes and persists the carrier data on a background thread
     * so later calls only read from cache.
     */
    fun warmUp() {
        // Does not wait: persistedOrNull() still returns null until this finishes.
        scope.launch { resolveAndPersist() }
    }
}
