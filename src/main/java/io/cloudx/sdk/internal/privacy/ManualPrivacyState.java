package io.cloudx.sdk.internal.privacy;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Process-wide slot for manually set privacy overrides. Changing a value invokes the onChanged
 * callback, if one is set.
 */
public final class ManualPrivacyState {

    private ManualPrivacyState() {
    }

    /**
     * Sets the consent override and notifies the onChanged callback.
     */
    public final void setHasUserConsent(@Nullable Boolean value) {
        // The field is written before the callback runs, so the callback sees the new value. It
        // fires on every call, even if the value is unchanged.
        ManualPrivacyState.hasUserConsent = value;
        // Read once into a local so that a concurrent setOnChanged(null) cannot clear it between
        // the check and the call.
        Function0<Unit> fn = onChanged;
        if (fn != null) {
            fn.invoke();
        }
    }

    /**
     * Same as setHasUserConsent; null means no override.
     */
    public final void setDoNotSell(@Nullable Boolean value) {
        ManualPrivacyState.isDoNotSell = value;
        Function0<Unit> fn = onChanged;
        if (fn != null) {
            fn.invoke();
        }
    }

    @Nullable
    public final Boolean getHasUserConsent() {
        return hasUserConsent;
    }

    @Nullable
    public final Boolean isDoNotSell() {
        return isDoNotSell;
    }

    /**
     * Nulls out the callback first, then resets all overrides to "no override", so the reset
     * notifies nobody.
     */
    public final void clear() {
        onChanged = null;
        setHasUserConsent(null);
        setDoNotSell(null);
    }

    public final void setOnChanged(@Nullable Function0<Unit> callback) {
        onChanged = callback;
    }

    @Nullable
    public final Function0<Unit> getOnChanged() {
        return onChanged;
    }

    @NotNull
    public static final ManualPrivacyState INSTANCE = new ManualPrivacyState();

    /**
     * Volatile so other threads see writes; null means no override.
     */
    @Nullable
    private static volatile Boolean hasUserConsent;
    @Nullable
    private static volatile Boolean isDoNotSell;
    @Nullable
    private static volatile Function0<Unit> onChanged;

}
