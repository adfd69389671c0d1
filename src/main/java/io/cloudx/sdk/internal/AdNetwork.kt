/*
 * Closed set of ad networks: each known network is a singleton carrying its display name, and
 * Unknown wraps any other name.
 */
package io.cloudx.sdk.internal

internal sealed class AdNetwork(val networkName: String) {
    data object BidMachine : AdNetwork("BidMachine")
    data object Chartboost : AdNetwork("Chartboost")
    data object CloudX : AdNetwork("CloudX")
    /**
     * networkName can differ from the object name; DigitalTurbine reports "Digital Turbine", with
     * a space.
     */
    data object DigitalTurbine : AdNetwork("Digital Turbine")
    data object GoogleWaterfall : AdNetwork("Google Waterfall")
    data object InMobi : AdNetwork("InMobi")
    data object LoopMe : AdNetwork("LoopMe")
    data object Magnite : AdNetwork("Magnite")
    data object Meta : AdNetwork("Meta")
    data object Mintegral : AdNetwork("Mintegral")
    data object MobileFuse : AdNetwork("MobileFuse")
    data object Moloco : AdNetwork("Moloco")
    data object Pangle : AdNetwork("Pangle")
    data object PubMatic : AdNetwork("PubMatic")
    data object TaurusX : AdNetwork("TaurusX")
    data object UnityAds : AdNetwork("Unity Ads")
    data object Verve : AdNetwork("Verve")
    data object Vungle : AdNetwork("Vungle")
    data object Yandex : AdNetwork("Yandex")
    /**
     * Two Unknown values with equal names compare equal because this is a data class.
     */
    data class Unknown(val name: String) : AdNetwork(name)

    companion object {
        /**
         * Holds the 19 named singletons in declaration order, built once on first access; Unknown
         * has no fixed instance, so it never appears here.
         */
        val entries: List<AdNetwork> by lazy {
            listOf(
                BidMachine,
                Chartboost,
                CloudX,
                DigitalTurbine,
                GoogleWaterfall,
                InMobi,
                LoopMe,
                Magnite,
                Meta,
                Mintegral,
                MobileFuse,
                Moloco,
                Pangle,
                PubMatic,
                TaurusX,
                UnityAds,
                Verve,
                Vungle,
                Yandex
            )
        }
    }
}
