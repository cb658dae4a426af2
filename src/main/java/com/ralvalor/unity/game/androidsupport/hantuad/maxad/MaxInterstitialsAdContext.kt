/*
 * Holds the state for one interstitial ad: the SDK ad object, the load retry count, the load
 * countdown and whether the ad is showing.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.app.Activity
import com.applovin.mediation.ads.MaxInterstitialAd

class MaxInterstitialsAdContext(activity: Activity): MaxAdContext(activity) {
    // 广告对象
    var adView: MaxInterstitialAd? = null
    // 失败后重试的次数
    var retryAttempt: Int = 0
    // 下次重新加载的时间
    var nextLoadDelay: Long = 0
    // 是否正在显示
    var isShow: Boolean = false
}
