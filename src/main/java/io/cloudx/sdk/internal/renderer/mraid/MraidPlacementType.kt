package io.cloudx.sdk.internal.renderer.mraid

/** MRAID placement type; [value] is what `mraid.getPlacementType()` returns. */
internal enum class MraidPlacementType(val value: String) {
    INLINE("inline"),
    INTERSTITIAL("interstitial"),
}
