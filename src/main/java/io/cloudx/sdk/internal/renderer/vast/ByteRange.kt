/*
 * Models an HTTP byte-range request as a whole body, one first-to-last slice, or unsatisfiable.
 */
package io.cloudx.sdk.internal.renderer.vast

/** HTTP byte-range request modes. */
internal sealed interface ByteRange {
    object NotRanged : ByteRange           // full representation
    data class Slice(val first: Long, val last: Long) : ByteRange
    object Unsatisfiable : ByteRange
}
