package io.cloudx.sdk.internal.state

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.withIOContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Single-flight provider for the per-install identifier.
 *
 * The in-flight guard prevents concurrent resolves _within a single process_; it does NOT
 * provide cross-process mutual exclusion.
 *
 * ## Storage tiers
 * - **Primary (persisted):** SharedPreferences.
 * - **Migration-only (read+delete):** legacy no-backup file — copied into the persisted tier on
 *   first resolve, then removed. Never written to.
 * - **Recovery:** [InstallIdStore], written after the ID has been persisted locally.
 */
internal class InstallIdProvider(
    private val context: Context,
    private val store: InstallIdStore = BlockStoreInstallIdStore(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("InstallIdProvider"),
) {
    companion object {
        private val singleton = ContextSingleton(::InstallIdProvider)

        fun instance(context: Context): InstallIdProvider = singleton.get(context)
    }

    /** In-flight resolve job. Nulled on completion so a later cache miss re-resolves. */
    @Volatile
    private var inFlight: Deferred<String>? = null
    private val lock = Any()

    private fun getPrefs(): SharedPreferences =
        context.getSharedPreferences("cloudx_sdk_state", Context.MODE_PRIVATE)

    /** Reads the legacy backup-excluded file (if any), then deletes it. Returns the migrated ID or null. */
    private fun migrateLegacyFile(): String? = runCatching {
        val legacy = File(context.noBackupFilesDir, "cloudx_install_id")
        if (!legacy.exists()) return null
        val id = legacy.readText().ifBlank { null }
        // A blank file is still deleted and gives null, so a new ID is generated. If reading
        // throws, the file stays and null is returned.
        legacy.delete()
        id
    }.getOrNull()

    private fun persistLocal(id: String) {
        // commit() writes synchronously, so the ID is saved locally before the store write and
        // before it is returned.
        getPrefs().edit().putString("install_id", id).commit()
    }

    private fun prefsId(): String? = getPrefs().getString("install_id", null)?.takeIf { it.isNotBlank() }

    /**
     * Reconciles backup and persisted tiers: if both exist but differ, the store wins;
     * if store is null and persisted is not, pushes persisted up.
     */
    private suspend fun reconcile() {
        // Nothing is persisted yet, so there is nothing to reconcile.
        val persisted = prefsId() ?: return
        val stored = store.retrieve()?.takeIf { it.isNotBlank() }
        when {
            stored != null -> {
                if (stored != persisted) {
                    persistLocal(stored)
                }
            }

            else -> {
                store.store(persisted)
            }
        }
    }

    /**
     * The single resolve body. Runs on the IO context.
     */
    private suspend fun resolveOnce(): String = withIOContext {
        // Local persisted tier
        prefsId()?.let { return@withIOContext it }

        // Recover from the backup store
        store.retrieve()?.takeIf { it.isNotBlank() }?.let {
            // The recovered ID is only copied down; the store already holds it.
            persistLocal(it)
            return@withIOContext it
        }

        // Migrate legacy storage file
        migrateLegacyFile()?.let {
            persistLocal(it)
            store.store(it)
            return@withIOContext it
        }

        // Generate and store the install ID
        randomUUID().also {
            persistLocal(it)
            store.store(it)
        }
    }

    /**
     * Returns the per-install identifier, resolving from cache, migration, or generation.
     */
    suspend fun getInstallId(): String = withIOContext {
        // Fast path: once the ID is persisted, no lock or job is needed.
        prefsId()?.let { return@withIOContext it }
        // Reuse an active resolve, otherwise start a new one shared by concurrent callers
        val fetch = synchronized(lock) {
            // An inactive job that is finished but not yet cleared is never reused, so a new
            // resolve starts. Running it in the provider's scope means a cancelled caller stops
            // only its own await.
            inFlight?.takeIf { it.isActive } ?: scope.async { resolveOnce() }.also { job ->
                inFlight = job
                job.invokeOnCompletion {
                    synchronized(lock) {
                        // The identity check stops an older job's completion from clearing a newer
                        // job started after it.
                        if (inFlight === job) {
                            inFlight = null
                        }
                    }
                }
            }
        }
        fetch.await()
    }

    /**
     * Warm-up entry: launches a background coroutine that reconciles backup and
     * persisted tiers.
     */
    fun warmUp() {
        scope.launch {
            reconcile()
        }
    }

    /** Runs the reconciliation in the caller's context. */
    internal suspend fun warmUpBlocking() {
        reconcile()
    }
}
