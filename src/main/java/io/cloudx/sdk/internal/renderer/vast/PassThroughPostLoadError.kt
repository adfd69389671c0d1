/*
 * Returns its argument unchanged, without suspending or doing any other work.
 */
package io.cloudx.sdk.internal.renderer.vast

internal suspend fun passThroughPostLoadError(value: Boolean): Boolean = value
