// Stand-in for LoadAdError (play-services-ads: no served version has the interstitial API the code uses).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
