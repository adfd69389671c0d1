// Stand-in for LevelPlay's com.unity3d.mediation.impression.LevelPlayImpressionData: the impression
// fields read from the JSON it is built from (absent keys read as null).
package com.unity3d.mediation.impression;

import org.json.JSONObject;

public final class LevelPlayImpressionData {
    private final JSONObject data;

    public LevelPlayImpressionData(JSONObject data) {
        this.data = data;
    }

    private String str(String key) {
        return data.has(key) && !data.isNull(key) ? data.optString(key) : null;
    }

    public String getAdFormat() { return str("adFormat"); }

    public Double getRevenue() {
        return data.has("revenue") && !data.isNull("revenue") ? data.optDouble("revenue") : null;
    }

    public String getPrecision() { return str("precision"); }

    public String getCountry() { return str("country"); }

    public String getAdNetwork() { return str("adNetwork"); }

    public String getMediationAdUnitId() { return str("mediationAdUnitId"); }

    public String getMediationAdUnitName() { return str("mediationAdUnitName"); }

    public String getInstanceId() { return str("instanceId"); }

    public String getCreativeId() { return str("creativeId"); }

    public String getInstanceName() { return str("instanceName"); }

    public String getPlacement() { return str("placement"); }

    public String getSegmentName() { return str("segmentName"); }
}
