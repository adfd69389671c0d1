package io.cloudx.sdk.internal.state

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide targeting values set through the public API and read into each bid request.
 */
internal object SdkKeyValueState {
    @Volatile
    var hashedUserId: String? = null

    val userKeyValues: MutableMap<String, String> = ConcurrentHashMap()
    val appKeyValues: MutableMap<String, String> = ConcurrentHashMap()
}
