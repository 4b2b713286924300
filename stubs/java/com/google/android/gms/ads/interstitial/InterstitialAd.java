// Stand-in for InterstitialAd (play-services-ads: no served version has this API); no ad service is rebuilt, so a load
// gives a placeholder: shown once, a solid shape with the word "Ad" over the screen until it is tapped.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // Ignores the ad unit id and request and always succeeds on the next main-loop turn;
        // onAdFailedToLoad is never called, while the Mobile Ads SDK reports failed loads through
        // it.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new Placeholder()));
    }

    public abstract FullScreenContentCallback getFullScreenContentCallback();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    private static class Placeholder extends InterstitialAd {
        private FullScreenContentCallback callback;
        private boolean shown;

        @Override
        public FullScreenContentCallback getFullScreenContentCallback() {
            return callback;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        /** An interstitial is shown once; tapping the placeholder closes it. */
        @Override
        public void show(Activity activity) {
            if (shown) {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError("The ad was already shown"));
                return;
            }
            shown = true;
            TextView ad = new TextView(activity);
            ad.setText("Ad");
            ad.setTextSize(48);
            ad.setGravity(Gravity.CENTER);
            ad.setTextColor(Color.WHITE);
            ad.setBackgroundColor(0xFF37474F);
            ad.setOnClickListener(v -> {
                ((ViewGroup) v.getParent()).removeView(v);
                if (callback != null) callback.onAdDismissedFullScreenContent();
            });
            activity.addContentView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (callback != null) callback.onAdShowedFullScreenContent();
        }
    }
}
