package io.cloudx.sdk.internal.renderer.vast

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random
import kotlin.time.Duration

/**
 * Replaces the VAST 4 macros of a tracker URL. A known macro whose value is unknown becomes `-1`;
 * unknown macros are left as they are. Values are URL-encoded.
 */
internal object VastMacros {

    private val MACRO = Regex("\\[([A-Z_]+)]")

    fun substitute(url: String, macros: VastMacroValues): String =
        MACRO.replace(url) { match ->
            val value = when (match.groupValues[1]) {
                "CONTENTPLAYHEAD", "MEDIAPLAYHEAD" -> macros.contentPlayhead?.let(::formatPlayhead) ?: UNKNOWN
                "ASSETURI" -> macros.assetUri ?: UNKNOWN
                "ERRORCODE" -> macros.errorCode?.toString() ?: UNKNOWN
                "REASON" -> macros.reason?.toString() ?: UNKNOWN
                // Eight random digits, so each beacon has its own URL.
                "CACHEBUSTING" -> Random.nextInt(10_000_000, 100_000_000).toString()
                "TIMESTAMP" -> timestamp()
                else -> return@replace match.value
            }
            URLEncoder.encode(value, "UTF-8")
        }

    /** HH:MM:SS.mmm, e.g. 75.5 s gives 00:01:15.500. */
    private fun formatPlayhead(playhead: Duration): String {
        val totalMillis = playhead.inWholeMilliseconds.coerceAtLeast(0L)
        val hours = totalMillis / 3_600_000
        val minutes = totalMillis / 60_000 % 60
        val seconds = totalMillis / 1000 % 60
        val millis = totalMillis % 1000
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, millis)
    }

    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

    private const val UNKNOWN = "-1"
}
