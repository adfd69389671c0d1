/*
 * Maps integer markup type codes onto enum entries.
 */
package io.cloudx.sdk.internal.bid

internal enum class OpenRtbMarkupType(val value: Int) {
    Banner(1), Video(2), Audio(3), Native(4);

    companion object {
        /**
         * Null or unmatched codes yield null.
         */
        fun from(value: Int?) = OpenRtbMarkupType.entries.find { it.value == value }
    }
}
