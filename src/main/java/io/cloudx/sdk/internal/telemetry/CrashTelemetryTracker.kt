package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlock
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps the report of an SDK crash in a file while the process dies, and posts it on the next
 * initialization. A null [endpoint] turns crash reports off.
 */
internal class CrashTelemetryTracker private constructor(
    private val pendingCrashFile: File,
    private val sdkBlock: SDKBlock,
    private val configPayload: String,
    private val endpoint: String?,
    private val api: CrashTelemetryApi,
    private val clock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CrashTelemetryTracker"),
) {
    private val logger = CXLogger.forComponent("CrashTelemetryTracker")

    /** Written on the crashing thread, synchronously, since the process ends right after. */
    fun persistCrash(thread: Thread, throwable: Throwable) {
        if (endpoint == null) return
        runCatching {
            val crash = JSONObject().apply {
                put("thread", thread.name)
                put("exception", throwable.javaClass.name)
                throwable.message?.let { put("message", it) }
                put("stackTrace", throwable.stackTraceToString())
            }
            val report = newTelemetryEnvelope(sdkBlock.toJson(), configPayload, clock).put("crash", crash)
            pendingCrashFile.writeText(report.toString())
        }
    }

    /** The file is deleted once posted; a failed post keeps it for the next initialization. */
    fun sendPendingCrash() {
        scope.launch {
            if (!pendingCrashFile.exists()) return@launch
            val report = runCatching { JSONObject(pendingCrashFile.readText()) }.getOrNull()
            if (endpoint == null || report == null) {
                pendingCrashFile.delete()
                return@launch
            }
            when (val result = api.post(endpoint, report)) {
                is CXResult.Success -> pendingCrashFile.delete()
                is CXResult.Failure -> logger.w("Pending crash not sent: ${result.error.formattedMessage}")
            }
        }
    }

    companion object {
        fun create(
            context: Context,
            sdkBlock: SDKBlock,
            configPayload: String,
            endpoint: String?,
            api: CrashTelemetryApi,
            clock: TrustedClock,
        ) = CrashTelemetryTracker(
            File(context.filesDir, "cloudx_pending_crash.json"),
            sdkBlock, configPayload, endpoint, api, clock,
        )
    }
}
