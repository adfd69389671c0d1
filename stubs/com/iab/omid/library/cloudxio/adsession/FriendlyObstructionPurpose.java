// Stand-in for the Open Measurement SDK (partner build): com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose.
package com.iab.omid.library.cloudxio.adsession;

public enum FriendlyObstructionPurpose {
    VIDEO_CONTROLS,
    CLOSE_AD,
    OTHER
}
