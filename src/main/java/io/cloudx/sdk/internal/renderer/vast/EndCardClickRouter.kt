/*
 * Passes an end-card click's URL and time in milliseconds to the ad's router.
 */
package io.cloudx.sdk.internal.renderer.vast

internal class EndCardClickRouter(
    private val ad: VastFullscreenAd
) : (String, Long) -> Boolean {
    override fun invoke(url: String, clickTimeMs: Long) =
        ad.routeEndCardCreativeClick(url, clickTimeMs)
}
