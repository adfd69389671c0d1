package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.toCloudXError

/**
 * Loads an adapter class by name: its Kotlin-object `INSTANCE`, else a new instance from its
 * no-arg constructor. A class that is not on the class path gives null silently (that network's
 * adapter is simply not included); any other failure is logged, tracked and gives null.
 */
internal object AdapterObjectLoader {

    fun load(className: String, logger: CloudXLogger, tracker: MetricsTelemetryTracker?): Any? {
        val clazz = try {
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            return null
        }
        return try {
            val instanceField = clazz.fields.firstOrNull { it.name == "INSTANCE" }
            instanceField?.get(null) ?: clazz.getDeclaredConstructor().newInstance()
        } catch (e: Exception) {
            onFailure(className, e, logger, tracker)
        } catch (e: LinkageError) {
            onFailure(className, e, logger, tracker)
        }
    }

    private fun onFailure(className: String, e: Throwable, logger: CloudXLogger, tracker: MetricsTelemetryTracker?): Any? {
        logger.w("Failed to load adapter class $className", e)
        tracker?.track(TelemetryMetric.AdapterDiscoveryFailure(className, e.toCloudXError().toTelemetryError()))
        return null
    }
}
