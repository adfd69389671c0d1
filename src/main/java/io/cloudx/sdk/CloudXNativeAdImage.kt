package io.cloudx.sdk

import android.graphics.drawable.Drawable
import android.net.Uri

/**
 * An image asset of a native ad: a ready drawable, or the uri of a local file to decode.
 */
class CloudXNativeAdImage(
    val drawable: Drawable? = null,
    val uri: Uri? = null,
)
