/*
 * Fills {{name}} placeholders in JavaScript text and escapes values for use in single-quoted
 * string literals.
 */
package io.cloudx.sdk.internal.renderer

private const val PLACEHOLDER_START = "{{"
private const val PLACEHOLDER_END = "}}"

/**
 * Copies the text between placeholders unchanged and swaps each name for its map value, which is
 * inserted verbatim. An unterminated or unknown placeholder throws IllegalArgumentException. For
 * example, "a({{x}})" with x mapped to "1" gives "a(1)".
 */
internal fun renderJsTemplate(template: String, placeholders: Map<String, String>): String {
    val out = StringBuilder(template.length)
    var index = 0
    while (index < template.length) {
        val start = template.indexOf(PLACEHOLDER_START, index)
        if (start == -1) {
            out.append(template, index, template.length)
            break
        }
        out.append(template, index, start)
        val nameStart = start + PLACEHOLDER_START.length
        val end = template.indexOf(PLACEHOLDER_END, nameStart)
        require(end != -1) { "Unterminated JavaScript placeholder at index $start" }
        val name = template.substring(nameStart, end)
        val value = requireNotNull(placeholders[name]) {
            "Unknown JavaScript placeholder at index $start: $name"
        }
        out.append(value)
        index = end + PLACEHOLDER_END.length
    }
    return out.toString()
}

/**
 * Escapes backslashes, single quotes, CR, LF, U+2028 and U+2029 so the result can sit inside a
 * single-quoted JavaScript string. Double quotes are left as they are.
 */
internal fun String.toJavaScriptPlaceholderValue(): String {
    val out = StringBuilder(this.length)
    this.forEach { char ->
        when (char) {
            '\\' -> out.append("\\\\")
            '\'' -> out.append("\\'")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\u2028' -> out.append("\\u2028")
            '\u2029' -> out.append("\\u2029")
            else -> out.append(char)
        }
    }
    return out.toString()
}
