@file:JvmName("HttpClientKt")

package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.LogcatHandler
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.logging.HttpLoggingInterceptor

// HttpClient module-specific / shared helpers

// region Interceptor
internal fun createLoggingInterceptor() =
    HttpLoggingInterceptor { message ->
        CXLogger.d("CloudXHttpClient", message)
    }.apply {
        // Log bodies whenever logging is enabled; otherwise log nothing.
        setLevel(
            if (LogcatHandler.minLevel != CloudXLogLevel.NONE) HttpLoggingInterceptor.Level.BODY
            else HttpLoggingInterceptor.Level.NONE
        )
        // Avoid Authorization header in logs
        redactHeader("Authorization")
    }
// endregion

internal fun String.toHttpHostOrNull(): String? =
    toHttpUrlOrNull()?.host
