package io.cloudx.sdk.internal.renderer

/**
 * Scheme allowlist for click URLs that renderers hand off to external components.
 *
 * URLs whose scheme is not on the allowlist are rejected.
 */
internal object RendererClickUrlPolicy {

    private val allowedExternalSchemes: Set<String> = setOf(
        /* https:// and plain http:// navigations. */
        "http",
        "https",
        /* Google Play market:// deep-link. */
        "market",
        /* Android intent:// scheme. */
        "intent",
    )

    /**
     * Returns the trimmed URL when its scheme is allowed for handoff to an external
     * component, otherwise null.
     */
    fun toExternalUrl(url: String): String? {
        // Trimmed first so surrounding whitespace cannot hide the scheme; the trimmed form is what
        // gets handed off.
        val trimmed = url.trim()
        if (trimmed.isBlank()) return null
        val scheme = extractScheme(trimmed) ?: return null
        if (scheme !in allowedExternalSchemes) return null
        return trimmed
    }

    /** Extracts the lower-cased scheme (chars before the first ':') or null. */
    private fun extractScheme(candidate: String): String? {
        val colon = candidate.indexOf(':')
        // Rejects a URL with no colon (-1) or an empty scheme such as ":foo".
        if (colon <= 0) return null
        val head = candidate.substring(0, colon)
        if (!head.first().isLetter()) return null
        for (ch in head) {
            // A scheme starts with a letter and may then hold letters, digits, '+', '-' or '.';
            // anything else rejects the URL.
            if (!ch.isLetterOrDigit() && ch != '+' && ch != '-' && ch != '.') return null
        }
        // Lower-cased so "HTTPS:" matches the lower-case allowlist.
        return head.lowercase()
    }

    /**
     * A null scheme is never allowed, and the match ignores case.
     */
    fun isAllowedScheme(scheme: String?): Boolean =
        scheme?.lowercase()?.let { it in allowedExternalSchemes } ?: false
}
