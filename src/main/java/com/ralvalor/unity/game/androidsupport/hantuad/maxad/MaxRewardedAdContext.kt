/*
 * Holds the state for one rewarded ad: the SDK ad object, the load retry count and countdown, a
 * play flag and a reward state.
 */
package com.ralvalor.unity.game.androidsupport.hantuad.maxad

import android.app.Activity
import com.applovin.mediation.ads.MaxRewardedAd

class MaxRewardedAdContext(activity: Activity): MaxAdContext(activity) {
    // 广告对象
    var adView: MaxRewardedAd? = null
    // 失败后重试的次数
    var loadRetryAttempt: Int = 0
    // 下次重新加载的时间
    var nextLoadDelay: Long = 0

    // 是否正在显示
    var isPlaying: Boolean = false

    enum class RewardState {
        None, No, Yes
    }

    /**
     * Every new context starts at None.
     */
    var rewardState: RewardState = RewardState.None
}
