/*
 * Stores an arbiter outcome, with its id, platform, optional bid id and string extras, as a
 * CloudXArbiterResult.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult

internal class CXArbiterResult(
    override val id: String,
    override val platform: CloudXArbiterPlatform,
    override val bidId: String?,
    override val extras: Map<String, String>,
) : CloudXArbiterResult
