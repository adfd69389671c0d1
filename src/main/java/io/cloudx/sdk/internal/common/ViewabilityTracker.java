package io.cloudx.sdk.internal.common;

import d7.E_2;
import d7.O_2;

import io.cloudx.sdk.CloudXDestroyable;

import org.jetbrains.annotations.NotNull;

/**
 * A CloudXDestroyable that exposes exposure, viewability and qualified-impression values.
 */
public interface ViewabilityTracker extends CloudXDestroyable {

    @NotNull
    O_2 getExposure();

    @NotNull
    E_2 getQualifiedImpression();

    @NotNull
    O_2 isViewable();
}
