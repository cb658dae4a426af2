/*
 * Adds banner state to the base ad context: the ad view, which starts null, load retry bookkeeping
 * and a loaded flag.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.app.Activity
import com.applovin.mediation.ads.MaxAdView

class MaxBannerAdContext(activity: Activity) : MaxAdContext(activity) {
    var adView: MaxAdView? = null

    var nextLoadDelay = 0L
    var retryAttempt = 0
    var isAdLoaded = false
}
