package io.cloudx.sdk.internal.renderer;

import kotlin.time.b_2;
import kotlin.time.c_2;

import org.jetbrains.annotations.Nullable;

public final class FullscreenBidAdapterDelegateKt {
    private static final long DEFAULT_CLOSE_BUTTON_DELAY;

    static {
        b_2.a_2 companion = b_2.c;
        // Five seconds; used whenever no usable delay is supplied.
        DEFAULT_CLOSE_BUTTON_DELAY = c_2.C(5, Y6.b_2.SECONDS);
    }

    public static final long getDEFAULT_CLOSE_BUTTON_DELAY() {
        return DEFAULT_CLOSE_BUTTON_DELAY;
    }

    /**
     * Null, or a duration that fails b_2.J, falls back to the five-second default; otherwise the
     * given value is returned.
     */
    public static final long resolveCloseButtonDelay_BwNAW2A(@Nullable b_2 $this$resolveCloseButtonDelay) {
        b_2 deadline = $this$resolveCloseButtonDelay;
        if (deadline != null) {
            if (!b_2.J(deadline.U())) {
                deadline = null;
            }
            if (deadline != null) {
                return deadline.U();
            }
        }
        return DEFAULT_CLOSE_BUTTON_DELAY;
    }
}
