package io.cloudx.sdk

/**
 * The winner of an arbiter run: the platform that won and, when known, the id of its bid.
 */
interface CloudXArbiterResult {
    val id: String
    val platform: CloudXArbiterPlatform
    val bidId: String?
    val extras: Map<String, String>
}
