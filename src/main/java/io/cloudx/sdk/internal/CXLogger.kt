/*
 * Routes SDK log messages from two entry points, the tag helpers d, w and e and the prefixed
 * component loggers. Both build a bracketed message, wrap it in a timestamped LogEntry and pass it
 * to the Logcat handler first, then to each handler currently in the list. Handlers join through
 * addHandler, which calls their onAdded, and leave only all at once through resetHandlers, which
 * calls onRemoved on each one removed.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXLogger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's log: every entry goes to [LogcatHandler] and to the handlers added since the last
 * [resetHandlers]. The component name is put into the message as "[Component] message".
 */
object CXLogger {

    class LogEntry(
        val level: CloudXLogLevel,
        val message: String,
        val timestamp: Long,
        val throwable: Throwable?,
    )

    /**
     * A copy-on-write list lets logging threads iterate while handlers are added or cleared; each
     * iteration walks the snapshot taken when it began.
     */
    private val handlers = CopyOnWriteArrayList<CXLogHandler>()

    fun forComponent(component: String): CloudXLogger = ComponentLogger("[$component]")

    /**
     * Example: forAdUnit("AdLoader", "u1") prefixes every message with "[AdLoader] [u1]".
     */
    fun forAdUnit(component: String, adUnitId: String): CloudXLogger =
        ComponentLogger("[$component] [$adUnitId]")

    fun addHandler(handler: CXLogHandler) {
        handlers.add(handler)
        /**
         * onAdded runs after the handler is in the list, so a log call on another thread can reach
         * it before onAdded returns.
         */
        handler.onAdded()
    }

    /**
     * Removes every added handler; Logcat output stays.
     */
    fun resetHandlers() {
        // The snapshot is taken before clearing so that onRemoved is called on exactly the
        // handlers that were in the list.
        val removed = handlers.toList()
        handlers.clear()
        removed.forEach { it.onRemoved() }
    }

    fun d(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.DEBUG, "[$tag] $message", throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.WARN, "[$tag] $message", throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.ERROR, "[$tag] $message", throwable)

    private fun log(level: CloudXLogLevel, message: String, throwable: Throwable?) {
        val entry = LogEntry(level, message, System.currentTimeMillis(), throwable)
        // Logcat receives every entry whether or not handlers are registered; LogcatHandler
        // applies its own level filter.
        LogcatHandler.log(entry)
        handlers.forEach { it.log(entry) }
    }

    private class ComponentLogger(private val prefix: String) : CloudXLogger {
        /**
         * Each level method places the prefix before the message, giving e.g. "[AdLoader] [u1]
         * Loaded bid".
         */
        override fun v(message: String, throwable: Throwable?) = log(CloudXLogLevel.VERBOSE, "$prefix $message", throwable)
        override fun d(message: String, throwable: Throwable?) = log(CloudXLogLevel.DEBUG, "$prefix $message", throwable)
        override fun i(message: String, throwable: Throwable?) = log(CloudXLogLevel.INFO, "$prefix $message", throwable)
        override fun w(message: String, throwable: Throwable?) = log(CloudXLogLevel.WARN, "$prefix $message", throwable)
        override fun e(message: String, throwable: Throwable?) = log(CloudXLogLevel.ERROR, "$prefix $message", throwable)
    }
}
