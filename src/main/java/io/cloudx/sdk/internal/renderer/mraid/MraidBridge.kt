package io.cloudx.sdk.internal.renderer.mraid

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import java.util.Locale
import org.json.JSONObject

/**
 * JavaScript interface bridge that enables communication between JavaScript (MRAID ads)
 * and the native Android SDK.
 *
 * This bridge is exposed to the WebView as [NAME].
 *
 * When JavaScript calls [postMessage] with a JSON-encoded MRAID action, this bridge:
 * 1. Parses and validates the JSON message
 * 2. Switches to the main thread
 * 3. Dispatches to the appropriate [MraidBridgeHandler] method
 * 4. Notifies the WebView that the native call is complete via the nativeCallComplete contract
 *    (except for contentError and unsupportedFeature)
 *
 * **Message Flow:**
 * 1. JS: `CloudXMRAIDBridge.postMessage(JSON.stringify({ action: "open", url: "..." }))`
 * 2. Native: Parse action → Call handler method → Signal completion
 *
 * **Supported Actions:**
 * - [ACTION_OPEN] - Open URL in browser
 * - [ACTION_CLOSE] - Close the ad
 * - [ACTION_UNLOAD] - Unload/reset the ad
 * - [ACTION_CONTENT_ERROR] - Report a media load failure
 * - [ACTION_SET_ORIENTATION_PROPERTIES] - Update orientation properties
 * - [ACTION_UNSUPPORTED_FEATURE] - Report use of an unsupported MRAID feature
 *
 * Any other action is drained: it is logged and the native call is signalled as complete.
 *
 * **Hardening:**
 * - Bridge payload size limited to [MAX_BRIDGE_MESSAGE_LENGTH] characters to prevent memory exhaustion
 * - Oversized, unparsable or action-less messages are rejected and tracked via telemetry
 *
 * **Threading:**
 * - postMessage() can be called from any thread
 * - All handler callbacks are dispatched to the main thread via [mainHandler]
 *
 * @property handler The callback interface for MRAID actions.
 * @property webViewProvider A lambda that returns the current WebView, used to signal call completion.
 * @property mainHandler Handler for posting callbacks to the main thread (injectable for testing).
 * @property rendererTelemetry Telemetry for reporting rejected bridge messages.
 */
