package io.cloudx.sdk.internal.renderer.vast.media

import android.content.Context
import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The flat directory `cacheDir/cloudx_vast` that holds downloaded VAST media while their ads live;
 * VastMediaRequestHandler serves files from it by name. Each download gets its own file, deleted
 * with its ad; files left over from an earlier process are removed once they are a day old.
 */
internal class VastMediaCache(val directory: File) {

    /** A new, not yet existing file for [mediaFile], named with the extension of its type. */
    fun newFile(mediaFile: VastMediaFile): File {
        directory.mkdirs()
        evictStale()
        return File(directory, UUID.randomUUID().toString() + extensionFor(mediaFile.mimeType))
    }

    fun delete(file: File): Boolean = file.delete()

    private fun evictStale() {
        val cutoff = System.currentTimeMillis() - MAX_AGE_MILLIS
        directory.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }
    }

    private fun extensionFor(mimeType: String?): String = when (mimeType?.trim()?.lowercase()) {
        "video/webm" -> ".webm"
        "video/3gpp" -> ".3gp"
        else -> ".mp4"
    }

    companion object {
        const val DIRECTORY_NAME = "cloudx_vast"
        private val MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(1)

        fun forContext(context: Context): VastMediaCache =
            VastMediaCache(File(context.cacheDir, DIRECTORY_NAME))
    }
}
