// Stand-in for the Open Measurement SDK (partner build): com.iab.omid.library.cloudxio.adsession.CreativeType.
package com.iab.omid.library.cloudxio.adsession;

public enum CreativeType {
    HTML_DISPLAY,
    VIDEO
}
