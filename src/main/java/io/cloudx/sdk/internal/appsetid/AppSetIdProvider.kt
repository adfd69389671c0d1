package io.cloudx.sdk.internal.appsetid

import android.content.Context
import com.google.android.gms.appset.AppSet
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Resolves the Google Play App Set ID.
 *
 * Looks up two sources:
 * - A persisted value written by an earlier fetch (survives process death).
 *   When present, it is returned right away and a background refresh is kicked off.
 * - A fresh `AppSet.getClient(...).getAppSetIdInfo()` call, performed when no persisted
 *   value exists or as the background refresh.
 *
 * Behavior:
 * - First call after install: triggers a Play Services IPC round-trip and persists the result.
 * - Subsequent calls (including after process kill): returns the persisted value.
 * - While an in-flight refresh exists, other callers join the same `Deferred` — no parallel
 *   IPC calls.
 * - Background refresh runs on [scope]; refresh failures are logged and resolve to `null`.
 * - Returns `null` if Play Services is unavailable or the request fails.
 */
internal class AppSetIdProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AppSetIdProvider"),
) {
    private val logger = CXLogger.forComponent("AppSetIdProvider")

    @Volatile private var cached: String? = null
    @Volatile private var resolved = false
    @Volatile private var inFlight: Deferred<String?>? = null
    private val lock = Any()

    /**
     * Returns the App Set ID, or `null` if it cannot be resolved. Waits for the Play Services
     * request only when no persisted value exists.
     */
    suspend fun getAppSetId(): String? {
        // Fast path: skips the store read once a value has been resolved in this process.
        if (resolved) return cached

        val persisted = withIOContext {
            if (store.contains(KEY_APP_SET_ID)) {
                Persisted(store.getString(KEY_APP_SET_ID))
            } else null
        }

        // Checked again after the IO hop, because a refresh may have finished meanwhile. Its fresh
        // value wins over the persisted one.
        if (resolved) return cached

        if (persisted != null) {
            cached = persisted.value
            resolved = true
            // The persisted value is returned now. The refresh updates the cache and the store for
            // later calls.
            warmUp()
            return persisted.value
        }

        // With nothing persisted, the caller waits for the Play Services request.
        return refreshAndJoin()
    }

    /**
     * Kicks off a background refresh without awaiting. Safe to call from sync context.
     * Joins a refresh that is already in flight instead of starting another (via [refreshAndJoin]).
     */
    fun warmUp() {
        scope.launch { refreshAndJoin() }
    }

    private suspend fun refreshAndJoin(): String? {
        val job: Deferred<String?>
        synchronized(lock) {
            val current = inFlight
            // A completed Deferred is not reused, since awaiting it would only replay its old
            // result. In that case a new fetch starts.
            if (current != null && current.isActive) {
                job = current
            } else {
                val newJob = scope.async { fetchAndStore() }
                inFlight = newJob
                // The slot is cleared only if it still holds this job, so a newer job installed
                // after it is never dropped.
                newJob.invokeOnCompletion {
                    synchronized(lock) {
                        if (inFlight === newJob) inFlight = null
                    }
                }
                job = newJob
            }
        }
        return job.await()
    }

    private suspend fun fetchAndStore(): String? = withIOContext {
        val value = try {
            fetchAppSetId()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w("Failed to get App Set ID", e)
            null
        }
        cached = value
        resolved = true
        // A failed or cancelled request is persisted as null too. Later launches then return null
        // from the store without waiting, while warmUp keeps retrying in the background.
        store.putString(KEY_APP_SET_ID, value)
        value
    }

    private suspend fun fetchAppSetId(): String? = suspendCancellableCoroutine { cont ->
        val client = AppSet.getClient(context)
        val task = client.appSetIdInfo
        task.addOnSuccessListener { info ->
            val id = info?.id
            // Only the first listener to fire may resume. The isActive guard skips the rest and
            // any that fire after cancellation.
            if (cont.isActive) cont.resume(if (id.isNullOrBlank()) null else id)
        }
        task.addOnFailureListener { e ->
            logger.w("App Set ID request failed", e)
            if (cont.isActive) cont.resume(null)
        }
        task.addOnCanceledListener {
            if (cont.isActive) cont.resume(null)
        }
    }

    /**
     * Wrapper that tells a persisted null apart from no stored entry, which is the outer null.
     */
    private class Persisted(val value: String?)

    companion object {
        private const val KEY_APP_SET_ID = "app_set_id"

        private val singleton = ContextSingleton { context ->
            AppSetIdProvider(context)
        }

        /**
         * Shared instance.
         */
        fun instance(context: Context): AppSetIdProvider = singleton[context]
    }
}
