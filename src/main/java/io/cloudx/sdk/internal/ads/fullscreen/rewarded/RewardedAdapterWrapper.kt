/*
 * Fixes the fullscreen adapter wrapper's event type to rewarded events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdAdapterWrapper

internal interface RewardedAdapterWrapper : FullscreenAdAdapterWrapper<RewardedAdapterWrapperEvent>
