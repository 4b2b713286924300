/*
 * The contract an ad network implements, so that screens can show banners and videos without
 * knowing which network serves them.
 */
package com.syvavex.base.ads

import android.content.Context
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * An ad network as the screens use it: set up once, a banner of a given type put into parent, and
 * a full-screen video.
 */
interface IfaceAdAdapter {
    fun init(context: Context)
    fun getBannerWith(parent: LinearLayout, typeBanner: Int)
    fun showVideo(activity: AppCompatActivity)
}
