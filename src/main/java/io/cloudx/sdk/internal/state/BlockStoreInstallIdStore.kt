/*
 * Keeps the install ID as UTF-8 bytes under one Block Store key, asking for cloud backup on store.
 * Both calls go through call, which bounds the Play Services task by a two-second timeout and
 * turns errors into null after logging. await turns the task's success, failure and cancel
 * callbacks into a suspending result.
 */
package io.cloudx.sdk.internal.state

import android.content.Context
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.tasks.Task
import io.cloudx.sdk.internal.CXLogger
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [InstallIdStore] backed by Google Play Block Store, which survives an app reinstall and, with
 * cloud backup, a device restore.
 *
 * Every failure (no Play Services, an API error, no answer within [TIMEOUT_MS]) reads as "nothing
 * stored", so the local tiers of [InstallIdProvider] decide.
 */
internal class BlockStoreInstallIdStore(private val context: Context) : InstallIdStore {

    private val logger = CXLogger.forComponent("BlockStoreInstallIdStore")

    /**
     * A missing entry, a null result or a blank value all read as null.
     */
    override suspend fun retrieve(): String? = call("retrieve") {
        val request = RetrieveBytesRequest.Builder().setKeys(listOf(KEY)).build()
        Blockstore.getClient(context).retrieveBytes(request)
    }?.blockstoreDataMap?.get(KEY)?.bytes?.toString(Charsets.UTF_8)?.takeIf { it.isNotBlank() }

    override suspend fun store(id: String) {
        call("store") {
            val data = StoreBytesData.Builder()
                .setKey(KEY)
                .setBytes(id.toByteArray(Charsets.UTF_8))
                .setShouldBackupToCloud(true)
                .build()
            Blockstore.getClient(context).storeBytes(data)
        }
    }

    private suspend fun <T> call(what: String, task: () -> Task<T>): T? = try {
        // withTimeoutOrNull yields null once 2000 ms pass without an answer.
        withTimeoutOrNull(TIMEOUT_MS) { task().await() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.w("Block Store $what failed", e)
        null
    }

    /**
     * Failure and cancel both resume with null, so they read like an empty store; the isActive
     * checks skip resuming once the wait has been cancelled, as by the timeout.
     */
    private suspend fun <T> Task<T>.await(): T? = suspendCancellableCoroutine { cont ->
        addOnSuccessListener { if (cont.isActive) cont.resume(it) }
        addOnFailureListener { e ->
            logger.w("Block Store request failed", e)
            if (cont.isActive) cont.resume(null)
        }
        addOnCanceledListener { if (cont.isActive) cont.resume(null) }
    }

    companion object {
        private const val KEY = "cloudx_install_id"
        private const val TIMEOUT_MS = 2_000L
    }
}
