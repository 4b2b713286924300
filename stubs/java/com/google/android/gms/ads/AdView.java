// Stand-in for AdView (play-services-ads: no served version has the interstitial API the code uses): no ad service is
// rebuilt, so a loaded banner is a plain placeholder, a solid shape with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize = AdSize.BANNER;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** Shows the placeholder in the banner's size; a banner loaded again keeps it. */
    public void loadAd(AdRequest request) {
        // Runs without an ad unit id, and with BANNER unless setAdSize was called; the Mobile Ads
        // AdView throws IllegalStateException when loadAd comes before both are set.
        if (getChildCount() > 0) return;
        float dp = getResources().getDisplayMetrics().density;
        TextView ad = new TextView(getContext());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(0xFF1565C0);
        addView(ad, new LayoutParams(adSize.widthDp < 0 ? LayoutParams.MATCH_PARENT : Math.round(adSize.widthDp * dp), Math.round(adSize.heightDp * dp)));
    }
}
