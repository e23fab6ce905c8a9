// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), an ad service that no
// registry serves here. Only the member ADXGDPR calls. No ads are played, so there is nothing to mute.
package com.google.android.gms.ads;

public class MobileAds {
    public static void setAppMuted(boolean muted) {
    }
}
