/*
 * Log severity levels, each carrying a fixed numeric priority from 0 for VERBOSE up to 5 for NONE.
 */
package io.cloudx.sdk;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum CloudXLogLevel {
    VERBOSE(0),
    DEBUG(1),
    INFO(2),
    WARN(3),
    ERROR(4),
    NONE(5);

    /**
     * Entries list built once from values(), so getEntries returns the same object on every call.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int priority;

    CloudXLogLevel(int priority) {
        this.priority = priority;
    }

    @NotNull
    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final int getPriority() {
        return this.priority;
    }
}
