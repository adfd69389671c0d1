package io.cloudx.sdk.adapter;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class serves as a base for extras (Bid) generation requests on behalf of a customer.
 */
public abstract class CloudXAdapterBidRequestExtrasProvider {
    /**
     * <p>Generates Extras (Bid) data. Some mediation solutions might generate additional parameters (bid) for
     * the internal auction.</p>
     * <p>Extras generation completion should be notified with calling any
     * {@link CloudXAdapterBidExtrasListener}
     * method:
     * {@link CloudXAdapterBidExtrasListener#onExtrasProvided}/
     * {@link CloudXAdapterBidExtrasListener#onExtrasProvisionFailed}</p>
     *
     * @param params - parameters/(things to take into account) for Extras generation
     */
    public abstract void provideExtras(@NotNull CloudXAdapterBidExtrasParams params);

    /**
     * Returns null unless a subclass overrides it, so callers must handle a missing bidder
     * parameter map.
     */
    @Nullable
    public Map<String, Object> provideBidderParams() {
        return null;
    }

    /**
     * Returns the thread requirement for generating Extras (bid).<br>
     * Default thread requirement is {@code CloudXAdapterThreadRequirement.ANY}.
     *
     * @return The thread requirement for the generation of Extras (bid).
     */
    @NotNull
    public CloudXAdapterThreadRequirement getExtrasThreadRequirement() {
        // Every call hands back the same shared ANY instance, so subclasses that need MAIN or
        // BACKGROUND must override this.
        return CloudXAdapterThreadRequirement.COMPANION.getANY();
    }

}
