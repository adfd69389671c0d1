package io.cloudx.sdk.internal.privacy

/**
 * Process-wide slot for manually set privacy overrides; null means no override. Setting a value
 * invokes [onChanged], if one is set, after the value is written, even if it is unchanged.
 */
object ManualPrivacyState {

    @Volatile
    var hasUserConsent: Boolean? = null
        set(value) {
            field = value
            onChanged?.invoke()
        }

    @Volatile
    var isDoNotSell: Boolean? = null
        set(value) {
            field = value
            onChanged?.invoke()
        }

    @Volatile
    var onChanged: (() -> Unit)? = null

    /**
     * Nulls out the callback first, then resets all overrides, so the reset notifies nobody.
     */
    fun clear() {
        onChanged = null
        hasUserConsent = null
        isDoNotSell = null
    }
}
