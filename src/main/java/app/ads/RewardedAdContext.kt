/*
 * Holds a rewarded ad object, on top of AdSlot, with fields for retry count, load delay and a
 * shown flag.
 */
package app.ads

import com.ralvalor.unity.game.androidsupport.hantuad.RalvalorAdDef.AdType as AdData
import android.app.Activity
import com.applovin.mediation.ads.MaxRewardedAd

class RewardedAdContext(activity: Activity, adType: AdData) : AdSlot(activity, adType) {
    var ad: MaxRewardedAd? = null
    var retryCount: Int = 0
    var delay: Long = 0L
    var isShown = false
}