internal class MraidBridge(
    private val handler: MraidBridgeHandler,
    private val webViewProvider: () -> WebView,
    // Injectable for testing, defaults to the main looper
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val rendererTelemetry: RendererTelemetry
) {

    private val logger = CXLogger.forComponent("MraidBridge")
    
    companion object {
        const val NAME = "CloudXMRAIDBridge"
        
        const val FEATURE_EXPAND = "expand"

        const val FEATURE_USE_CUSTOM_CLOSE = "useCustomClose"

        const val FEATURE_RESIZE = "resize"
        
        private const val ACTION_OPEN = "open"
        private const val ACTION_CLOSE = "close"
        private const val ACTION_CONTENT_ERROR = "contentError"
        private const val ACTION_UNLOAD = "unload"
        private const val ACTION_SET_ORIENTATION_PROPERTIES = "setOrientationProperties"
        private const val ACTION_UNSUPPORTED_FEATURE = "unsupportedFeature"

        // Actions outside this set never reach dispatchAction.
        private val SUPPORTED_ACTIONS = setOf(
            ACTION_OPEN,
            ACTION_CLOSE,
            ACTION_UNLOAD,
            ACTION_CONTENT_ERROR,
            ACTION_SET_ORIENTATION_PROPERTIES,
            ACTION_UNSUPPORTED_FEATURE
        )
        // The default is also one of the valid values, so the fallback always passes the same
        // check.
        private const val DEFAULT_FORCE_ORIENTATION = "none"
        private val VALID_FORCE_ORIENTATIONS = setOf(
            "portrait", "landscape", DEFAULT_FORCE_ORIENTATION
        )
        // Maximum bridge message size in characters to prevent memory exhaustion
        @VisibleForTesting
        internal const val MAX_BRIDGE_MESSAGE_LENGTH = 1_048_576
    }
    
    /**
     * Receives JSON messages from JavaScript and dispatches MRAID actions to the native handler.
     * 
     * Dispatches to the main thread before invoking handler callbacks.
     * 
     * **Expected JSON Format:**
     * ```json
     * { "action": "open", "url": "https://example.com" }
     * { "action": "close" }
     * { "action": "unload" }
     * { "action": "setOrientationProperties", "allowOrientationChange": true, "forceOrientation": "portrait" }
     * { "action": "unsupportedFeature", "feature": "expand" }
     * ```
     * 
     * **Bridge Hardening:**
     * - Message size is capped at [MAX_BRIDGE_MESSAGE_LENGTH] characters to prevent memory exhaustion
     * - Invalid or oversized messages are rejected safely and tracked via telemetry
     * 
     * @param jsonString JSON-encoded MRAID action message
     */
    fun postMessage(jsonString: String) {
        // Reject oversized payloads before parsing
        if (jsonString.length > MAX_BRIDGE_MESSAGE_LENGTH) {
            // Only the length is logged, never the payload text. No completion is signalled for
            // any rejected message.
            logger.w("MRAID bridge message exceeds $MAX_BRIDGE_MESSAGE_LENGTH-char limit (${jsonString.length} chars)")
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }

        // JSONObject throws for anything that is not a JSON object, such as an array or a bare
        // string, and that is rejected the same way as oversized input.
        val message = try {
            JSONObject(jsonString)
        } catch (e: Exception) {
            logger.e("Failed to parse MRAID bridge message (${jsonString.length} chars)", e)
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }

        // A missing, null or non-string action such as 5 comes back empty and is treated as
        // missing.
        val action = optionalString(message, "action")
        if (action.isBlank()) {
            logger.e("MRAID bridge message missing action")
            rendererTelemetry.track("method_renderer_bridge_rejected")
            return
        }

        // Unknown actions still get a completion signal, unlike the rejections above. Only their
        // length is logged.
        if (action !in SUPPORTED_ACTIONS) {
            logger.d("Draining unhandled MRAID action (${action.length} chars)")
            signalNativeCallComplete()
            return
        }

        logger.d("MRAID bridge action received: $action")
        // Validation runs on the calling thread. Only the handler calls and the completion signal
        // move to the main thread.
        mainHandler.post { dispatchAction(action, message) }
    }

    private fun dispatchAction(action: String, message: JSONObject) {
        when (action) {
            ACTION_OPEN -> {
                // A non-string url, such as a number, counts as missing and is not coerced.
                val url = message.opt("url") as? String

                // Completion is still signalled when the request is ignored.
                if (url.isNullOrBlank()) {
                    logger.w("Ignoring mraid.open with missing non-empty string url")
                    signalNativeCallComplete()
                    return
                }

                handler.onOpen(url)
                signalNativeCallComplete()
            }

            ACTION_CLOSE -> {
                handler.onClose()
                signalNativeCallComplete()
            }

            ACTION_UNLOAD -> {
                handler.onUnload()
                signalNativeCallComplete()
            }

            ACTION_CONTENT_ERROR -> {
                // A missing or blank field falls back to its default. A non-string field stops the
                // whole action without calling the handler. This action never signals completion.
                val mediaType = optionalStringOrNull(message, "mediaType", "unknown") ?: return
                val src = optionalStringOrNull(message, "src", "(unknown)") ?: return
                val error = optionalStringOrNull(message, "error", "Failed to load") ?: return
                handler.onContentError(mediaType, src, error)
            }

            ACTION_SET_ORIENTATION_PROPERTIES -> {
                // Only a real JSON boolean counts. The string "false" falls back to true.
                val allowOrientationChange = message.opt("allowOrientationChange") as? Boolean ?: true
                // Matching ignores case, so "Portrait" becomes "portrait", and anything else, like
                // "sideways", becomes "none". Locale.ROOT keeps the lowercasing the same under
                // every device locale.
                val forceOrientation = (message.opt("forceOrientation") as? String)
                    ?.lowercase(Locale.ROOT)
                    ?.takeIf { it in VALID_FORCE_ORIENTATIONS }
                    ?: DEFAULT_FORCE_ORIENTATION

                handler.onSetOrientationProperties(allowOrientationChange, forceOrientation)
                signalNativeCallComplete()
            }

            ACTION_UNSUPPORTED_FEATURE -> {
                // A blank or non-string feature is dropped silently. Completion is never signalled
                // for this action.
                val feature = optionalString(message, "feature")
                if (feature.isNotBlank()) {
                    handler.onUnsupportedFeature(feature)
                }
            }

            else -> error("Unsupported action reached dispatcher: $action")
        }
    }

    /**
     * Returns the string value of [field], the default if it is missing or blank,
     * or null (with a warning) if it holds a non-string value.
     */
    private fun optionalStringOrNull(
        message: JSONObject,
        field: String,
        defaultValue: String
    ): String? {
        // opt returns null only for an absent key. An explicit JSON null comes back as
        // JSONObject.NULL, which is not a String and so aborts.
        val value = message.opt(field) ?: return defaultValue

        return when (value) {
            is String -> value.takeIf { it.isNotBlank() } ?: defaultValue
            else -> {
                // The message names contentError because that branch is the only caller.
                logger.w("Ignoring mraid.contentError with non-string $field")
                null
            }
        }
    }

    /**
     * Notifies the WebView that the native call is complete.
     * 
     * Execution dispatched to main thread via handler.
     */
    private fun signalNativeCallComplete() {
        // evaluateJavascript requires main thread
        mainHandler.post {
            // The provider is called when the post runs, so the signal goes to whichever WebView
            // it returns at that moment.
            webViewProvider().evaluateJavascript("mraid._internal.nativeCallComplete()", null)
        }
    }
}

/**
 * Extracts optional string field from JSON message.
 * 
 * @param message The JSON message object
 * @param field Field name to extract
 * @return The field value, or empty string if missing or not a string
 */
internal fun optionalString(message: JSONObject, field: String): String =
    (message.opt(field) as? String).orEmpty()
