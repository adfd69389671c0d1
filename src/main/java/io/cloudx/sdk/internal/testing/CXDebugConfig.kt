package io.cloudx.sdk.internal.testing

/**
 * Debug and test settings read by the SDK. Each is read when it is used, so a value set before
 * `CloudX.initialize` applies to that initialization.
 */
object CXDebugConfig {

    /** Overrides the test-mode flag sent in the config request and given to adapters; null keeps the server's. */
    @Volatile
    var forceTestMode: Boolean? = null

    /**
     * URL the config request is posted to. The SDK holds no default host, so it must be set before
     * initialization (the example and the tests point it at the stand-in server).
     */
    @Volatile
    var configEndpointUrl: String? = null

    /** Control surface of the VAST player that is showing, for certification tooling; null when none. */
    @Volatile
    var vastCertControlSurface: VastCertControlSurface? = null

    interface VastCertControlSurface
}
