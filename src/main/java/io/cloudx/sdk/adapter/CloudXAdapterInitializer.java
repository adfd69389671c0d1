package io.cloudx.sdk.adapter;

import org.jetbrains.annotations.NotNull;

/**
 * This class serves as a base for initialization requests on behalf of a customer.
 */
public abstract class CloudXAdapterInitializer {

    /**
     * Runs network/partner SDK initialization.<br>
     * Initialization completion should be notified with calling any
     * {@link CloudXAdapterInitListener}
     * method:
     * {@link CloudXAdapterInitListener#onInitialized}/
     * {@link CloudXAdapterInitListener#onInitializationFailed}
     *
     * @param params - parameters of initialization represented by: required info for network SDK initialization
     */
    public abstract void initialize(@NotNull CloudXAdapterInitParams params);

    /**
     * Returns the thread requirement for initializing the Network SDK.<br>
     * Default thread requirement is {@code CloudXAdapterThreadRequirement.MAIN}
     *
     * @return The thread requirement for the initialization of the Network SDK.
     */
    @NotNull
    public CloudXAdapterThreadRequirement getInitThreadRequirement() {
        // Subclasses whose network SDK must start off the main thread override this. Each call
        // returns the same shared MAIN instance.
        return CloudXAdapterThreadRequirement.COMPANION.getMAIN(); // Main_Thread
    }

}
