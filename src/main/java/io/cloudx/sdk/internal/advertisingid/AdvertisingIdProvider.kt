package io.cloudx.sdk.internal.advertisingid

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Resolves the device's GAID (Google Advertising ID).
 * 
 * Caches the result on disk and in memory so callers don't hit Google Play Services on every call.
 * Honors the "Limit Ad Tracking" flag by substituting a zero UUID.
 */
internal class AdvertisingIdProvider(
  private val context: Context,
  private val store: DeviceIdStore = DeviceIdStore.instance(context),
  private val scope: CoroutineScope = ThreadUtils.createIOScope("AdvertisingIdProvider"),
) {

  private val logger = CXLogger.forComponent("AdvertisingIdProvider")

  @Volatile
  private var cached: AdvertisingIdData? = null

  /**
   * The shared in-flight fetch, stored so concurrent callers on a cold cache await the same
   * Play Services call instead of launching duplicates.
   */
  @Volatile
  private var inFlight: Deferred<AdvertisingIdData>? = null
  private val lock = Any()

  /**
   * Returns the current advertising ID.
   *
   * Priority: in-memory cache, then persisted snapshot, then a live Google Play Services call.
   *
   * Returns the persisted snapshot immediately when one exists and refreshes in the background,
   * and only waits on Play Services when there is no snapshot at all (first launch).
   */
  suspend fun getAdvertisingId(): AdvertisingIdData {
    // 1. In-memory cache
    cached?.let { return it }

    // Cache the persisted read so subsequent calls hit the in-memory fast path.
    val persisted = withIOContext { persistedOrNull() }
    // A concurrent fetch may have filled the cache during the disk read; prefer that fresher value
    // over the persisted one.
    cached?.let { return it }

    // 2. Return persisted data immediately; refresh in the background.
    if (persisted != null) {
      cached = persisted
      // The persisted value may be stale, so a background fetch replaces it in cache and store.
      warmUp()
      return persisted
    }

    // 2b. No persisted snapshot — first launch. Wait on Play Services for a fresh value.
    return refreshAndJoin()
  }

  /**
   * Starts a background fetch that warms the cache and the on-disk snapshot. Returns immediately
   * and never blocks the caller.
   */
  fun warmUp() {
    scope.launch { refreshAndJoin() }
  }

  /** Joins the single shared in-flight fetch, starting one if needed. */
  private suspend fun refreshAndJoin(): AdvertisingIdData {
    val job = synchronized(lock) {
      // A completed or cancelled deferred is not reused, so a later call after a finished fetch
      // starts a new one.
      inFlight?.takeIf { it.isActive } ?: scope.async { fetchAndStore() }.also { d ->
        inFlight = d
        // The identity check stops an older fetch's completion from clearing a newer fetch that
        // has since replaced it.
        d.invokeOnCompletion { synchronized(lock) { if (inFlight === d) inFlight = null } }
      }
    }

    // The fetch runs in the provider's own scope, so cancelling this caller only stops the await
    // and leaves the shared fetch running.
    return job.await()
  }

  /**
   * The one place that calls Google Play Services and persists the result.
   * A Play Services failure falls back to the anonymous sentinel.
   * A thrown [CancellationException] is rethrown so an _abandoned_ fetch never caches the anonymous
   * fallback.
   */
  private suspend fun fetchAndStore(): AdvertisingIdData = withIOContext {
    val info = try {
      AdvertisingIdClient.getAdvertisingIdInfo(context)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      logger.w("Failed to get advertising ID", e)
      null
    }
    // With no Play Services info, tracking is treated as limited.
    val limitTracking = info?.isLimitAdTrackingEnabled ?: true
    val advertisingId = when {
      info?.id == null -> ANONYMOUS_ADVERTISING_ID
      // With Limit Ad Tracking on, the sentinel is reported even when Play Services returned a
      // real ID.
      info.isLimitAdTrackingEnabled -> ANONYMOUS_ADVERTISING_ID
      else -> info.id!!
    }
    val result = AdvertisingIdData(advertisingId, limitTracking)
    cached = result // Update in-memory cache before writing store
    store.putString(KEY_ADVERTISING_ID, result.advertisingId)
    store.putBoolean(KEY_LIMIT_AD_TRACKING, result.isLimitAdTrackingEnabled)
    // Log device IFA for test-device whitelisting.
    logger.i("Device IFA for test whitelisting: ${result.advertisingId} (LAT: ${result.isLimitAdTrackingEnabled})")
    result
  }

  /** The persisted snapshot, or null when none has been stored yet. */
  private fun persistedOrNull(): AdvertisingIdData? {
    val advertisingId = store.getString(KEY_ADVERTISING_ID) ?: return null
    // A missing flag defaults to limited, matching the fetch fallback.
    val limitTracking = store.getBoolean(KEY_LIMIT_AD_TRACKING, defaultValue = true)
    return AdvertisingIdData(advertisingId, limitTracking)
  }

  companion object {
    private const val KEY_ADVERTISING_ID = "advertising_id"
    private const val KEY_LIMIT_AD_TRACKING = "limit_ad_tracking"

    /**
     * Zero UUID reported in place of the GAID when it is unavailable or Limit Ad Tracking is on.
     */
    const val ANONYMOUS_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"

    private val singleton = ContextSingleton(::AdvertisingIdProvider)

    fun instance(context: Context): AdvertisingIdProvider = singleton.get(context)
  }
}
