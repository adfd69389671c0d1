package io.cloudx.sdk.internal

/**
 * Receives log entries. onAdded and onRemoved have empty bodies for handlers that need neither.
 */
interface CXLogHandler {

    fun log(entry: CXLogger.LogEntry)

    fun onAdded() {}

    fun onRemoved() {}
}
