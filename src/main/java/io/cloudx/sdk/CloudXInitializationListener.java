/*
 * Reports SDK initialization: success delivers the configuration, failure delivers an error.
 */
package io.cloudx.sdk;

import org.jetbrains.annotations.NotNull;

public interface CloudXInitializationListener {
    void onInitialized(@NotNull CloudXSdkConfiguration configuration);

    void onInitializationFailed(@NotNull CloudXError error);
}
