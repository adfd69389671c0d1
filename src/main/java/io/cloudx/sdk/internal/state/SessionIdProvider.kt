package io.cloudx.sdk.internal.state

import io.cloudx.sdk.internal.util.randomUUID

/** Issues the id that a config request carries for this SDK session. */
internal object SessionIdProvider {
    fun newSessionId(): String = randomUUID()
}
