package io.cloudx.sdk.adapter

/**
 * The thread an adapter call must run on: MAIN, BACKGROUND, or ANY (the caller's).
 */
interface CloudXAdapterThreadRequirement {

    companion object COMPANION {
        @JvmStatic
        val MAIN: CloudXAdapterThreadRequirement = of("MAIN")

        @JvmStatic
        val BACKGROUND: CloudXAdapterThreadRequirement = of("BACKGROUND")

        @JvmStatic
        val ANY: CloudXAdapterThreadRequirement = of("ANY")

        private fun of(name: String): CloudXAdapterThreadRequirement = object : CloudXAdapterThreadRequirement {
            override fun toString(): String = "CloudXAdapterThreadRequirement: $name"
        }
    }
}
