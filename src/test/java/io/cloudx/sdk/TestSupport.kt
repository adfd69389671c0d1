package io.cloudx.sdk

import android.os.Looper
import io.cloudx.sdk.internal.config.ConfigCacheStore
import io.cloudx.sdk.internal.testing.CXDebugConfig
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInAdServer
import java.nio.file.Path
import java.time.Duration

/**
 * Runs the main looper (where the SDK's listeners and main-thread work run), moving its clock on
 * with real time, while background work goes on in real threads, until [condition] holds; fails
 * after [timeoutMs].
 */
fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(10)
    }
}

/** Starts the stand-in ad server on a free port with the ad units of [dataFile] and points the SDK's config fetch at it. */
fun startStandInServer(dataFile: Path = StandInAdServer.DEFAULT_DATA_FILE): StandInAdServer {
    StandInAdServer.start(0, dataFile)
    return StandInAdServer.current().also { CXDebugConfig.configEndpointUrl = it.baseUrl() + "/config" }
}

/**
 * Deinitializes the SDK (the metrics collector detaches its tracker on the main looper, so that
 * runs too), wipes the cached config, clears the config endpoint and stops [server].
 */
fun stopSdkAndServer(server: StandInAdServer) {
    CloudX.deinitialize()
    shadowOf(Looper.getMainLooper()).idle()
    ConfigCacheStore.instance(RuntimeEnvironment.getApplication()).wipe()
    CXDebugConfig.configEndpointUrl = null
    server.stop()
}

/** Initializes through [CloudX] with [appKey] and waits for the outcome; returns the failure, or null on success. */
fun initializeSdk(appKey: String): CloudXError? {
    var done = false
    var failure: CloudXError? = null
    CloudX.initialize(RuntimeEnvironment.getApplication(), CloudXInitializationConfiguration.builder(appKey).build(),
        object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) {
                done = true
            }

            override fun onInitializationFailed(error: CloudXError) {
                failure = error
                done = true
            }
        })
    awaitMain { done }
    return failure
}

/** The bid requests [this] received (the SDK also warms the auction host up with a HEAD). */
fun StandInAdServer.bidRequests() = received("/auction").filter { it.method == "POST" }
