package io.cloudx.sdk.internal;

import org.jetbrains.annotations.NotNull;

/**
 * Receives log entries. DefaultImpls supplies empty onAdded and onRemoved bodies for handlers that
 * need neither.
 */
public interface CXLogHandler {

    void log(@NotNull CXLogger.LogEntry logEntry);

    void onAdded();

    void onRemoved();

    // Default (no-op) implementations of the optional callbacks.
    final class DefaultImpls {
        public static void onAdded(@NotNull CXLogHandler handler) {
        }

        public static void onRemoved(@NotNull CXLogHandler handler) {
        }
    }
}
