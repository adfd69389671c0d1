package io.cloudx.sdk.internal.renderer;

import org.jetbrains.annotations.NotNull;

/**
 * Opens an external URL.
 */
public interface ExternalLinkHandler {

    /**
     * Launches {@code url}.
     *
     * @return the outcome as a boxed Kotlin {@code Result}
     */
    @NotNull
    Object invoke_IoAF18A(@NotNull String url);
}
