package io.cloudx.sdk.jni_bridge

/**
 * Where the JNI bridge places a banner or MREC over the activity's content.
 */
internal enum class AdViewPosition {
    TopLeft,
    TopCenter,
    TopRight,
    CenterLeft,
    Centered,
    CenterRight,
    BottomLeft,
    BottomCenter,
    BottomRight;

    companion object {
        /**
         * Matches the name case-insensitively, ignoring `_`, `-` and spaces ("top_left", "TopLeft");
         * "center" is [Centered]. Anything else is [BottomCenter].
         */
        fun fromString(position: String): AdViewPosition {
            val key = position.filterNot { it == '_' || it == '-' || it == ' ' }.lowercase()
            if (key == "center") return Centered
            return entries.firstOrNull { it.name.lowercase() == key } ?: BottomCenter
        }
    }
}
