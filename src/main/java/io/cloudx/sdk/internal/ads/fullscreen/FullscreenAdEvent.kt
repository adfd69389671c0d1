/*
 * Format-neutral lifecycle events that FullscreenAdManager turns into listener callbacks.
 */
package io.cloudx.sdk.internal.ads.fullscreen

internal enum class FullscreenAdEvent {
    Show,
    Click,
    Hide,
    Impression,
}
