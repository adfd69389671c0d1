package io.cloudx.sdk.internal.ads.nativead

import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView

import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.R
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withMainContext

import java.util.Locale

import kotlinx.coroutines.launch

internal object NativeImageAssetBinder {

    // Use a dedicated IO scope for off-main work.
    private val scope = ThreadUtils.createIOScope("NativeImageAssetBinder")

    /**
     * Bind a CloudXNativeAdImage to the given ImageView.
     *
     * - If a Drawable is present, it sets it immediately.
     * - If only a local URI is present, it decodes a downscaled bitmap asynchronously (IO), then sets it on the main thread.
     * - Clears any stale bound URI on the view when nothing is bound.
     */
    fun bind(view: ImageView?, image: CloudXNativeAdImage?): Boolean {
        if (view == null) return false

        if (image == null) {
            clearPendingUri(view)
            return false
        }

        // Prefer local drawable when present (no IO needed)
        image.drawable?.let { dw ->
            clearPendingUri(view)
            view.setImageDrawable(dw)
            return true
        }

        val uri = image.uri ?: run {
            clearPendingUri(view)
            return false
        }

        if (!isLocalUri(uri)) {
            clearPendingUri(view)
            return false
        }

        // Remember the pending URI so that a decode finishing for another URI is ignored.
        view.setTag(R.id.cloudx_native_image_asset_uri, uri)
        setAndDownscaleImageUri(view, uri)
        return true
    }

    private fun clearPendingUri(view: ImageView) {
        view.setTag(R.id.cloudx_native_image_asset_uri, null)
    }

    internal fun isLocalUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.US)
        // A URI with no scheme counts as local only for an absolute path like "/sdcard/a.png". A
        // relative path like "img/a.png" is rejected.
        return if (scheme == null || scheme == "") {
            // No scheme: treat absolute paths as local files.
            uri.path?.startsWith("/") == true
        } else {
            // Only file URIs pass; content and http(s) URIs return false.
            scheme == ContentResolver.SCHEME_FILE
        }
    }

    private fun setAndDownscaleImageUri(view: ImageView, uri: Uri) {
        if (view.height > 0 && view.width > 0) {
            setAndDownscaleBitmap(view, uri)
        } else {
            // Defer until the view has a laid-out size.
            view.post { setAndDownscaleBitmap(view, uri) }
        }
    }

    private fun setAndDownscaleBitmap(view: ImageView, uri: Uri) {
        val path = uri.path ?: return
        val (reqWidth, reqHeight) = targetSizeFor(view)

        scope.launch {
            // This first pass reads only the dimensions, without allocating pixels. If the file
            // can't be read, no downsampling is applied.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, options)

            options.inSampleSize = calculateInSampleSize(
                options.outWidth, options.outHeight, reqWidth, reqHeight
            )
            options.inJustDecodeBounds = false

            val decodedBitmap = BitmapFactory.decodeFile(path, options)

            withMainContext {
                // The decode ran off the main thread, so skip the result if it failed or if the
                // view was cleared or rebound to another URI meanwhile.
                if (decodedBitmap != null &&
                    view.getTag(R.id.cloudx_native_image_asset_uri) == uri
                ) {
                    view.setImageBitmap(decodedBitmap)
                }
            }
        }
    }

    private fun calculateInSampleSize(
        rawWidth: Int,
        rawHeight: Int,
        requiredWidth: Int,
        requiredHeight: Int
    ): Int {
        var inSampleSize = 1
        if (rawHeight > requiredHeight || rawWidth > requiredWidth) {
            // Doubles while either halved side still reaches its target, e.g. 4000x3000 into
            // 500x500 gives 8, which decodes to 500x375.
            while ((rawHeight / (inSampleSize * 2)) >= requiredHeight ||
                (rawWidth / (inSampleSize * 2)) >= requiredWidth
            ) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun targetSizeFor(view: ImageView): Pair<Int, Int> {
        val w = view.width
        val h = view.height
        if (w > 0 && h > 0) return w to h

        // sensible fallback if not laid out yet
        val dm = view.resources.displayMetrics
        val fallbackSize = minOf(dm.widthPixels, dm.heightPixels)
        // The target is never zero, because a zero target would keep the loop condition in
        // calculateInSampleSize true.
        return fallbackSize.takeIf { it > 0 }?.let { it to it } ?: 1 to 1
    }
}
