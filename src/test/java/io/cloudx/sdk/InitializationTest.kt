/*
 * Checks that the SDK initializes against a fresh test server, can be deinitialized and
 * initialized again with the same key, and rejects a blank key.
 */
package io.cloudx.sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializationTest {

    private val server = startStandInServer()

    @After
    fun stop() = stopSdkAndServer(server)

    @Test
    fun initializesAgainstTheServerThenDeinitializesAndInitializesAgain() {
        assertNull(initializeSdk("app-key-1"))
        assertTrue(CloudX.isInitialized)
        assertEquals(1, server.received("/config").size)

        CloudX.deinitialize()
        assertFalse(CloudX.isInitialized)

        assertNull(initializeSdk("app-key-1"))
        assertTrue(CloudX.isInitialized)
    }

    @Test
    fun blankKeyFailsWithInvalidAppKey() {
        // A key made only of a space counts as blank; start-up fails and the SDK does not report
        // initialized.
        assertEquals(CloudXErrorCode.INVALID_APP_KEY, initializeSdk(" ")?.code)
        assertFalse(CloudX.isInitialized)
    }
}
