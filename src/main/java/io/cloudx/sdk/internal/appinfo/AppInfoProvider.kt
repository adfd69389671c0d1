package io.cloudx.sdk.internal.appinfo

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The host app's package name and version name. Read once from the PackageManager and kept in
 * memory.
 */
internal class AppInfoProvider(
    private val context: Context,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AppInfoProvider"),
) {
    private val logger = CXLogger.forComponent("AppInfoProvider")

    @Volatile
    private var cached: AppInfo? = null

    suspend fun getAppInfo(): AppInfo = cached ?: withIOContext { resolve() }.also { cached = it }

    /** Resolves the app info in the background so the first [getAppInfo] does not wait. */
    fun warmUp() {
        scope.launch { getAppInfo() }
    }

    private fun resolve(): AppInfo {
        val packageName = context.packageName
        // An unreadable version is sent as "" rather than failing the caller.
        val appVersion = try {
            context.packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        } catch (e: Exception) {
            logger.w("Failed to read app version", e)
            ""
        }
        return AppInfo(packageName, appVersion)
    }

    companion object {
        private val singleton = ContextSingleton(::AppInfoProvider)

        fun instance(context: Context): AppInfoProvider = singleton.get(context)
    }
}

internal data class AppInfo(val packageName: String, val appVersion: String)
