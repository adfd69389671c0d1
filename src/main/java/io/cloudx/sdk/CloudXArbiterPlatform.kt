/*
 * Represents an arbiter platform as a named value whose equality, hash and string form all come
 * from its name alone and cannot be overridden. The four shared constants are anonymous subclasses
 * made by of, and any two instances with the same name compare equal.
 */
package io.cloudx.sdk

abstract class CloudXArbiterPlatform protected constructor() {
    abstract val name: String

    companion object {
        @JvmStatic
        val PUBMATIC: CloudXArbiterPlatform = of("PUBMATIC")
        @JvmStatic
        val LEVELPLAY: CloudXArbiterPlatform = of("LEVELPLAY")

        @JvmStatic
        val CLOUDX: CloudXArbiterPlatform = of("CLOUDX")

        @JvmStatic
        val NONE: CloudXArbiterPlatform = of("NONE")

        private fun of(platformName: String) = object : CloudXArbiterPlatform() {
            override val name: String = platformName
        }
    }

    final override fun hashCode(): Int = name.hashCode()

    final override fun equals(other: Any?): Boolean {
        if (other is CloudXArbiterPlatform) {
            return other.name == this.name
        }
        return false
    }

    final override fun toString(): String {
        return name
    }
}
