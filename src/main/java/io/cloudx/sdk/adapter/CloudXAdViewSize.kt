package io.cloudx.sdk.adapter

/**
 * Banner sizes in dp. Compare sizes by identity with [Standard] and [MREC]: two sizes of the same
 * width and height are still different objects.
 */
interface CloudXAdViewSize {
    val w: Int
    val h: Int

    companion object COMPANION {
        @JvmStatic
        val Standard: CloudXAdViewSize = of(320, 50, "Standard")

        @JvmStatic
        val MREC: CloudXAdViewSize = of(300, 250, "MREC")

        private fun of(width: Int, height: Int, name: String): CloudXAdViewSize = object : CloudXAdViewSize {
            override val w: Int = width
            override val h: Int = height
            override fun toString(): String = "CloudXAdViewSize.$name: Width = $w, Height = $h"
        }
    }
}
