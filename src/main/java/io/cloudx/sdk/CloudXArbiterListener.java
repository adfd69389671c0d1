/*
 * Single callback that receives the arbiter result once it completes.
 */
package io.cloudx.sdk;

import org.jetbrains.annotations.NotNull;

public interface CloudXArbiterListener {
    void onCompleted(@NotNull CloudXArbiterResult result);
}
