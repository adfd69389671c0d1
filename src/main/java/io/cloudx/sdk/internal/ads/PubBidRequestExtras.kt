/*
 * Keeps publisher extras for bid requests in a concurrent map. Blank keys are logged and ignored,
 * a null value removes its key, and other values are stored only when coercion returns non-null.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.coercePubBidRequestExtra
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

internal class PubBidRequestExtras {

    private val logger = CXLogger.forComponent("PubBidRequestExtras")
    private val map = ConcurrentHashMap<String, Any>()

    operator fun set(key: String, value: Any?) {
        when {
            key.isBlank() -> logger.w("Ignoring local extra parameter with empty key")
            value == null -> map.remove(key)
            else -> coercePubBidRequestExtra(key, value, logger)?.let { valueNotNull ->
                map.put(key, valueNotNull)
            } ?: Unit
        }
    }

    /**
     * Copies into a plain HashMap, so later set calls don't change what callers hold.
     */
    fun snapshot(): Map<String, Any> = HashMap(map)
}
