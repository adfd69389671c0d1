// Stand-in for the Open Measurement SDK (partner build): com.iab.omid.library.cloudxio.adsession.Owner.
package com.iab.omid.library.cloudxio.adsession;

public enum Owner {
    NATIVE,
    NONE
}
