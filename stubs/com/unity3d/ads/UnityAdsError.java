// Stand-in for the Unity Ads SDK's com.unity3d.ads.UnityAdsError (SDK not served): an error code
// and message the SDK reports.
package com.unity3d.ads;

public class UnityAdsError {
    private final int code;
    private final String message;

    public UnityAdsError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
