/*
 * Wraps the Google Mobile Ads SDK behind IfaceAdAdapter, serving one interstitial and three banner
 * slots. Construction initializes the SDK. init then loads the interstitial and builds the three
 * AdView instances, but only when AdManager.getAdUserStatus() is nonzero. getBannerWith moves the
 * chosen AdView into a caller's LinearLayout and requests an ad. showVideo displays the loaded
 * interstitial and starts a fresh load after it is dismissed, so the ad fields are state shared
 * across these calls.
 */
package com.syvavex.base.ads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseApplication
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class AdMobService : IfaceAdAdapter {

    /**
     * Slot codes that getBannerWith accepts as typeBanner; any other value makes that call do
     * nothing.
     */
    companion object {
        const val BOTTOM_TABLE_BANNER = 1
        const val HELP_SCREEN_BANNER = 2
        const val CREATE_TABLE_SCREEN_BANNER = 3
    }

    /**
     * Holds the interstitial only between a successful load and its dismissal or failure to show;
     * null means nothing is ready.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private var adViewBottomBanner: AdView? = null
    private var adViewHelpBanner: AdView? = null
    private var adViewCreateTableBanner: AdView? = null
    override fun init(context: Context) {
        if (AdManager.getAdUserStatus() != 0) {
            initVideoAd(context)
            initBanner(context)
        }
    }

    /**
     * Runs at construction, so the SDK is initialized with the application context before init or
     * any load is called.
     */
    init {
        MobileAds.initialize(BaseApplication.getInstance().applicationContext)
    }

    private fun initVideoAd(context: Context) {
        val adRequest = AdRequest.Builder().build()
        val adUnitId = BaseApplication.getInstance().videoAdUnitId
        // Loading is asynchronous: the callback fills or clears mInterstitialAd later, not before
        // this call returns.
        InterstitialAd.load(
            context, adUnitId ?: "", adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }
            })
    }

    /**
     * All three views share one ad unit id; the bottom slot uses the fixed BANNER size and the
     * other two use SMART_BANNER.
     */
    private fun initBanner(context: Context) {
        val adBannerId = BaseApplication.getInstance().bannerAdUnitId

        adViewBottomBanner = AdView(context)
        adViewBottomBanner!!.adUnitId = adBannerId
        adViewBottomBanner!!.setAdSize(AdSize.BANNER)

        adViewHelpBanner = AdView(context)
        adViewHelpBanner!!.adUnitId = adBannerId
        adViewHelpBanner!!.setAdSize(AdSize.SMART_BANNER)

        adViewCreateTableBanner = AdView(context)
        adViewCreateTableBanner!!.adUnitId = adBannerId
        adViewCreateTableBanner!!.setAdSize(AdSize.SMART_BANNER)
    }

    /**
     * Banners are placed only for user statuses 2 and 3. The views are read with !!, so init must
     * already have created them.
     */
    override fun getBannerWith(parent: LinearLayout, typeBanner: Int) {
        if (AdManager.getAdUserStatus() == 2 ||
            AdManager.getAdUserStatus() == 3
        ) {

            val adReguest = AdRequest.Builder().build()

            when (typeBanner) {
                BOTTOM_TABLE_BANNER -> {
                    parent.visibility = View.VISIBLE

                    val adBanner: AdView = adViewBottomBanner!!

                    // A View can have only one parent, so the reused AdView is detached from any
                    // earlier container first; the local parent shadows the parameter only inside
                    // this block.
                    if (adBanner.parent != null) {
                        val parent = adBanner.parent as ViewGroup
                        parent.removeView(adBanner)
                    }

                    // Each call issues a new request, so the same AdView reloads every time it is
                    // placed.
                    parent.addView(adBanner)
                    adBanner.loadAd(adReguest)
                }
                HELP_SCREEN_BANNER -> {
                    parent.visibility = View.VISIBLE

                    val adBanner = adViewHelpBanner!!

                    if (adBanner.parent != null) {
                        val parent = adBanner.parent as ViewGroup
                        parent.removeView(adBanner)
                    }
                    parent.addView(adBanner)
                    adBanner.loadAd(adReguest)
                }
                CREATE_TABLE_SCREEN_BANNER -> {
                    parent.visibility = View.VISIBLE

                    val adBanner = adViewCreateTableBanner!!

                    if (adBanner.parent != null) {
                        val parent: ViewGroup = adBanner.parent as ViewGroup
                        parent.removeView(adBanner)
                    }
                    parent.addView(adBanner)
                    adBanner.loadAd(adReguest)
                }
            }
        }
    }

    /**
     * Does nothing when no interstitial has loaded yet.
     */
    override fun showVideo(activity: AppCompatActivity) {
        mInterstitialAd?.apply {
            // Both callbacks clear the field so an ad is shown only once; only dismissal starts
            // loading the next one, using the activity as context.
            fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    mInterstitialAd = null
                    initVideoAd(activity)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    mInterstitialAd = null
                }
            }
            mInterstitialAd?.show(activity)
        }
    }
}
