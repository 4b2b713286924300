/*
 * Process-wide holder of the ad level and of a single AdMobService, reached from Java through its
 * static getters.
 */
package com.syvavex.base.ads

/**
 * Holds the user's ad level from the login and account answers (0 no ads, 2 or 3 banners, any
 * non-zero the interstitial) and the one ad service the screens share.
 */
object AdManager {
    private var status = 0
    /**
     * Made on the first getAdMobService call, then reused.
     */
    private val service by lazy { AdMobService() }

    @JvmStatic
    fun getInstance() = this

    @JvmStatic
    fun getAdUserStatus() = status

    @JvmStatic
    fun setAdUserStatus(adUserStatus: Int) {
        status = adUserStatus
    }

    @JvmStatic
    fun getAdMobService() = service
}
