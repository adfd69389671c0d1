/*
 * Names the five ad formats as fixed objects. Each comes from of as an anonymous object without
 * equals, so formats compare by identity, never by name alone.
 */
package io.cloudx.sdk

interface CloudXAdFormat {

    val name: String

    companion object {
        @JvmStatic
        val BANNER: CloudXAdFormat = of("BANNER")

        @JvmStatic
        val MREC: CloudXAdFormat = of("MREC")

        @JvmStatic
        val INTERSTITIAL: CloudXAdFormat = of("INTERSTITIAL")

        @JvmStatic
        val REWARDED: CloudXAdFormat = of("REWARDED")

        @JvmStatic
        val NATIVE: CloudXAdFormat = of("NATIVE")

        private fun of(name: String): CloudXAdFormat = object : CloudXAdFormat {
            override val name: String = name
        }
    }
}
