/*
 * Wraps the companion's dismissCurrent call as a function returning Boolean.
 */
package io.cloudx.sdk.internal.renderer.vast

internal class DismissCurrentAction(
    private val companion: VastAdActivity.Companion
) : () -> Boolean {
    override fun invoke() = companion.dismissCurrent()
}
