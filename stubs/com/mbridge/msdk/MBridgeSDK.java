// Stand-in for Mintegral's com.mbridge.msdk.MBridgeSDK (SDK not served): start-up with an app id
// and app key. init() succeeds when both are non-empty and fails otherwise.
package com.mbridge.msdk;

import android.content.Context;

import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_APP_KEY = "appKey";

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_APP_ID, appId);
        map.put(KEY_APP_KEY, appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Context context, SDKInitStatusListener listener) {
        String appId = configuration.get(KEY_APP_ID);
        String appKey = configuration.get(KEY_APP_KEY);
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            listener.onInitFail("appId or appKey is empty");
        } else {
            listener.onInitSuccess();
        }
    }
}
