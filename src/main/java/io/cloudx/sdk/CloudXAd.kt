package io.cloudx.sdk

interface CloudXAd {

    val adUnitId: String

    val placement: String?

    val networkName: String

    val networkPlacement: String?

    val adFormat: CloudXAdFormat

    /**
     * @return Revenue value.
     */
    val revenue: Double

    /**
     * Additional ad values for some formats
     */
    val adValues: Map<String, String>
        // Fallback for implementers: no extra values.
        get() = emptyMap()

    /**
     * Non-null value for native ads
     */
    // Null matches the contract that only native ads return a non-null value.
    fun getNativeAd(): CloudXNativeAd? = null
}
