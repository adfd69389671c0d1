@file:JvmName("BaseWebViewKt")

package io.cloudx.sdk.internal.renderer

import android.webkit.WebView

/**
 * Base URL for loaded markup, so relative URLs resolve against this https origin.
 */
internal const val DEFAULT_BASE_URL = "https://appassets.androidplatform.net"

internal fun WebView.loadDataWithDefaultBaseUrl(data: String) {
    loadDataWithBaseURL(DEFAULT_BASE_URL, data, "text/html", "utf-8", null)
}

/**
 * Wraps [markup] in a minimal HTML document skeleton (`<html><head>…<body>` with viewport meta
 * and reset CSS) only when the start of the trimmed [markup] does not contain an `<html` or
 * `<!doctype` tag.
 */
internal fun wrapMarkupAsHtmlDocument(markup: String): String {
    // Only the first 16 characters of the trimmed, lowercased markup are checked, so "<!DOCTYPE
    // html>" and "<HTML>" match. A tag that appears after a longer leading comment is not seen,
    // and that markup gets wrapped.
    val head = markup.trim().take(HTML_DOCUMENT_PREFIX_MAX_LENGTH).lowercase()
    val hasDocumentTag = head.contains("<!doctype") || head.contains("<html")
    // Markup that is already a document is returned as given, untrimmed.
    if (hasDocumentTag) return markup

    return """
        <!doctype html>
        <html>
        <head>
            <meta name="viewport" content="width=device-width">
            <style>html,body{margin:0;padding:0;width:100%;height:100%;background:transparent;overflow:hidden !important;}body{display:flex;align-items:center;justify-content:center;}</style>
        </head>
        <body>$markup</body>
        </html>
    """.trimIndent()
}

// 16 chars covers "<!doctype html>" (15) and "<html" (5).
private const val HTML_DOCUMENT_PREFIX_MAX_LENGTH = 16
