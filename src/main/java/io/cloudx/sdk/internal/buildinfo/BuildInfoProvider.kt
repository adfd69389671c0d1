package io.cloudx.sdk.internal.buildinfo

import android.os.Build

/** Platform version checks, kept behind a class so callers can be given another answer. */
internal class BuildInfoProvider {
    fun isAtLeastR(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}
