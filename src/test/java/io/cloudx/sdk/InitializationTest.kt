package io.cloudx.sdk

import android.content.Context
import io.cloudx.sdk.internal.config.ConfigCacheStore
import io.cloudx.sdk.internal.testing.CXDebugConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StandInAdServer

@RunWith(RobolectricTestRunner::class)
class InitializationTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInAdServer

    @Before
    fun startServer() {
        StandInAdServer.start(0)
        server = StandInAdServer.current()
        CXDebugConfig.configEndpointUrl = server.baseUrl() + "/config"
    }

    @After
    fun stop() {
        CloudX.deinitialize()
        ConfigCacheStore.instance(context).wipe()
        server.stop()
    }

    private class Recorder : CloudXInitializationListener {
        var success = 0
        val failures = mutableListOf<CloudXError>()
        override fun onInitialized(configuration: CloudXSdkConfiguration) {
            success++
        }

        override fun onInitializationFailed(error: CloudXError) {
            failures += error
        }

        val done get() = success + failures.size > 0
    }

    private fun initialize(appKey: String): Recorder {
        val recorder = Recorder()
        CloudX.initialize(context, CloudXInitializationConfiguration.builder(appKey).build(), recorder)
        awaitMain { recorder.done }
        return recorder
    }

    @Test
    fun initializesAgainstTheServerThenDeinitializesAndInitializesAgain() {
        val first = initialize("app-key-1")
        assertEquals(1, first.success)
        assertTrue(CloudX.isInitialized)
        assertEquals(1, server.received("/config").size)

        CloudX.deinitialize()
        assertFalse(CloudX.isInitialized)

        val second = initialize("app-key-1")
        assertEquals(1, second.success)
        assertTrue(CloudX.isInitialized)
    }

    @Test
    fun blankKeyFailsWithInvalidAppKey() {
        val recorder = initialize(" ")
        assertEquals(CloudXErrorCode.INVALID_APP_KEY, recorder.failures.single().code)
        assertFalse(CloudX.isInitialized)
    }

    @Test
    fun disabledSdkFailsWithItsCode() {
        val recorder = initialize("disabled-app")
        assertEquals(CloudXErrorCode.SDK_DISABLED, recorder.failures.single().code)
    }
}
