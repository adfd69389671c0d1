// Stand-in for Meta Audience Network's com.facebook.ads.Ad (SDK not served).
package com.facebook.ads;

public interface Ad {
}
