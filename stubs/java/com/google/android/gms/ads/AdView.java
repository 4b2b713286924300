// Stand-in for AdView (play-services-ads: no served version has the interstitial API the code uses): an empty banner, as no ad service is rebuilt.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** No ad is shown, so the size is not kept. */
    public void setAdSize(AdSize adSize) {
    }

    /** No ad service answers, so the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}
