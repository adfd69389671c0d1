/*
 * Assembles the arbiter request body from the request id, the config payload token, a freshly
 * created SDK block and the configured bids serialized by toJsonArray.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import org.json.JSONObject

internal class ArbiterRequestProvider(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayloadToken: String
) {
    suspend fun create(
        requestId: String,
        configuration: CloudXArbiterConfiguration
    ): JSONObject = JSONObject().apply {
        put("id", requestId)
        put("configPayload", configPayloadToken)
        // The SDK block is rebuilt on each call.
        val sdkBlock = sdkBlockProvider.create()
        put("sdk", sdkBlock.toJson())
        put("bids", configuration.bids.toJsonArray())
    }
}
