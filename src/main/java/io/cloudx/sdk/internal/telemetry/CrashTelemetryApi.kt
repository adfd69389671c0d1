/*
 * Posts the saved crash report as one JSON body on the shared HTTP client.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient

internal class CrashTelemetryApi(context: Context, sdkKey: String) :
    TelemetryPostApi(CloudXHttpClient.instance(context), sdkKey)
