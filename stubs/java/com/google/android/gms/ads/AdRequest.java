// Stand-in for AdRequest (play-services-ads: no served version has the interstitial API the code uses).
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
