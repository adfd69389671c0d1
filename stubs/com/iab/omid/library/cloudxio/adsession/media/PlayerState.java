// Stand-in for the Open Measurement SDK (partner build): com.iab.omid.library.cloudxio.adsession.media.PlayerState.
package com.iab.omid.library.cloudxio.adsession.media;

public enum PlayerState {
    FULLSCREEN
}
