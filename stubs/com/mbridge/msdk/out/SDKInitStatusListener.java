// Stand-in for Mintegral's com.mbridge.msdk.out.SDKInitStatusListener (SDK not served).
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
    void onInitSuccess();

    void onInitFail(String errorMsg);
}
