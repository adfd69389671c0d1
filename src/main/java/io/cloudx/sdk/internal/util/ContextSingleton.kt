package io.cloudx.sdk.internal.util

import android.content.Context

/**
 * Holds one instance, built on first use from the application context of the caller's context.
 */
class ContextSingleton<T>(private val create: (Context) -> T) {

    @Volatile
    private var instance: T? = null

    operator fun get(context: Context): T =
        instance ?: synchronized(this) {
            instance ?: create(context.applicationContext ?: context).also { instance = it }
        }
}
