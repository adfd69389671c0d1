// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdError (not served).
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The domain is dropped here; the SDK keeps it.
     */
    public AdError(int code, String message, String domain) {
        this(code, message);
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError(code=" + code + ", message=" + message + ")";
    }
}
