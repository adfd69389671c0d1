/*
 * Defines the closed set of WebView renderer failures, each pairing a fixed Category with a
 * message built from the renderer's name. Each variant's toCloudXError returns a CloudXError with
 * code ADAPTER_INTERNAL_ERROR whose cause is the nested Exception carrying the category, the
 * message and any underlying Throwable or numeric code. Because the category travels inside that
 * cause, code holding only the CloudXError can recover it later by casting the cause back to
 * Exception. Only LoadCallFailed carries a Throwable, and only MainFrameLoadFailed can carry an
 * error code.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode

/**
 * Typed errors surfaced by the WebView-based renderers. Each category maps to an iOS
 * canonical reason via [toIosCanonicalReason].
 */
internal sealed interface RendererError {

    /** Renderer-failure category surfaced in CloudXError metadata. */
    val category: Category

    /** Underlying cause when one exists. */
    val cause: Throwable?

    /** Converts to a [CloudXError] carrying a [RendererError.Exception] with this error's category. */
    fun toCloudXError(): CloudXError

    /**
     * Each constant is stored on the wrapping Exception and so survives conversion to CloudXError;
     * the category mapping elsewhere uses an exhaustive when without else, so adding a constant
     * requires a matching branch there.
     */
    enum class Category {
        LoadCallFailed,
        MainFrameLoadFailed,
        RenderProcessGone,
        DocumentStartScriptUnsupported,
        BridgeUnsupported,
        UnrecoverableWebViewError,
    }

    /**
     * The one variant with a non-null cause; the Throwable is passed as the wrapped Exception's
     * cause, so it stays reachable from the returned CloudXError.
     */
    data class LoadCallFailed(private val rendererName: String, override val cause: Throwable) : RendererError {
        override val category: Category = Category.LoadCallFailed

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName failed to start loading creative HTML."
            // The package-level CloudXError function builds the error.
            return io.cloudx.sdk.CloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                message = message,
                cause = Exception(category, message, cause),
            )
        }
    }

    data class RenderProcessGone(private val rendererName: String) : RendererError {
        override val category: Category = Category.RenderProcessGone
        override val cause: Throwable? = null

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName render process exited unexpectedly."
            return io.cloudx.sdk.CloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                message = message,
                cause = Exception(category, message),
            )
        }
    }

    /**
     * Like the other cause-less variants, it differs from its siblings only in category and
     * message, with no Throwable or error code attached.
     */
    data class DocumentStartScriptUnsupported(private val rendererName: String) : RendererError {
        override val category: Category = Category.DocumentStartScriptUnsupported
        override val cause: Throwable? = null

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName requires WebView document-start script injection."
            return io.cloudx.sdk.CloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                message = message,
                cause = Exception(category, message),
            )
        }
    }

    data class BridgeUnsupported(private val rendererName: String) : RendererError {
        override val category: Category = Category.BridgeUnsupported
        override val cause: Throwable? = null

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName requires WebView web-message listeners for playback events."
            return io.cloudx.sdk.CloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                message = message,
                cause = Exception(category, message),
            )
        }
    }

    data class MainFrameLoadFailed(
        private val rendererName: String,
        private val description: String,
        private val failingUrl: String,
        private val errorCode: Int? = null,
    ) : RendererError {
        override val category: Category = Category.MainFrameLoadFailed
        override val cause: Throwable? = null

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName main-frame load failed: $description ($failingUrl)"
            // errorCode is passed by name so the Exception's cause parameter keeps its null
            // default.
            return io.cloudx.sdk.CloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                message = message,
                cause = Exception(category, message, errorCode = errorCode),
            )
        }
    }

    data class UnrecoverableWebViewError(private val rendererName: String) : RendererError {
        override val category: Category = Category.UnrecoverableWebViewError
        override val cause: Throwable? = null

        override fun toCloudXError(): CloudXError {
            val message = "$rendererName encountered an unrecoverable WebView error."
            return io.cloudx.sdk.CloudXError(
                code = CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
                message = message,
                cause = Exception(category, message),
            )
        }
    }

    /**
     * Exposes category and errorCode as properties so they can be read back after casting a
     * CloudXError's cause, while message and cause go to RuntimeException unchanged.
     */
    class Exception(
        val category: Category,
        message: String,
        cause: Throwable? = null,
        val errorCode: Int? = null,
    ) : RuntimeException(message, cause)
}
