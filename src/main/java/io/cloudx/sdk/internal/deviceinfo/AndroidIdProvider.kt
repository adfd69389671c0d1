/*
 * Reads ANDROID_ID from the secure settings through the context's content resolver, with instances
 * obtained via a ContextSingleton built from the constructor.
 */
package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.provider.Settings
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton

/** Reads the app-scoped Settings.Secure.ANDROID_ID; "" when it cannot be read. */
internal class AndroidIdProvider(private val context: Context) {

    private val logger = CXLogger.forComponent("AndroidIdProvider")

    /**
     * A null setting becomes "" through orEmpty, and any exception is logged as a warning and also
     * yields "", so callers never see a throw.
     */
    fun getAndroidId(): String = try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    } catch (e: Exception) {
        logger.w("Failed to read Android ID", e)
        ""
    }

    companion object {
        private val singleton = ContextSingleton(::AndroidIdProvider)

        fun instance(context: Context): AndroidIdProvider = singleton.get(context)
    }
}
