// Stand-in for MobileAds (play-services-ads: no served version has the interstitial API the code uses); the ad service is not rebuilt.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** There is no ad service to start: the ads are placeholders. */
    public static void initialize(Context context) {
    }
}
