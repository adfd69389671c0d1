package io.cloudx.sdk.internal.tracker.crash

import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker

/**
 * Records crashes that pass through SDK code, then hands every crash on to the handler that was
 * installed before.
 */
internal class CrashReportingService(
    private val tracker: CrashTelemetryTracker,
) {
    private class SdkCrashHandler(
        val tracker: CrashTelemetryTracker,
        val next: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            if (throwable.isFromSdk()) tracker.persistCrash(thread, throwable)
            next?.uncaughtException(thread, throwable)
        }
    }

    /** A repeated initialization replaces the SDK handler instead of stacking a second one. */
    fun registerSdkCrashHandler() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        val next = if (current is SdkCrashHandler) current.next else current
        Thread.setDefaultUncaughtExceptionHandler(SdkCrashHandler(tracker, next))
    }

    fun sendPendingCrash() = tracker.sendPendingCrash()
}

private fun Throwable.isFromSdk(): Boolean =
    generateSequence(this) { it.cause }.take(10).any { t ->
        t.stackTrace.any { it.className.startsWith("io.cloudx.") }
    }
