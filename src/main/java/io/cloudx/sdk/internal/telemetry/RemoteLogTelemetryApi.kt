package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Its client has no HTTP logging: the logged request lines would be collected as log entries and
 * uploaded again by the next batch.
 */
internal class RemoteLogTelemetryApi(context: Context, sdkKey: String) : TelemetryPostApi(
    CloudXHttpClient.instance(context).newBuilder()
        .apply { interceptors().removeAll { it is HttpLoggingInterceptor } }
        .build(),
    sdkKey,
)
