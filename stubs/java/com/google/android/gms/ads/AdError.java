// Stand-in for AdError (play-services-ads: no served version has the interstitial API the code uses).
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    /**
     * Gives only the message here, while the Mobile Ads AdError gives JSON text with its code,
     * message and domain.
     */
    @Override
    public String toString() {
        return message;
    }
}
