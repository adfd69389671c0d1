/*
 * Converts between AdNetwork values and the strings the SDK uses for each network: the network
 * SDK's Java package, the CloudX adapter package, the name sent in bid requests, and the parsed
 * form of an incoming name. The three AdNetwork-to-string functions use exhaustive `when`
 * expressions, so adding an AdNetwork subtype fails to compile until each gains a branch. Every
 * string from toBidRequestString is one that toAdNetwork maps back to the same network.
 */
package io.cloudx.sdk.internal

/**
 * Returns the root Java package of the network's own SDK, or null for Unknown.
 */
internal fun AdNetwork.sdkPackagePrefix(): String? {
    return when (this) {
        is AdNetwork.Unknown -> null

        AdNetwork.MobileFuse -> "com.mobilefuse.sdk"
        AdNetwork.TaurusX -> "com.taurusx.tax"
        // CloudX maps to "io.cloudx", which also prefixes this SDK's own packages.
        AdNetwork.CloudX -> "io.cloudx"
        AdNetwork.DigitalTurbine -> "com.fyber.inneractive.sdk"
        AdNetwork.InMobi -> "com.inmobi"
        AdNetwork.LoopMe -> "com.loopme"
        AdNetwork.Moloco -> "com.moloco.sdk"
        AdNetwork.Pangle -> "com.bytedance.sdk.openadsdk"
        AdNetwork.Vungle -> "com.vungle.ads"
        AdNetwork.Yandex -> "com.yandex.mobile.ads"
        AdNetwork.UnityAds -> "com.unity3d.ads"
        AdNetwork.Meta -> "com.facebook.ads"
        AdNetwork.Verve -> "net.pubnative.lite.sdk"
        AdNetwork.BidMachine -> "io.bidmachine"
        AdNetwork.Magnite -> "com.magnite.sdk"
        AdNetwork.GoogleWaterfall -> "com.google.android.gms.ads"
        AdNetwork.Mintegral -> "com.mbridge.msdk"
        AdNetwork.PubMatic -> "com.pubmatic.sdk"
        AdNetwork.Chartboost -> "com.chartboost.sdk"
    }
}

// Use only for adapters naming.
internal fun AdNetwork.toAdapterPackagePrefix(): String? {
    // Builds "io.cloudx.adapter.<name>." with a trailing dot; e.g. Pangle gives
    // "io.cloudx.adapter.pangle.". A null from the `when` skips `let`, so the result stays null.
    return when (this) {
        is AdNetwork.Unknown -> null

        AdNetwork.MobileFuse -> "mobilefuse"
        AdNetwork.TaurusX -> "taurusx"
        // CloudX has no adapter package, so it yields null like Unknown.
        AdNetwork.CloudX -> null
        AdNetwork.DigitalTurbine -> "digitalturbine"
        AdNetwork.InMobi -> "inmobi"
        AdNetwork.LoopMe -> "loopme"
        AdNetwork.Moloco -> "moloco"
        AdNetwork.Pangle -> "pangle"
        AdNetwork.Vungle -> "vungle"
        AdNetwork.Yandex -> "yandex"
        AdNetwork.UnityAds -> "unityads"
        AdNetwork.Meta -> "meta"
        AdNetwork.Verve -> "verve"
        AdNetwork.BidMachine -> "bidmachine"
        AdNetwork.Magnite -> "magnite"
        AdNetwork.GoogleWaterfall -> "googlewaterfall"
        AdNetwork.Mintegral -> "mintegral"
        AdNetwork.PubMatic -> "pubmatic"
        AdNetwork.Chartboost -> "chartboost"
    }?.let {
        // Example: io.cloudx.adapter.mobilefuse.
        "io.cloudx.adapter.$it."
    }
}

// Maps a network name (with an optional "_native" suffix) to its AdNetwork.
internal fun String.toAdNetwork(): AdNetwork {
    // Drops "_native" and everything after it; a string without it is used whole, so "meta_native"
    // and "meta" both give Meta. Matching is case-sensitive and only the listed spellings match,
    // so "unityads" gives Unknown, which keeps the full original string.
    return when (this.substringBefore("_native")) {
        "mobileFuse",
        "mobilefuse" -> AdNetwork.MobileFuse
        "taurusx" -> AdNetwork.TaurusX
        "cloudx" -> AdNetwork.CloudX
        "digitalturbine" -> AdNetwork.DigitalTurbine
        "inmobi" -> AdNetwork.InMobi
        "loopMe",
        "loopme" -> AdNetwork.LoopMe
        "moloco" -> AdNetwork.Moloco
        "pangle" -> AdNetwork.Pangle
        "vungle" -> AdNetwork.Vungle
        "yandex" -> AdNetwork.Yandex
        "unityAds" -> AdNetwork.UnityAds
        "meta" -> AdNetwork.Meta
        "verve" -> AdNetwork.Verve
        "digitalTurbine" -> AdNetwork.DigitalTurbine
        "bidmachine" -> AdNetwork.BidMachine
        "magnite" -> AdNetwork.Magnite
        "googleWaterfall" -> AdNetwork.GoogleWaterfall
        "mintegral" -> AdNetwork.Mintegral
        "pubmatic", "pubMatic" -> AdNetwork.PubMatic
        "chartboost" -> AdNetwork.Chartboost
        "bidMachine" -> AdNetwork.BidMachine
        "testbidder" -> AdNetwork.CloudX
        else -> AdNetwork.Unknown(this)
    }
}

/**
 * Used for constructing bid payload.
 */
internal fun AdNetwork.toBidRequestString(): String = when (this) {
    is AdNetwork.Unknown -> this.name
    // DigitalTurbine, UnityAds and GoogleWaterfall use camel case here, while the adapter prefixes
    // are all lowercase.
    AdNetwork.MobileFuse -> "mobilefuse"
    AdNetwork.TaurusX -> "taurusx"
    AdNetwork.CloudX -> "cloudx"
    AdNetwork.DigitalTurbine -> "digitalTurbine"
    AdNetwork.InMobi -> "inmobi"
    AdNetwork.LoopMe -> "loopme"
    AdNetwork.Moloco -> "moloco"
    AdNetwork.Pangle -> "pangle"
    AdNetwork.Vungle -> "vungle"
    AdNetwork.Yandex -> "yandex"
    AdNetwork.UnityAds -> "unityAds"
    AdNetwork.Meta -> "meta"
    AdNetwork.Verve -> "verve"
    AdNetwork.BidMachine -> "bidmachine"
    AdNetwork.Magnite -> "magnite"
    AdNetwork.GoogleWaterfall -> "googleWaterfall"
    AdNetwork.Mintegral -> "mintegral"
    AdNetwork.PubMatic -> "pubmatic"
    AdNetwork.Chartboost -> "chartboost"
}
