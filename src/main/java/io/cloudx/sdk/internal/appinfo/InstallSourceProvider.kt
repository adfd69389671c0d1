package io.cloudx.sdk.internal.appinfo

import android.content.Context
import android.content.pm.PackageManager
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException

/**
 * Resolves the installer package name (the app store that delivered the app).
 *
 * `null` when no installer is recorded. Result is memoized: the value is cached in memory after
 * the first call, and also persisted to disk so subsequent process launches skip the
 * [android.content.pm.PackageManager] lookup (and reuse whatever resolved earlier, including `null`).
 * A transient resolution failure is not persisted, so the next process retries.
 * Resolution failures are logged and resolve to `null`.
 */
internal class InstallSourceProvider(
    private val appContext: Context,
    private val buildInfo: BuildInfoProvider,
    private val store: DeviceIdStore = DeviceIdStore.instance(appContext),
) {

    private val logger = CXLogger.forComponent("InstallSourceProvider")

    @Volatile private var fetched = false
    @Volatile private var cachedInstallerPackage: String? = null

    suspend fun getInstallerPackage(): String? {
        // Fast path once a value is known. Two first calls racing past it both resolve, and both
        // write the same result.
        if (fetched) return cachedInstallerPackage
        return withIOContext {
            // contains() is checked first so that a persisted null counts as already resolved, and
            // the lookup is not repeated on every launch.
            if (store.contains(KEY_INSTALLER)) {
                val persisted = store.getString(KEY_INSTALLER)
                cachedInstallerPackage = persisted
                fetched = true
                return@withIOContext persisted
            }
            var resolvedSuccessfully = true
            val resolved = try {
                @Suppress("DEPRECATION")
                val pm: PackageManager = appContext.packageManager
                val pkg = appContext.packageName
                // On R and later, getInstallSourceInfo is used. Older releases only have the
                // deprecated getInstallerPackageName.
                val installer = if (buildInfo.isAtLeastR()) {
                    pm.getInstallSourceInfo(pkg).installingPackageName
                } else {
                    pm.getInstallerPackageName(pkg)
                }
                // A blank installer name is treated the same as no installer.
                installer?.takeIf { it.isNotBlank() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.w("Failed to resolve installer package", e)
                resolvedSuccessfully = false
                null
            }
            cachedInstallerPackage = resolved
            fetched = true
            // After a failure, null is cached in memory for this process only. Nothing is written,
            // so a later process retries.
            if (resolvedSuccessfully) store.putString(KEY_INSTALLER, resolved)
            resolved
        }
    }

    companion object {
        private const val KEY_INSTALLER = "installer_package"

        private val singleton = ContextSingleton { context ->
            InstallSourceProvider(context, BuildInfoProvider())
        }

        /**
         * Shared instance.
         */
        fun instance(context: Context): InstallSourceProvider = singleton[context]
    }
}
