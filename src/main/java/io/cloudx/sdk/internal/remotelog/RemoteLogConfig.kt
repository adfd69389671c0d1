package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel

/**
 * Configuration for a [RemoteLogHandler].
 *
 * All fields except [minLevel] are optional — their defaults disable that restriction.
 *
 * @param minLevel Lowest severity to collect. Entries below this level are ignored.
 * @param messageFilters If non-empty, only entries whose message contains at least one of
 *   these strings (case-insensitive) are sent. An empty list means no filtering.
 * @param durationSeconds If non-null, collect logs for this many seconds, then auto-stop.
 * @param maxEntries If non-null, stop after this many entries have been sent.
 */
internal data class RemoteLogConfig(
    val minLevel: CloudXLogLevel,
    val messageFilters: List<String> = emptyList(),
    val durationSeconds: Long? = null,
    val maxEntries: Int? = null,
)
