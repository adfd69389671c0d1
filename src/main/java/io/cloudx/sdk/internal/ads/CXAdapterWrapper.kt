package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.util.CXResult

/**
 * One network adapter loaded for one bid, seen as the CloudXAd it shows.
 */
interface CXAdapterWrapper : LastErrorEvent, CloudXDestroyable, CloudXAd {

    /** Loads the adapter; suspends until it reports loaded or failed. */
    suspend fun load(): CXResult<Unit>
}
