// Stand-in for the Open Measurement SDK (partner build): com.iab.omid.library.cloudxio.adsession.ErrorType.
package com.iab.omid.library.cloudxio.adsession;

public enum ErrorType {
    VIDEO
}
