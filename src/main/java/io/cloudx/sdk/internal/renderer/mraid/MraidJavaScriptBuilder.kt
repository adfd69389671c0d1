package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.internal.renderer.renderJsTemplate
import io.cloudx.sdk.internal.renderer.toJavaScriptPlaceholderValue
import java.io.IOException

/**
 * Builds the MRAID runtime injected at document start from the `cloudx_mraid.js` template.
 */
internal class MraidJavaScriptBuilder(context: Context) {

    private val appContext: Context = context.applicationContext

    /**
     * [exposeMraidEnv] also publishes `window.MRAID_ENV` with the SDK version, [deviceId] (IFA) and
     * [lmtEnabled]. Throws IOException when the template cannot be read and
     * IllegalArgumentException when it holds an unknown placeholder.
     */
    @Throws(IOException::class)
    fun build(
        placementType: MraidPlacementType,
        exposeMraidEnv: Boolean,
        deviceId: String,
        lmtEnabled: Boolean,
    ): String = renderJsTemplate(
        MraidJavaScriptAsset.load(appContext),
        mapOf(
            "BRIDGE_NAME" to MraidBridge.NAME.toJavaScriptPlaceholderValue(),
            "PLACEMENT_TYPE" to placementType.value.toJavaScriptPlaceholderValue(),
            "EXPOSE_MRAID_ENV" to exposeMraidEnv.toString(),
            "SDK_VERSION" to SDK_VERSION.toJavaScriptPlaceholderValue(),
            "IFA" to deviceId.toJavaScriptPlaceholderValue(),
            "LIMIT_AD_TRACKING" to lmtEnabled.toString(),
        ),
    )

    private companion object {
        const val SDK_VERSION = "4.1.7"
    }
}
