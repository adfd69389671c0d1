/*
 * Error callback inherited by both the view and native adapter listeners.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXError

interface CloudXAdapterErrorListener {
    fun onAdError(cloudXError: CloudXError, adapterInfo: Bundle? = null)
}
