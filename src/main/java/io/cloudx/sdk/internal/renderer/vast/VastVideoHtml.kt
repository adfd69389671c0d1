/*
 * Builds the HTML page that plays a VAST video by filling a template with the video URL, mute
 * state and bridge name.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.internal.renderer.renderJsTemplate

internal object VastVideoHtml {

    fun build(
        context: Context,
        videoUrl: String,
        muted: Boolean,
        template: String = VastVideoHtmlAsset.load(context),
    ): String {
        // When not muted, `MUTED_ATTRIBUTE` is filled with an empty string instead of `muted`.
        return renderJsTemplate(
            template,
            mapOf(
                "VIDEO_URL" to videoUrl,
                "MUTED_ATTRIBUTE" to if (muted) "muted" else "",
                "BRIDGE_NAME" to VastBridge.NAME,
            ),
        )
    }
}
