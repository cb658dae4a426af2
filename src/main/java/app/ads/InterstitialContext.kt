/*
 * Holds the state of one interstitial slot: the ad object, load retry count, load countdown and
 * shown flag.
 */
package app.ads

import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef.AdType as AdData
import android.app.Activity
import com.applovin.mediation.ads.MaxInterstitialAd

class InterstitialContext(activity: Activity, adType: AdData) : AdSlot(activity, adType) {
    var ad: MaxInterstitialAd? = null
    var retryCount: Int = 0
    var delay: Long = 0L
    var isShown = false
}
