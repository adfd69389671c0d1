/*
 * Serializes a ConfigRequest to a JSON string with org.json, delegating the sdk and privacy blocks
 * to their own toJson.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.toBidRequestString
import org.json.JSONArray
import org.json.JSONObject

internal fun ConfigRequest.toJson(): String = JSONObject().apply {
    put("id", id)
    put("sdk", sdk.toJson())
    put("privacy", privacy.toJson())
    // The forceTestMode key is written only when the value is non-null.
    forceTestMode?.let { put("forceTestMode", it) }

    // Adapters array, network names converted via toBidRequestString()
    val adaptersJson = JSONArray().apply {
        this@toJson.adapterMetadata.forEach { adapter ->
            put(JSONObject().apply {
                put("network", adapter.network.toBidRequestString())
                put("adapterVersion", adapter.adapterVersion)
                put("networkSdkVersion", adapter.networkSdkVersion)
            })
        }
    }
    // The adapters key is always written; an empty metadata list gives [].
    put("adapters", adaptersJson)
}.toString()
