/*
 * Banner slot state: it adds the ad view, a loaded flag and retry bookkeeping, which is an attempt
 * count and the next load delay.
 */
package app.ads

import android.app.Activity
import com.applovin.mediation.ads.MaxAdView
import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef.AdType as AdData

class MaxBannerAd(activity: Activity, adType: AdData) : AdSlot(activity, adType) {
    var bannerView: MaxAdView? = null

    var isLoaded = false
    var retryCount = 0
    var nextLoadDelay: Long = 0
}
