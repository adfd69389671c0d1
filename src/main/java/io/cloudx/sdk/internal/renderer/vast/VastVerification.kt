package io.cloudx.sdk.internal.renderer.vast

/**
 * OM SDK `<Verification>` declared inside `<AdVerifications>`.
 */
internal data class VastVerification(
    val vendor: String?,
    val jsResourceUrl: String,
    val verificationParameters: String?,
)
