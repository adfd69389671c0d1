/*
 * A banner adapter wrapper that also streams its lifecycle events to collectors of event.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.CXAdapterWrapper
import kotlinx.coroutines.flow.SharedFlow

internal interface BannerAdapterWrapper : CXAdapterWrapper {

    val event: SharedFlow<BannerAdapterWrapperEvent>
}
