// Stand-in for the Open Measurement SDK (partner build): com.iab.omid.library.cloudxio.adsession.ImpressionType.
package com.iab.omid.library.cloudxio.adsession;

public enum ImpressionType {
    BEGIN_TO_RENDER
}
