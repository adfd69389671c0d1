package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject
import java.security.MessageDigest

/**
 * What a renderer metric is about: the auction, the bid and its creative. Written under the
 * "renderer" key of every renderer metric; null fields are left out.
 */
data class RendererTelemetryContext(
    val auctionId: String,
    val requestId: String,
    val creative: String?,
    val creativeType: String?,
    val adFormat: String,
    val networkCode: String,
    val adomain: String?,
    val admHash: String?,
    val sdkVersion: String,
    val reportSnapshot: String,
    val bidPayload: String,
) {

    fun toRendererJson(): JSONObject = JSONObject().also { json ->
        json.put("auctionId", auctionId)
        json.put("requestId", requestId)
        creative?.let { json.put("creative", it) }
        creativeType?.let { json.put("creativeType", it) }
        json.put("adFormat", adFormat)
        json.put("networkCode", networkCode)
        adomain?.let { json.put("adomain", it) }
        admHash?.let { json.put("admHash", it) }
        json.put("sdkVersion", sdkVersion)
        json.put("reportSnapshot", reportSnapshot)
        json.put("bidPayload", bidPayload)
    }

    companion object {
        /** Lower-case hex SHA-256 of the markup's UTF-8 bytes; null for empty markup. */
        fun admHashFromAdm(adm: String): String? {
            if (adm.isEmpty()) return null
            val digest = MessageDigest.getInstance("SHA-256").digest(adm.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
