// Stand-in for Meta Audience Network's com.facebook.ads.AdSettings (SDK not served): test mode
// and the data processing options (privacy); the options are kept to be read back.
package com.facebook.ads;

public final class AdSettings {
    private static volatile boolean testMode;
    private static volatile String[] dataProcessingOptions = new String[0];

    private AdSettings() {
    }

    public static void setTestMode(boolean testMode) {
        AdSettings.testMode = testMode;
    }

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options.clone();
    }

    /** Stand-in only: the options last set. */
    public static String[] getDataProcessingOptions() {
        return dataProcessingOptions.clone();
    }
}
